/*
 * Binds the drawee_item layout to typed fields: under a CardView root, a RelativeLayout content
 * area, title and subtitle TextViews, a SimpleDraweeView and a LinearLayout footer. It resolves
 * the same five ids, in the same order, as the drawee_card binding, but inflates a different
 * layout resource. inflate hands the freshly inflated root to bind. bind either returns a binding
 * holding all five children or throws naming the first id it could not find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class DraweeItemBinding implements ViewBinding {
    /**
     * The cast to CardView in bind happens after all lookups, so a root of another type fails
     * there with ClassCastException.
     */
    public final CardView rootView;

    public final RelativeLayout contentLayout;

    public final TextView titleView;

    public final TextView subtitleView;

    public final SimpleDraweeView photoView;

    public final LinearLayout footerLayout;

    public DraweeItemBinding(CardView rootView,
                             RelativeLayout contentLayout, TextView titleView,
                             TextView subtitleView, SimpleDraweeView photoView,
                             LinearLayout footerLayout) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.photoView = photoView;
        this.footerLayout = footerLayout;
    }

    @Override
    public CardView getRoot() {
        return rootView;
    }

    public static DraweeItemBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view as the card itself. The
        // optional attach follows, and it requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.drawee_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DraweeItemBinding bind(View rootView) {
        // Looks up each required child in turn; the first one missing is reported by its resource name.
        int id;
        // Every null result jumps past the constructor call to the error path, carrying the failed
        // id in id.
        missingId: {
            id = R.id.content_layout;
            RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.title_view2;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.subtitle_view2;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.photo_view;
            SimpleDraweeView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            // The footer is checked last, so it is named in the error only when the other four
            // children are present.
            id = R.id.footer_layout;
            LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
            if (footerLayout == null) {
                break missingId;
            }

            return new DraweeItemBinding((CardView) rootView, contentLayout, titleView,
                    subtitleView, photoView, footerLayout);
        }
        // Example: with content_layout missing, the first check breaks at once and the message
        // names content_layout, whatever else is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
