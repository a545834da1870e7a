/*
 * Binds the report_item layout: a LinearLayout root and thirteen required children found by id.
 * They cover the author picture and nickname-with-date text, report type and body text, a picture
 * card with its image, a chip container with its ChipGroup, a likes row with icon and count, a
 * flag icon and a share button. inflate builds the tree detached, attaches it by hand when asked,
 * then passes the root to bind. bind either fills every field or throws a NullPointerException
 * naming the first missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

public final class ReportItemBinding implements ViewBinding {
  /**
   * Private, exposed through getRoot as a LinearLayout, matching the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView profilePicture;

  @NonNull
  public final TextView userNickAndDate;

  @NonNull
  public final TextView reportTypeText;

  @NonNull
  public final TextView reportText;

  /**
   * The MaterialCardView and the SimpleDraweeView are separate required lookups. bind fails if
   * either id is absent from the layout, whatever the caller later chooses to show.
   */
  @NonNull
  public final MaterialCardView reportPicCard;

  @NonNull
  public final SimpleDraweeView reportPic;

  /**
   * chipContainer and chipGroup are both required. Removing either from the layout makes every
   * bind call throw, since no field here is optional.
   */
  @NonNull
  public final LinearLayout chipContainer;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final LinearLayout likesLayout;

  @NonNull
  public final ImageView likeIcon;

  @NonNull
  public final TextView likesCount;

  @NonNull
  public final ImageView flagIcon;

  @NonNull
  public final MaterialButton shareButton;

  private ReportItemBinding(@NonNull LinearLayout rootView,
      @NonNull SimpleDraweeView profilePicture,
      @NonNull TextView userNickAndDate,
      @NonNull TextView reportTypeText,
      @NonNull TextView reportText,
      @NonNull MaterialCardView reportPicCard,
      @NonNull SimpleDraweeView reportPic,
      @NonNull LinearLayout chipContainer,
      @NonNull ChipGroup chipGroup,
      @NonNull LinearLayout likesLayout,
      @NonNull ImageView likeIcon,
      @NonNull TextView likesCount,
      @NonNull ImageView flagIcon,
      @NonNull MaterialButton shareButton) {
    this.rootView = rootView;
    this.profilePicture = profilePicture;
    this.userNickAndDate = userNickAndDate;
    this.reportTypeText = reportTypeText;
    this.reportText = reportText;
    this.reportPicCard = reportPicCard;
    this.reportPic = reportPic;
    this.chipContainer = chipContainer;
    this.chipGroup = chipGroup;
    this.likesLayout = likesLayout;
    this.likeIcon = likeIcon;
    this.likesCount = likesCount;
    this.flagIcon = flagIcon;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is detached and carries no
    // container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. The parent only shapes the root's layout parameters, and
    // addView below attaches it, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.report_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReportItemBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked in field order and the first missing one stops the search. For example, with
    // report_pic and share_button both absent, the thrown message names report_pic.
    missingId: {
      id = R.id.profile_picture;
      SimpleDraweeView profilePicture = ViewBindings.findChildViewById(rootView, id);
      if (profilePicture == null) {
        break missingId;
      }

      id = R.id.user_nick_and_date;
      TextView userNickAndDate = ViewBindings.findChildViewById(rootView, id);
      if (userNickAndDate == null) {
        break missingId;
      }

      id = R.id.report_type_text;
      TextView reportTypeText = ViewBindings.findChildViewById(rootView, id);
      if (reportTypeText == null) {
        break missingId;
      }

      id = R.id.report_text;
      TextView reportText = ViewBindings.findChildViewById(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      id = R.id.report_pic_card;
      MaterialCardView reportPicCard = ViewBindings.findChildViewById(rootView, id);
      if (reportPicCard == null) {
        break missingId;
      }

      id = R.id.report_pic;
      SimpleDraweeView reportPic = ViewBindings.findChildViewById(rootView, id);
      if (reportPic == null) {
        break missingId;
      }

      id = R.id.chip_container;
      LinearLayout chipContainer = ViewBindings.findChildViewById(rootView, id);
      if (chipContainer == null) {
        break missingId;
      }

      id = R.id.chip_group;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.likes_layout;
      LinearLayout likesLayout = ViewBindings.findChildViewById(rootView, id);
      if (likesLayout == null) {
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

      id = R.id.flag_icon;
      ImageView flagIcon = ViewBindings.findChildViewById(rootView, id);
      if (flagIcon == null) {
        break missingId;
      }

      id = R.id.share_button;
      MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Passing bind a view of another type
      // throws a ClassCastException here, after all thirteen lookups succeed.
      return new ReportItemBinding((LinearLayout) rootView, profilePicture, userNickAndDate, reportTypeText, reportText, reportPicCard, reportPic, chipContainer, chipGroup, likesLayout, likeIcon, likesCount, flagIcon, shareButton);
    }
    // getResourceName gives the id's package:type/entry name, which is appended to the fixed
    // message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
