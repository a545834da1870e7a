/*
 * Gives typed access to the views of the button_row layout: an icon, title, subtitle, price and
 * footer text, and two buttons, all under a RelativeLayout root. Callers can inflate the layout
 * through either inflate overload or pass an existing view tree to bind. Both paths end in bind,
 * which looks up every child by id and builds an instance only when all seven are present. The
 * fields are public and final, so a binding stays tied to the one view tree it was built from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class ButtonRowBinding implements ViewBinding {
    /**
     * getRoot returns this view. bind casts its argument to RelativeLayout only after all lookups
     * succeed, so a root of another class fails there with ClassCastException rather than with the
     * missing-view error.
     */
    public final RelativeLayout rootView;

    public final ImageView iconView;

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView priceView;

    public final AppCompatButton firstButton;

    public final AppCompatButton secondButton;

    public final TextView footerView;

    public ButtonRowBinding(RelativeLayout rootView, ImageView iconView,
                            TextView titleView, TextView subtitleView,
                            TextView priceView, AppCompatButton firstButton,
                            AppCompatButton secondButton, TextView footerView) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.priceView = priceView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.footerView = footerView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ButtonRowBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    public static ButtonRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false and attaching by hand lets the parent supply layout params while bind
        // still receives the inflated row itself. With attachToRoot true, inflate would return the
        // parent instead. A true attachToParent with a null parent makes addView throw.
        View root = inflater.inflate(R.layout.button_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ButtonRowBinding bind(View rootView) {
        // Looks up each required child in turn; the first one missing is reported by its resource name.
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the id just
        // tried, so the code after the block knows which child was absent.
        missingId: {
            id = R.id.icon_view;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.title_view;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.subtitle_view;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.price_view;
            TextView priceView = ViewBindings.findChildViewById(rootView, id);
            if (priceView == null) {
                break missingId;
            }

            // The two buttons are checked after the four text and image views, so a missing button
            // is reported only when those four exist.
            id = R.id.first_button;
            AppCompatButton firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = R.id.second_button;
            AppCompatButton secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = R.id.footer_view;
            TextView footerView = ViewBindings.findChildViewById(rootView, id);
            if (footerView == null) {
                break missingId;
            }

            // Reached only when all seven lookups returned a view.
            return new ButtonRowBinding((RelativeLayout) rootView, iconView, titleView, subtitleView,
                    priceView, firstButton, secondButton, footerView);
        }
        // Example: if icon_view is found but title_view is not, id holds R.id.title_view, and the
        // message ends with that id's full resource name in package:id/title_view form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
