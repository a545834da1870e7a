/*
 * Gives typed access to the views of a row built on a LinearLayout root: an action icon and text,
 * an icon and title, an avatar, and a status icon and text. The class offers only bind, so the
 * caller must already hold the row's root view. bind looks up each child by ID in order and
 * throws, naming the first ID not found. It also reuses the root itself as the detailRow field.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class ImageTextRowBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final TextView actionText;

  /**
   * Always the same object as rootView. ViewBindings.findChildViewById searches only the root's
   * children, so the root can never be found by its own ID and is taken by cast instead.
   */
  @NonNull
  public final LinearLayout detailRow;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final SimpleDraweeView avatarView;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  public ImageTextRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionIcon,
      @NonNull TextView actionText, @NonNull LinearLayout detailRow, @NonNull ImageView iconView,
      @NonNull TextView titleText, @NonNull SimpleDraweeView avatarView,
      @NonNull ImageView statusIcon, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.actionText = actionText;
    this.detailRow = detailRow;
    this.iconView = iconView;
    this.titleText = titleText;
    this.avatarView = avatarView;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextRowBinding bind(@NonNull View rootView) {
    int id;
    // id holds the ID being searched at each step, so a break leaves the first missing ID for the
    // message after this block.
    missingId: {
      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.actionText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      // The root layout is exposed a second time as the detail row
      LinearLayout detailRow = (LinearLayout) rootView;

      // The root was already cast to LinearLayout just above. A root of another type therefore
      // fails with ClassCastException before any of the remaining IDs is checked.
      id = R.id.iconView;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.avatarView;
      SimpleDraweeView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // detailRow fills both the rootView and detailRow parameters, so getRoot and detailRow
      // return the same view.
      return new ImageTextRowBinding(detailRow, actionIcon, actionText, detailRow, iconView,
          titleText, avatarView, statusIcon, statusText);
    }
    // Reached only via a break; the resource name of the missing ID, e.g. ending in id/statusText,
    // goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
