/*
 * Binds the pulsator layout: a RelativeLayout root with an ImageView, a PulsatorLayout, a
 * SmallBangView and two TextViews. inflate, with or without a parent, inflates the layout and
 * passes its root to bind. bind resolves the five children in order and returns a binding only
 * when all exist, otherwise it throws naming the first absent id. The fields are final, so the
 * binding always refers to the tree it was built from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import xyz.hanks.library.bang.SmallBangView;
import com.fenrevo.fenrevo.R;

public final class PulsatorBinding implements ViewBinding {
    /**
     * bind casts the root to RelativeLayout only after all children are found, so a root of
     * another type fails with ClassCastException there.
     */
    public final RelativeLayout rootView;

    public final ImageView iconView;

    public final PulsatorLayout pulsatorLayout;

    public final TextView titleView;

    public final SmallBangView bangView;

    public final TextView countView;

    public PulsatorBinding(RelativeLayout rootView, ImageView iconView,
                           PulsatorLayout pulsatorLayout, TextView titleView,
                           SmallBangView bangView, TextView countView) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.pulsatorLayout = pulsatorLayout;
        this.titleView = titleView;
        this.bangView = bangView;
        this.countView = countView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static PulsatorBinding inflate(LayoutInflater inflater) {
        // Delegates with no parent, so the root is neither given container layout params nor
        // attached.
        return inflate(inflater, null, false);
    }

    public static PulsatorBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent, when present, supplies layout params only. Attaching happens next, so bind
        // receives the inflated root. A true attachToParent with a null parent throws.
        View root = inflater.inflate(R.layout.pulsator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PulsatorBinding bind(View rootView) {
        // Looks up each required child in turn; the first one missing is reported by its resource name.
        int id;
        // Breaking out leaves id holding the id of the lookup that returned null.
        missingId: {
            id = R.id.icon_view2;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.pulsator_layout;
            PulsatorLayout pulsatorLayout = ViewBindings.findChildViewById(rootView, id);
            if (pulsatorLayout == null) {
                break missingId;
            }

            // The title field is bound to an id that does not follow the title_view naming used
            // elsewhere, so the layout must keep that exact id for this lookup to succeed.
            id = R.id.fenrevo_option_value_titles;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.bang_view;
            SmallBangView bangView = ViewBindings.findChildViewById(rootView, id);
            if (bangView == null) {
                break missingId;
            }

            id = R.id.count_view;
            TextView countView = ViewBindings.findChildViewById(rootView, id);
            if (countView == null) {
                break missingId;
            }

            // Reached only when all five lookups returned a view.
            return new PulsatorBinding((RelativeLayout) rootView, iconView, pulsatorLayout,
                    titleView, bangView, countView);
        }
        // Example: if bang_view is missing but the first three children are found, id is
        // R.id.bang_view, and the message ends with its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
