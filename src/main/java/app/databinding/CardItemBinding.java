/*
 * Resolves the card_item layout into a typed binding holding its RelativeLayout root plus eight
 * child views: a frame, an image, a title with icon and thumb, a subtitle with its switcher, and a
 * trailing button. inflate creates the tree, adds it to a parent when asked, and passes the root
 * to bind. bind checks the children one by one in a nested chain and constructs the binding only
 * at the innermost level. If any ID has no match, bind drops out of the chain and throws a
 * NullPointerException carrying that ID's resource name.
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

public final class CardItemBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final FrameLayout cardItemFrame;

    /**
     * A Fresco drawee view, so the layout must declare a SimpleDraweeView or a subclass under
     * card_item_image, or the lookup's cast fails.
     */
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
     * Arguments must follow this parameter order, not the field order above; same-typed neighbours
     * such as the three ImageViews would compile if swapped.
     */
    public CardItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView cardItemSubtitle,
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
        // Returns the same RelativeLayout that bind received, so adding it elsewhere requires it
        // to have no current parent.
        return rootView;
    }

    @NonNull
    public static CardItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated detached, and the parent is used only for layout params; the
        // optional attach below does the adding.
        View root = inflater.inflate(R.layout.card_item, parent, false);
        // When attachToParent is true, parent has to be supplied, because addView is called on it
        // with no null check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardItemBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so on failure it names the first ID in the chain that found
        // nothing.
        int id;
        id = R.id.card_item_subtitle;
        // Only the root's children and their descendants are searched; if two children carry this
        // ID, the one earlier in child order wins.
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
                                        // The root cast happens only here, after every child is
                                        // found, so a wrong root type surfaces as
                                        // ClassCastException rather than the missing-view error.
                                        return new CardItemBinding((RelativeLayout) rootView, cardItemSubtitle,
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
        // For example, a layout lacking card_item_trailing_button exits the chain with id set to
        // that ID, and getResourceName yields its full name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
