/*
 * Gives typed access to the views of the image_text_list_item layout: an icon, a photo view, four
 * text views and three rows. The class has only the three-argument inflate, so callers must say
 * whether to attach the new row to a parent. That inflate builds the tree from
 * R.layout.image_text_list_item and passes it to bind. bind looks up each child by ID in order and
 * either returns a binding over the FrameLayout root or throws, naming the first ID it could not
 * find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class ImageTextListItemBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final SimpleDraweeView photoView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final LinearLayout firstRow;

  @NonNull
  public final LinearLayout secondRow;

  @NonNull
  public final LinearLayout thirdRow;

  public ImageTextListItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView icon,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView valueText,
      @NonNull SimpleDraweeView photoView, @NonNull TextView captionText,
      @NonNull LinearLayout firstRow, @NonNull LinearLayout secondRow,
      @NonNull LinearLayout thirdRow) {
    this.rootView = rootView;
    this.icon = icon;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.valueText = valueText;
    this.photoView = photoView;
    this.captionText = captionText;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.thirdRow = thirdRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout params suited to that container. Attaching stays a
    // separate addView step, so with attachToParent false the caller keeps control of when the
    // view is added.
    View root = inflater.inflate(R.layout.image_text_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextListItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID to id first, so a break out of this block carries the first
    // missing ID to the error message below.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // titleText and valueText come from the itemTitleText and itemValueText IDs, not from IDs
      // matching the field names.
      id = R.id.itemTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.itemValueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.photoView;
      // The generic lookup casts to SimpleDraweeView when assigning. A different view class under
      // photoView fails with ClassCastException here, not through the missing-ID path.
      SimpleDraweeView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.captionText;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.first_row;
      LinearLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.second_row;
      LinearLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.third_row;
      LinearLayout thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout. The nine children are passed in the same
      // order as the constructor's parameters.
      return new ImageTextListItemBinding((FrameLayout) rootView, icon, titleText, subtitleText,
          valueText, photoView, captionText, firstRow, secondRow, thirdRow);
    }
    // Only reached when a lookup returned null. The message names the resource, e.g. ending in
    // id/captionText if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
