/*
 * Binds an existing Toolbar and five of its children, covering two image views, a floating action
 * button, a text view and a trip-mode background view. Only bind is offered: the root is cast to
 * Toolbar first, then the children are resolved in a fixed nested order. Several fields are
 * resolved through IDs shared with SearchToolbarBinding (fenrevo_search_back_button,
 * fenrevo_search_microphone, fenrevo_trip_mode_image2), so resource renames reach both. A missing
 * child stops the chain with a NullPointerException naming its ID.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;
import com.fenrevo.fenrevo.R;

public final class TripToolbarBinding implements ViewBinding {
    @NonNull
    public final Toolbar rootView;

    @NonNull
    public final FloatingActionButton fenrevoTripModeButton;

    /**
     * Resolved through fenrevo_search_back_button, so the toolbar must contain an ImageView with
     * that ID.
     */
    @NonNull
    public final ImageView fenrevoTripModeIcon;

    @NonNull
    public final TripModeOnBackgroundView fenrevoTripModeImage;

    /**
     * Set to the root itself in bind, the same object as rootView.
     */
    @NonNull
    public final Toolbar fenrevoTripModeLayout;

    @NonNull
    public final TextView fenrevoTripModeText;

    /**
     * Resolved through fenrevo_search_microphone.
     */
    @NonNull
    public final ImageView fenrevoTripToolbarIcon;

    public TripToolbarBinding(@NonNull Toolbar rootView,
            @NonNull Toolbar fenrevoTripModeLayout,
            @NonNull ImageView fenrevoTripModeIcon,
            @NonNull ImageView fenrevoTripToolbarIcon,
            @NonNull FloatingActionButton fenrevoTripModeButton,
            @NonNull TextView fenrevoTripModeText,
            @NonNull TripModeOnBackgroundView fenrevoTripModeImage) {
        this.rootView = rootView;
        this.fenrevoTripModeLayout = fenrevoTripModeLayout;
        this.fenrevoTripModeIcon = fenrevoTripModeIcon;
        this.fenrevoTripToolbarIcon = fenrevoTripToolbarIcon;
        this.fenrevoTripModeButton = fenrevoTripModeButton;
        this.fenrevoTripModeText = fenrevoTripModeText;
        this.fenrevoTripModeImage = fenrevoTripModeImage;
    }

    @Override
    @NonNull
    public Toolbar getRoot() {
        return rootView;
    }

    @NonNull
    public static TripToolbarBinding bind(@NonNull View rootView) {
        // A root that is not a Toolbar throws ClassCastException here, before any child is looked
        // up.
        Toolbar fenrevoTripModeLayout = (Toolbar) rootView;
        int id;
        id = R.id.fenrevo_search_back_button;
        ImageView fenrevoTripModeIcon = ViewBindings.findChildViewById(rootView, id);
        if (fenrevoTripModeIcon != null) {
            id = R.id.fenrevo_search_microphone;
            ImageView fenrevoTripToolbarIcon = ViewBindings.findChildViewById(rootView, id);
            if (fenrevoTripToolbarIcon != null) {
                // The menu_icon view must be a FloatingActionButton, or the implicit cast throws
                // ClassCastException.
                id = R.id.menu_icon;
                FloatingActionButton fenrevoTripModeButton = ViewBindings.findChildViewById(rootView, id);
                if (fenrevoTripModeButton != null) {
                    id = R.id.fenrevo_trip_mode_text;
                    TextView fenrevoTripModeText = ViewBindings.findChildViewById(rootView, id);
                    if (fenrevoTripModeText != null) {
                        id = R.id.fenrevo_trip_mode_image2;
                        TripModeOnBackgroundView fenrevoTripModeImage = ViewBindings.findChildViewById(rootView, id);
                        if (fenrevoTripModeImage != null) {
                            // Reached only when all five lookups succeeded.
                            return new TripToolbarBinding((Toolbar) rootView, fenrevoTripModeLayout,
                                    fenrevoTripModeIcon, fenrevoTripToolbarIcon, fenrevoTripModeButton,
                                    fenrevoTripModeText, fenrevoTripModeImage);
                        }
                    }
                }
            }
        }
        // For example, if fenrevo_trip_mode_text is absent, id holds that ID and the message
        // carries its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
