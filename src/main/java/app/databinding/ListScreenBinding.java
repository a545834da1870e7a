/*
 * Binds the list_screen layout: a RelativeLayout root with an included header, three included
 * image-and-text rows for stats, a loading spinner, filter and sort rows, an add button, an
 * empty-state layout, a RecyclerView and two toggle buttons. Included layouts are wrapped in their
 * own bindings by calling their bind methods on the container view as soon as it is found. bind
 * walks all required IDs in a fixed nested order and throws a NullPointerException naming the
 * first one that is missing. The root is stored twice, as rootView and listStatsLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrevo.fenrevo.R;

public final class ListScreenBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    /**
     * Nested binding for the view with ID header, produced by HeaderBinding.bind; its own child
     * views are reached through it rather than through this class.
     */
    @NonNull
    public final HeaderBinding header;

    @NonNull
    public final FloatingActionButton listAddButton;

    @NonNull
    public final LinearLayout listFilterLayout;

    @NonNull
    public final LinearLayout listSortLayout;

    /**
     * Not a child view: bind sets it to the root itself, so it refers to the same object as
     * rootView.
     */
    @NonNull
    public final RelativeLayout listStatsLayout;

    /**
     * Each of the three stats fields wraps a distinct included view in its own
     * ImageTextRowBinding; list_stats_length, list_stats_stations and list_stats_times must all
     * exist.
     */
    @NonNull
    public final ImageTextRowBinding listStatsLength;

    @NonNull
    public final ImageTextRowBinding listStatsStations;

    @NonNull
    public final ImageTextRowBinding listStatsTimes;

    /**
     * A ProgressBar found by list_stats_times_loading; that ID is also the one WebScreenBinding
     * uses for its progress bar, so renaming it in resources affects both bindings.
     */
    @NonNull
    public final ProgressBar listStatsTimesLoading;

    @NonNull
    public final RelativeLayout listTripsEmptyLayout;

    @NonNull
    public final RecyclerView listTripsList;

    /**
     * The two toggle buttons are separate views found by fenrevo_trip_mode_image and
     * fenrevo_trip_mode_image1; both are required.
     */
    @NonNull
    public final ToggleButton fenrevoTripModeImage;

    @NonNull
    public final ToggleButton fenrevoTripModeImage1;

    /**
     * Fourteen parameters whose order differs from the field order; callers must pass rootView and
     * listStatsLayout as the same RelativeLayout to match what bind produces.
     */
    public ListScreenBinding(@NonNull RelativeLayout rootView, @NonNull HeaderBinding header,
            @NonNull FloatingActionButton listAddButton, @NonNull LinearLayout listFilterLayout,
            @NonNull LinearLayout listSortLayout, @NonNull RelativeLayout listStatsLayout,
            @NonNull ImageTextRowBinding listStatsLength,
            @NonNull ImageTextRowBinding listStatsStations,
            @NonNull ImageTextRowBinding listStatsTimes, @NonNull ProgressBar listStatsTimesLoading,
            @NonNull RelativeLayout listTripsEmptyLayout, @NonNull RecyclerView listTripsList,
            @NonNull ToggleButton fenrevoTripModeImage,
            @NonNull ToggleButton fenrevoTripModeImage1) {
        this.rootView = rootView;
        this.header = header;
        this.listAddButton = listAddButton;
        this.listFilterLayout = listFilterLayout;
        this.listSortLayout = listSortLayout;
        this.listStatsLayout = listStatsLayout;
        this.listStatsLength = listStatsLength;
        this.listStatsStations = listStatsStations;
        this.listStatsTimes = listStatsTimes;
        this.listStatsTimesLoading = listStatsTimesLoading;
        this.listTripsEmptyLayout = listTripsEmptyLayout;
        this.listTripsList = listTripsList;
        this.fenrevoTripModeImage = fenrevoTripModeImage;
        this.fenrevoTripModeImage1 = fenrevoTripModeImage1;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the root gets no parent layout params and the
        // caller must place getRoot() in a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached so the root view, not the parent, is what bind receives.
        View root = inflater.inflate(R.layout.list_screen, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true; addView is called on it
            // unchecked.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListScreenBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.header;
        // The include is found as a plain View and only then wrapped, so the header check tests
        // the container's presence before any of its contents.
        View header_include = ViewBindings.findChildViewById(rootView, id);
        if (header_include != null) {
            // Nested binding runs right away, before the later IDs of this layout are checked.
            HeaderBinding headerBinding = HeaderBinding.bind(header_include);
            id = R.id.list_add_button;
            FloatingActionButton listAddButton = ViewBindings.findChildViewById(rootView, id);
            if (listAddButton != null) {
                id = R.id.list_filter_layout;
                LinearLayout listFilterLayout = ViewBindings.findChildViewById(rootView, id);
                if (listFilterLayout != null) {
                    id = R.id.list_sort_layout;
                    LinearLayout listSortLayout = ViewBindings.findChildViewById(rootView, id);
                    if (listSortLayout != null) {
                        // findChildViewById never returns the root, so the stats layout is taken
                        // from the root directly; the cast throws ClassCastException if the root
                        // is not a RelativeLayout.
                        RelativeLayout rootView1 = (RelativeLayout) rootView;
                        id = R.id.list_stats_length;
                        View listStatsLength = ViewBindings.findChildViewById(rootView, id);
                        if (listStatsLength != null) {
                            // Wrapped immediately after its container passes the null check, the
                            // same pattern as the other two stats rows.
                            ImageTextRowBinding listStatsLength_binding = ImageTextRowBinding.bind(listStatsLength);
                            id = R.id.list_stats_stations;
                            View listStatsStations = ViewBindings.findChildViewById(rootView, id);
                            if (listStatsStations != null) {
                                ImageTextRowBinding listStatsStations_binding = ImageTextRowBinding.bind(listStatsStations);
                                id = R.id.list_stats_times;
                                View listStatsTimes = ViewBindings.findChildViewById(rootView, id);
                                if (listStatsTimes != null) {
                                    ImageTextRowBinding listStatsTimes_binding = ImageTextRowBinding.bind(listStatsTimes);
                                    id = R.id.list_stats_times_loading;
                                    ProgressBar listStatsTimesLoading = ViewBindings.findChildViewById(rootView, id);
                                    if (listStatsTimesLoading != null) {
                                        id = R.id.list_trips_empty_layout;
                                        RelativeLayout listTripsEmptyLayout = ViewBindings.findChildViewById(rootView, id);
                                        if (listTripsEmptyLayout != null) {
                                            id = R.id.list_trips_list;
                                            RecyclerView listTripsList = ViewBindings.findChildViewById(rootView, id);
                                            if (listTripsList != null) {
                                                id = R.id.fenrevo_trip_mode_image;
                                                ToggleButton fenrevoTripModeImage = ViewBindings.findChildViewById(rootView, id);
                                                if (fenrevoTripModeImage != null) {
                                                    id = R.id.fenrevo_trip_mode_image1;
                                                    ToggleButton fenrevoTripModeImage1 = ViewBindings.findChildViewById(rootView, id);
                                                    if (fenrevoTripModeImage1 != null) {
                                                        // Reached only after all twelve lookups succeed; the
                                                        // first argument and rootView1 are the same object.
                                                        return new ListScreenBinding((RelativeLayout) rootView, headerBinding,
                                                                listAddButton, listFilterLayout, listSortLayout, rootView1,
                                                                listStatsLength_binding, listStatsStations_binding,
                                                                listStatsTimes_binding, listStatsTimesLoading,
                                                                listTripsEmptyLayout, listTripsList, fenrevoTripModeImage,
                                                                fenrevoTripModeImage1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reports the last ID tried; for example, with no list_trips_list in the layout, id holds
        // R.id.list_trips_list and the message ends with its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
