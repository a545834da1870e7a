/*
 * Gives typed access to the views of the detail_card layout: text fields, two image views, buttons
 * and the rows and containers that hold them. inflate builds the tree from R.layout.detail_card
 * and passes it to bind. bind runs 18 required lookups in a fixed order, stops at the first one
 * that finds nothing and reports that ID by name. When all succeed, it wraps the FrameLayout root
 * and the found children in one immutable object. Callers then read the public final fields
 * directly, and getRoot hands back the root for adding to the screen.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;
import com.fenrevo.fenrevo.R;

public final class DetailCardBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final SimpleDraweeView primaryImage;

  @NonNull
  public final SimpleDraweeView secondaryImage;

  @NonNull
  public final LinearLayout primaryRow;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final MaterialButton outlinedButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final MaterialButton tertiaryButton;

  @NonNull
  public final TextView fifthText;

  @NonNull
  public final TextView sixthText;

  /**
   * Despite its name, this field is filled from the label ID, not from a seventh_text ID.
   */
  @NonNull
  public final TextView seventhText;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final RelativeLayout footerLayout;

  @NonNull
  public final LinearLayout contentLayout;

  public DetailCardBinding(@NonNull FrameLayout rootView, @NonNull TextView firstText,
      @NonNull TextView secondText, @NonNull SimpleDraweeView primaryImage,
      @NonNull SimpleDraweeView secondaryImage, @NonNull LinearLayout primaryRow,
      @NonNull Button primaryButton, @NonNull TextView thirdText, @NonNull ImageView iconView,
      @NonNull MaterialButton outlinedButton, @NonNull Button secondaryButton,
      @NonNull TextView fourthText, @NonNull MaterialButton tertiaryButton,
      @NonNull TextView fifthText, @NonNull TextView sixthText, @NonNull TextView seventhText,
      @NonNull LinearLayout bottomRow, @NonNull RelativeLayout footerLayout,
      @NonNull LinearLayout contentLayout) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.primaryImage = primaryImage;
    this.secondaryImage = secondaryImage;
    this.primaryRow = primaryRow;
    this.primaryButton = primaryButton;
    this.thirdText = thirdText;
    this.iconView = iconView;
    this.outlinedButton = outlinedButton;
    this.secondaryButton = secondaryButton;
    this.fourthText = fourthText;
    this.tertiaryButton = tertiaryButton;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.seventhText = seventhText;
    this.bottomRow = bottomRow;
    this.footerLayout = footerLayout;
    this.contentLayout = contentLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates with no parent and no attaching, so the root's layout params are left
    // for the caller to set.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; attaching happens through the explicit addView below
    // instead. A true attachToParent with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.detail_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailCardBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search, so when a lookup returns null the break leaves the
    // failing ID in id for the error message. The block is left either by the return at its end or
    // by a break, never by falling through.
    missingId: {
      id = R.id.first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.primary_image;
      // The generic lookup casts to the declared type at this assignment. A view of some other
      // class under this ID throws ClassCastException rather than taking the break path.
      SimpleDraweeView primaryImage = ViewBindings.findChildViewById(rootView, id);
      if (primaryImage == null) {
        break missingId;
      }

      id = R.id.secondary_image;
      SimpleDraweeView secondaryImage = ViewBindings.findChildViewById(rootView, id);
      if (secondaryImage == null) {
        break missingId;
      }

      id = R.id.primary_row;
      LinearLayout primaryRow = ViewBindings.findChildViewById(rootView, id);
      if (primaryRow == null) {
        break missingId;
      }

      id = R.id.primary_button;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.icon_view;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // Two of the buttons are looked up as MaterialButton and two as plain Button. The layout
      // must declare matching classes under these IDs, or the cast at assignment fails.
      id = R.id.outlined_button;
      MaterialButton outlinedButton = ViewBindings.findChildViewById(rootView, id);
      if (outlinedButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.fourth_text;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = R.id.tertiary_button;
      MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = R.id.fifth_text;
      TextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      id = R.id.sixth_text;
      TextView sixthText = ViewBindings.findChildViewById(rootView, id);
      if (sixthText == null) {
        break missingId;
      }

      // seventhText is bound to the label ID. Renaming either side breaks this pairing.
      id = R.id.label;
      TextView seventhText = ViewBindings.findChildViewById(rootView, id);
      if (seventhText == null) {
        break missingId;
      }

      id = R.id.bottom_row;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      RelativeLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // Every child was found by this point. The root itself must be a FrameLayout, or this cast
      // throws ClassCastException.
      return new DetailCardBinding((FrameLayout) rootView, firstText, secondText, primaryImage,
          secondaryImage, primaryRow, primaryButton, thirdText, iconView, outlinedButton,
          secondaryButton, fourthText, tertiaryButton, fifthText, sixthText, seventhText,
          bottomRow, footerLayout, contentLayout);
    }
    // Turns the ID stored in id into its resource name. For example, a missing bottom_row view
    // yields a message ending in id/bottom_row.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
