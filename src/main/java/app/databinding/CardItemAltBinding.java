/*
 * Turns an inflated card_item_alt view tree into one object whose final fields hold its root and
 * eight required child views, so callers reach them without repeated ID lookups. inflate builds
 * the tree from the layout, attaches it to a parent only on request, then hands it to bind. bind
 * looks up each child by ID in a fixed order and builds the binding only when every lookup
 * succeeds. The first missing child ends the chain, and bind throws a NullPointerException that
 * names that child's ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class CardItemAltBinding implements ViewBinding {
    /**
     * Root of the layout; bind fills it by casting the passed view, so a root that is not a
     * RelativeLayout throws ClassCastException, but only after all eight children are found.
     */
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final FrameLayout cardItemFrame;

    @NonNull
    public final SimpleDraweeView cardItemImage;

    @NonNull
    public final TextView cardItemSubtitle;

    @NonNull
    public final TextSwitcher cardItemSubtitleSwitcher;

    @NonNull
    public final TextView cardItemTitle;

    @NonNull
    public final ImageView cardItemTitleIcon;

    @NonNull
    public final ImageView cardItemTitleThumb;

    @NonNull
    public final ImageView cardItemTrailingButton;

    /**
     * Parameter order differs from field order, and three parameters are ImageView and two are
     * TextView, so swapped arguments of the same type still compile and bind the wrong views.
     */
    public CardItemAltBinding(@NonNull RelativeLayout rootView, @NonNull TextView cardItemSubtitle,
            @NonNull TextSwitcher cardItemSubtitleSwitcher, @NonNull FrameLayout cardItemFrame,
            @NonNull ImageView cardItemTitleIcon, @NonNull ImageView cardItemTitleThumb,
            @NonNull TextView cardItemTitle, @NonNull ImageView cardItemTrailingButton,
            @NonNull SimpleDraweeView cardItemImage) {
        this.rootView = rootView;
        this.cardItemSubtitle = cardItemSubtitle;
        this.cardItemSubtitleSwitcher = cardItemSubtitleSwitcher;
        this.cardItemFrame = cardItemFrame;
        this.cardItemTitleIcon = cardItemTitleIcon;
        this.cardItemTitleThumb = cardItemTitleThumb;
        this.cardItemTitle = cardItemTitle;
        this.cardItemTrailingButton = cardItemTrailingButton;
        this.cardItemImage = cardItemImage;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CardItemAltBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false still lets parent supply layout params for the root,
        // and returns the layout root rather than the parent, which bind needs.
        View root = inflater.inflate(R.layout.card_item_alt, parent, false);
        // parent must be non-null here, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardItemAltBinding bind(@NonNull View rootView) {
        // id keeps the last ID tried, which lets the code after the nested checks report exactly
        // which view was missing.
        int id;
        id = R.id.card_item_subtitle;
        // findChildViewById searches the root's child subtrees but not the root itself, and
        // returns the first match or null; the assignment's implicit cast throws
        // ClassCastException if the match has another type.
        TextView cardItemSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (cardItemSubtitle != null) {
            id = R.id.card_item_subtitle_switcher;
            TextSwitcher cardItemSubtitleSwitcher = ViewBindings.findChildViewById(rootView, id);
            if (cardItemSubtitleSwitcher != null) {
                id = R.id.card_item_frame;
                FrameLayout cardItemFrame = ViewBindings.findChildViewById(rootView, id);
                if (cardItemFrame != null) {
                    id = R.id.card_item_title_icon;
                    ImageView cardItemTitleIcon = ViewBindings.findChildViewById(rootView, id);
                    if (cardItemTitleIcon != null) {
                        id = R.id.card_item_title_thumb;
                        ImageView cardItemTitleThumb = ViewBindings.findChildViewById(rootView, id);
                        if (cardItemTitleThumb != null) {
                            id = R.id.card_item_title;
                            TextView cardItemTitle = ViewBindings.findChildViewById(rootView, id);
                            if (cardItemTitle != null) {
                                id = R.id.card_item_trailing_button;
                                ImageView cardItemTrailingButton = ViewBindings.findChildViewById(rootView, id);
                                if (cardItemTrailingButton != null) {
                                    id = R.id.card_item_image;
                                    SimpleDraweeView cardItemImage = ViewBindings.findChildViewById(rootView, id);
                                    if (cardItemImage != null) {
                                        // Reached only when all eight lookups found a view.
                                        return new CardItemAltBinding((RelativeLayout) rootView, cardItemSubtitle,
                                                cardItemSubtitleSwitcher, cardItemFrame, cardItemTitleIcon,
                                                cardItemTitleThumb, cardItemTitle, cardItemTrailingButton,
                                                cardItemImage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName expands the numeric ID into its full package:type/entry name. For
        // example, if no card_item_title exists, id still equals R.id.card_item_title and the
        // message ends with that entry's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
