/*
 * Binds the stop_picture_item layout, whose root is a RelativeLayout, to three SimpleDraweeView
 * image views from the Fresco library and two text views. The inflate overloads inflate the layout
 * and optionally attach it, then pass its root to bind. bind resolves the children in order and
 * builds the binding once all five exist. If any is absent, bind throws a NullPointerException
 * naming that ID's resource.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class StopPictureItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * picture and img are separate children with distinct IDs, and both are required.
   */
  @NonNull
  public final SimpleDraweeView picture;

  @NonNull
  public final SimpleDraweeView img;

  @NonNull
  public final SimpleDraweeView userProfileImg;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final TextView likesCount;

  private StopPictureItemBinding(@NonNull RelativeLayout rootView,
      @NonNull SimpleDraweeView picture,
      @NonNull SimpleDraweeView img,
      @NonNull SimpleDraweeView userProfileImg,
      @NonNull TextView nickname,
      @NonNull TextView likesCount) {
    this.rootView = rootView;
    this.picture = picture;
    this.img = img;
    this.userProfileImg = userProfileImg;
    this.nickname = nickname;
    this.likesCount = likesCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopPictureItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopPictureItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the root gets fitting layout parameters, while attach stays false
    // until the explicit addView.
    View root = inflater.inflate(R.layout.stop_picture_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopPictureItemBinding bind(@NonNull View rootView) {
    // Set to each ID before its lookup, so after a break it identifies the first missing child.
    // For example, it names user_profile_img when picture and img were found but that view was
    // not.
    int id;
    missingId: {
      id = R.id.picture;
      SimpleDraweeView picture = ViewBindings.findChildViewById(rootView, id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.img;
      SimpleDraweeView img = ViewBindings.findChildViewById(rootView, id);
      if (img == null) {
        break missingId;
      }

      id = R.id.user_profile_img;
      SimpleDraweeView userProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (userProfileImg == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.likes_count;
      TextView likesCount = ViewBindings.findChildViewById(rootView, id);
      if (likesCount == null) {
        break missingId;
      }

      // Casts the root to RelativeLayout, matching the declared type of the root field.
      return new StopPictureItemBinding((RelativeLayout) rootView, picture, img, userProfileImg, nickname, likesCount);
    }
    // Turns the failed ID into a readable resource name for the error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
