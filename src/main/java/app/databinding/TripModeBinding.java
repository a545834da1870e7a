/*
 * Gives typed access to the views of the trip_mode layout: under a RelativeLayout root, a
 * LinearLayoutCompat container, two AppCompatButtons, two ImageViews and a
 * TripModeOnBackgroundView. The single-argument inflate delegates with no parent. The
 * three-argument form inflates, optionally attaches, and then calls bind. bind finds the six
 * children in a fixed order and either builds the binding or throws naming the first id it could
 * not find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;
import com.fenrevo.fenrevo.R;

public final class TripModeBinding implements ViewBinding {
    /**
     * bind casts the root to RelativeLayout after all six lookups succeed, so a differently typed
     * root fails with ClassCastException.
     */
    public final RelativeLayout rootView;

    public final LinearLayoutCompat containerLayout;

    public final AppCompatButton primaryButton;

    public final ImageView iconView;

    public final ImageView badgeView;

    public final AppCompatButton secondaryButton;

    /**
     * Its type comes from this app's views package. bind requires a view of that type with id
     * trip_mode_view in the layout.
     */
    public final TripModeOnBackgroundView tripModeView;

    public TripModeBinding(RelativeLayout rootView,
                           LinearLayoutCompat containerLayout,
                           AppCompatButton primaryButton, ImageView iconView,
                           ImageView badgeView, AppCompatButton secondaryButton,
                           TripModeOnBackgroundView tripModeView) {
        this.rootView = rootView;
        this.containerLayout = containerLayout;
        this.primaryButton = primaryButton;
        this.iconView = iconView;
        this.badgeView = badgeView;
        this.secondaryButton = secondaryButton;
        this.tripModeView = tripModeView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static TripModeBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no container layout params and is not attached.
        return inflate(inflater, null, false);
    }

    public static TripModeBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attaching manually after inflating with false keeps the inflated root as bind's
        // argument. attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.trip_mode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TripModeBinding bind(View rootView) {
        // Looks up each required child in turn; the first one missing is reported by its resource name.
        int id;
        // Any null lookup breaks out of this block with id set to the id just tried.
        missingId: {
            id = R.id.container_layout;
            LinearLayoutCompat containerLayout = ViewBindings.findChildViewById(rootView, id);
            if (containerLayout == null) {
                break missingId;
            }

            id = R.id.primary_button;
            AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            // The icon uses icon_view3, distinct from the icon ids in the other layouts, so the
            // layout must declare that exact id.
            id = R.id.icon_view3;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.badge_view;
            ImageView badgeView = ViewBindings.findChildViewById(rootView, id);
            if (badgeView == null) {
                break missingId;
            }

            id = R.id.secondary_button;
            AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            // The custom view is checked last, so its absence is reported only when the other five
            // children are present.
            id = R.id.trip_mode_view;
            TripModeOnBackgroundView tripModeView = ViewBindings.findChildViewById(rootView, id);
            if (tripModeView == null) {
                break missingId;
            }

            // Built only after all six lookups succeed.
            return new TripModeBinding((RelativeLayout) rootView, containerLayout, primaryButton,
                    iconView, badgeView, secondaryButton, tripModeView);
        }
        // Example: if container_layout and primary_button are present but icon_view3 is not, id
        // equals R.id.icon_view3, and the message ends with its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
