/*
 * Wraps an existing Toolbar view, holding its search controls and a trip-mode background view, in
 * a typed binding. It offers no inflate method, so callers must already hold the Toolbar and pass
 * it to bind. bind casts the root to Toolbar first, then resolves seven child views in a fixed
 * nested order. The binding is built only if all seven are found, otherwise bind throws a
 * NullPointerException naming the first missing ID.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;
import com.fenrevo.fenrevo.R;

public final class SearchToolbarBinding implements ViewBinding {
    @NonNull
    public final Toolbar rootView;

    @NonNull
    public final ImageView fenrevoSearchBackButton;

    @NonNull
    public final ImageView fenrevoSearchClearButton;

    @NonNull
    public final ImageView fenrevoSearchMicrophone;

    /**
     * Not a child lookup: bind sets it to the root itself, so it is the same object as rootView.
     */
    @NonNull
    public final Toolbar fenrevoSearchNavbar;

    @NonNull
    public final ImageView fenrevoSearchNavbarIcon;

    /**
     * An EditText under fenrevo_search_navbar_text, distinct from fenrevoSearchNavbarText1, which
     * is a plain TextView under fenrevo_search_navbar_text1.
     */
    @NonNull
    public final EditText fenrevoSearchNavbarText;

    @NonNull
    public final TextView fenrevoSearchNavbarText1;

    /**
     * Found by the ID fenrevo_trip_mode_image2; TripToolbarBinding also looks up that ID, so
     * renaming it affects both.
     */
    @NonNull
    public final TripModeOnBackgroundView fenrevoTripModeImage;

    /**
     * Parameter order differs from field order; callers must pass the root Toolbar twice, as
     * rootView and fenrevoSearchNavbar, to match bind.
     */
    public SearchToolbarBinding(@NonNull Toolbar rootView,
            @NonNull Toolbar fenrevoSearchNavbar,
            @NonNull ImageView fenrevoSearchBackButton,
            @NonNull ImageView fenrevoSearchClearButton,
            @NonNull ImageView fenrevoSearchMicrophone,
            @NonNull EditText fenrevoSearchNavbarText,
            @NonNull ImageView fenrevoSearchNavbarIcon,
            @NonNull TextView fenrevoSearchNavbarText1,
            @NonNull TripModeOnBackgroundView fenrevoTripModeImage) {
        this.rootView = rootView;
        this.fenrevoSearchNavbar = fenrevoSearchNavbar;
        this.fenrevoSearchBackButton = fenrevoSearchBackButton;
        this.fenrevoSearchClearButton = fenrevoSearchClearButton;
        this.fenrevoSearchMicrophone = fenrevoSearchMicrophone;
        this.fenrevoSearchNavbarText = fenrevoSearchNavbarText;
        this.fenrevoSearchNavbarIcon = fenrevoSearchNavbarIcon;
        this.fenrevoSearchNavbarText1 = fenrevoSearchNavbarText1;
        this.fenrevoTripModeImage = fenrevoTripModeImage;
    }

    @Override
    @NonNull
    public Toolbar getRoot() {
        return rootView;
    }

    @NonNull
    public static SearchToolbarBinding bind(@NonNull View rootView) {
        // The cast runs before any lookup, so a root that is not a Toolbar throws
        // ClassCastException before any missing-view check.
        Toolbar fenrevoSearchNavbar = (Toolbar) rootView;
        int id;
        // Updated before each lookup, so the error path can name the view that was not found.
        id = R.id.fenrevo_search_back_button;
        // findChildViewById skips the root and searches its child subtrees, returning the first
        // match or null.
        ImageView fenrevoSearchBackButton = ViewBindings.findChildViewById(rootView, id);
        if (fenrevoSearchBackButton != null) {
            id = R.id.fenrevo_search_clear_button;
            ImageView fenrevoSearchClearButton = ViewBindings.findChildViewById(rootView, id);
            if (fenrevoSearchClearButton != null) {
                id = R.id.fenrevo_search_microphone;
                ImageView fenrevoSearchMicrophone = ViewBindings.findChildViewById(rootView, id);
                if (fenrevoSearchMicrophone != null) {
                    id = R.id.fenrevo_search_navbar_text;
                    EditText fenrevoSearchNavbarText = ViewBindings.findChildViewById(rootView, id);
                    if (fenrevoSearchNavbarText != null) {
                        id = R.id.fenrevo_search_navbar_icon;
                        ImageView fenrevoSearchNavbarIcon = ViewBindings.findChildViewById(rootView, id);
                        if (fenrevoSearchNavbarIcon != null) {
                            id = R.id.fenrevo_search_navbar_text1;
                            TextView fenrevoSearchNavbarText1 = ViewBindings.findChildViewById(rootView, id);
                            if (fenrevoSearchNavbarText1 != null) {
                                id = R.id.fenrevo_trip_mode_image2;
                                TripModeOnBackgroundView fenrevoTripModeImage = ViewBindings.findChildViewById(rootView, id);
                                if (fenrevoTripModeImage != null) {
                                    // Reached only once all seven children are present; the first
                                    // two arguments are the same Toolbar.
                                    return new SearchToolbarBinding((Toolbar) rootView, fenrevoSearchNavbar,
                                            fenrevoSearchBackButton, fenrevoSearchClearButton,
                                            fenrevoSearchMicrophone, fenrevoSearchNavbarText,
                                            fenrevoSearchNavbarIcon, fenrevoSearchNavbarText1,
                                            fenrevoTripModeImage);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, a toolbar lacking fenrevo_search_microphone exits with id set to that ID,
        // and its full resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
