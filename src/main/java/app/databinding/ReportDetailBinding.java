/*
 * Binds the report_detail layout: a RelativeLayout root with eleven required children looked up by
 * id. Among them are a SimpleDraweeView for the user photo and two LinearLayouts that act as the
 * profile and like buttons. inflate builds the tree without attaching, adds it to the parent when
 * asked, then hands the root to bind. bind resolves every id in field order and throws a
 * NullPointerException on the first one missing, so a returned instance never holds a null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class ReportDetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final SimpleDraweeView userPhoto;

  /**
   * profileButton and likeButton are plain LinearLayout containers, not Button widgets, so
   * listeners set through these fields go on the whole layout.
   */
  @NonNull
  public final LinearLayout profileButton;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final TextView stopName;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView reportText;

  @NonNull
  public final LinearLayout likeButton;

  @NonNull
  public final ImageView likeIcon;

  @NonNull
  public final TextView likesCount;

  @NonNull
  public final ImageView flagButton;

  private ReportDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView closeButton,
      @NonNull SimpleDraweeView userPhoto,
      @NonNull LinearLayout profileButton,
      @NonNull TextView nickname,
      @NonNull TextView stopName,
      @NonNull TextView timeText,
      @NonNull TextView reportText,
      @NonNull LinearLayout likeButton,
      @NonNull ImageView likeIcon,
      @NonNull TextView likesCount,
      @NonNull ImageView flagButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.userPhoto = userPhoto;
    this.profileButton = profileButton;
    this.nickname = nickname;
    this.stopName = stopName;
    this.timeText = timeText;
    this.reportText = reportText;
    this.likeButton = likeButton;
    this.likeIcon = likeIcon;
    this.likesCount = likesCount;
    this.flagButton = flagButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, giving a detached root with no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false lets parent provide layout parameters only. The explicit addView below
    // does the attaching, so a true flag with a null parent fails there with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.report_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReportDetailBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. When several ids are missing, the exception names the earliest
    // one; with both like_icon and flag_button absent, the message names like_icon.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.user_photo;
      SimpleDraweeView userPhoto = ViewBindings.findChildViewById(rootView, id);
      if (userPhoto == null) {
        break missingId;
      }

      id = R.id.profile_button;
      LinearLayout profileButton = ViewBindings.findChildViewById(rootView, id);
      if (profileButton == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.report_text;
      TextView reportText = ViewBindings.findChildViewById(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      id = R.id.like_button;
      LinearLayout likeButton = ViewBindings.findChildViewById(rootView, id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.like_icon;
      ImageView likeIcon = ViewBindings.findChildViewById(rootView, id);
      if (likeIcon == null) {
        break missingId;
      }

      id = R.id.likes_count;
      TextView likesCount = ViewBindings.findChildViewById(rootView, id);
      if (likesCount == null) {
        break missingId;
      }

      id = R.id.flag_button;
      ImageView flagButton = ViewBindings.findChildViewById(rootView, id);
      if (flagButton == null) {
        break missingId;
      }

      return new ReportDetailBinding((RelativeLayout) rootView, closeButton, userPhoto, profileButton, nickname, stopName, timeText, reportText, likeButton, likeIcon, likesCount, flagButton);
    }
    // Reached only after a break, so id is always assigned. getResourceName turns the numeric id
    // into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
