/*
 * Wraps the lottie_card layout: a FrameLayout root holding a LottieAnimationView, title and
 * subtitle TextViews, and a CardView. The one-argument inflate delegates with no parent and no
 * attachment. The three-argument inflate inflates and optionally attaches. Both hand the root to
 * bind, which looks up the four children and either builds the binding or throws naming the first
 * missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.fenrevo.fenrevo.R;

public final class LottieCardBinding implements ViewBinding {
    /**
     * bind casts the root to FrameLayout after the lookups, so a differently typed root fails with
     * ClassCastException.
     */
    public final FrameLayout rootView;

    public final LottieAnimationView lottieView;

    public final TextView titleView;

    public final TextView subtitleView;

    public final CardView cardView;

    public LottieCardBinding(FrameLayout rootView,
                             LottieAnimationView lottieView,
                             TextView titleView, TextView subtitleView,
                             CardView cardView) {
        this.rootView = rootView;
        this.lottieView = lottieView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.cardView = cardView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static LottieCardBinding inflate(LayoutInflater inflater) {
        // No parent means no container layout params and no attachment.
        return inflate(inflater, null, false);
    }

    public static LottieCardBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attaching after inflation keeps the inflated root, not the parent, as the view passed to
        // bind. A true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.lottie_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LottieCardBinding bind(View rootView) {
        // Looks up each required child in turn; the first one missing is reported by its resource name.
        int id;
        // A failed lookup breaks here with id still naming the child that was missing.
        missingId: {
            id = R.id.lottie_view;
            LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
            if (lottieView == null) {
                break missingId;
            }

            id = R.id.title_view3;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.subtitle_view3;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            // card_view is looked up last, so it is reported only when the animation view and both
            // text views are present.
            id = R.id.card_view;
            CardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            return new LottieCardBinding((FrameLayout) rootView, lottieView, titleView,
                    subtitleView, cardView);
        }
        // Example: if lottie_view is absent, the very first check breaks, and the message carries
        // the full resource name of R.id.lottie_view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
