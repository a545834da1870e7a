/*
 * Binds the media_card layout's RelativeLayout root and eight required children into final fields:
 * a button and two button frames, two button icons, a caption, a frame and an icon. inflate
 * creates the tree from media_card, adds it to a parent when asked, and calls bind. bind resolves
 * children in a fixed nested order and builds the binding only when all are found, otherwise
 * throwing a NullPointerException with the missing ID's name. The last two fields are resolved
 * through IDs named card_item_frame and card_item_trailing_button, which the layout must therefore
 * contain.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class MediaCardBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ImageView mediaButton;

    /**
     * mediaButtonFrame and mediaButtonFrame1 come from two distinct IDs, media_button_frame and
     * media_button_frame1, and both must exist.
     */
    @NonNull
    public final FrameLayout mediaButtonFrame;

    @NonNull
    public final FrameLayout mediaButtonFrame1;

    @NonNull
    public final ImageView mediaButtonIcon;

    @NonNull
    public final ImageView mediaButtonIcon1;

    @NonNull
    public final TextView mediaCaption;

    /**
     * Filled from the view whose ID is card_item_frame, not an ID with a media prefix.
     */
    @NonNull
    public final FrameLayout mediaFrame;

    /**
     * Filled from the view whose ID is card_item_trailing_button, which must be an ImageView or
     * subclass.
     */
    @NonNull
    public final ImageView mediaIcon;

    /**
     * Argument order matches field order here; four parameters share the ImageView type, so a swap
     * compiles without complaint.
     */
    public MediaCardBinding(@NonNull RelativeLayout rootView, @NonNull ImageView mediaButton,
            @NonNull FrameLayout mediaButtonFrame, @NonNull FrameLayout mediaButtonFrame1,
            @NonNull ImageView mediaButtonIcon, @NonNull ImageView mediaButtonIcon1,
            @NonNull TextView mediaCaption, @NonNull FrameLayout mediaFrame,
            @NonNull ImageView mediaIcon) {
        this.rootView = rootView;
        this.mediaButton = mediaButton;
        this.mediaButtonFrame = mediaButtonFrame;
        this.mediaButtonFrame1 = mediaButtonFrame1;
        this.mediaButtonIcon = mediaButtonIcon;
        this.mediaButtonIcon1 = mediaButtonIcon1;
        this.mediaCaption = mediaCaption;
        this.mediaFrame = mediaFrame;
        this.mediaIcon = mediaIcon;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MediaCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching, so the returned root, not the parent, reaches
        // bind.
        View root = inflater.inflate(R.layout.media_card, parent, false);
        // Callers passing true must also pass a non-null parent, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MediaCardBinding bind(@NonNull View rootView) {
        // Tracks the most recent lookup so the error after the chain can name the view that was
        // missing.
        int id;
        id = R.id.media_button;
        // findChildViewById searches below the root only and returns the first match in child
        // order, or null when none exists.
        ImageView mediaButton = ViewBindings.findChildViewById(rootView, id);
        if (mediaButton != null) {
            id = R.id.media_button_frame;
            FrameLayout mediaButtonFrame = ViewBindings.findChildViewById(rootView, id);
            if (mediaButtonFrame != null) {
                id = R.id.media_button_frame1;
                FrameLayout mediaButtonFrame1 = ViewBindings.findChildViewById(rootView, id);
                if (mediaButtonFrame1 != null) {
                    id = R.id.media_button_icon;
                    ImageView mediaButtonIcon = ViewBindings.findChildViewById(rootView, id);
                    if (mediaButtonIcon != null) {
                        id = R.id.media_button_icon1;
                        ImageView mediaButtonIcon1 = ViewBindings.findChildViewById(rootView, id);
                        if (mediaButtonIcon1 != null) {
                            id = R.id.media_caption;
                            TextView mediaCaption = ViewBindings.findChildViewById(rootView, id);
                            if (mediaCaption != null) {
                                // Renaming card_item_frame in resources changes this lookup too,
                                // and a failure here reports card_item_frame rather than a media
                                // name.
                                id = R.id.card_item_frame;
                                FrameLayout mediaFrame = ViewBindings.findChildViewById(rootView, id);
                                if (mediaFrame != null) {
                                    id = R.id.card_item_trailing_button;
                                    ImageView mediaIcon = ViewBindings.findChildViewById(rootView, id);
                                    if (mediaIcon != null) {
                                        // Reached only when all eight children were found; only
                                        // now is the root cast, so a non-RelativeLayout root
                                        // throws ClassCastException here.
                                        return new MediaCardBinding((RelativeLayout) rootView, mediaButton,
                                                mediaButtonFrame, mediaButtonFrame1, mediaButtonIcon,
                                                mediaButtonIcon1, mediaCaption, mediaFrame, mediaIcon);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if media_caption is absent, id still equals R.id.media_caption and
        // getResourceName gives the full name placed after the message prefix.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
