/*
 * Gives typed access to the eleven required children of the relative_card layout under a
 * RelativeLayout root: four ImageViews, two nested RelativeLayouts, three FrameLayouts and two
 * TextViews. The one-argument inflate delegates to the three-argument form, which inflates,
 * attaches if asked and calls bind. bind checks the children in order from cardImage to
 * frameContainer and returns a binding only when all are found. Otherwise it throws a
 * NullPointerException that names the first missing id.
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

public final class RelativeCardBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final RelativeLayout secondLayout;

  @NonNull
  public final FrameLayout secondFrame;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final ImageView fourthImage;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final ImageView fifthImage;

  @NonNull
  public final RelativeLayout thirdLayout;

  @NonNull
  public final FrameLayout thirdFrame;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final FrameLayout frameContainer;

  public RelativeCardBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cardImage,
      @NonNull RelativeLayout secondLayout, @NonNull FrameLayout secondFrame,
      @NonNull ImageView iconImage, @NonNull ImageView fourthImage, @NonNull TextView firstText,
      @NonNull ImageView fifthImage, @NonNull RelativeLayout thirdLayout,
      @NonNull FrameLayout thirdFrame, @NonNull TextView secondText,
      @NonNull FrameLayout frameContainer) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.secondLayout = secondLayout;
    this.secondFrame = secondFrame;
    this.iconImage = iconImage;
    this.fourthImage = fourthImage;
    this.firstText = firstText;
    this.fifthImage = fifthImage;
    this.thirdLayout = thirdLayout;
    this.thirdFrame = thirdFrame;
    this.secondText = secondText;
    this.frameContainer = frameContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RelativeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RelativeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, parent only provides layout params. The addView below runs only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.relative_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RelativeCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each break leaves id at the lookup that failed and skips all later lookups. For example, if
    // cardImage through fourthImage are present and firstText is missing, the message names
    // firstText, and fifthImage onward are never looked up.
    missingId: {
      id = R.id.cardImage;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      // Views nested inside secondLayout or thirdLayout are still looked up from rootView, because
      // the search reaches descendants, not just direct children.
      id = R.id.secondLayout;
      RelativeLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.secondFrame;
      FrameLayout secondFrame = ViewBindings.findChildViewById(rootView, id);
      if (secondFrame == null) {
        break missingId;
      }

      id = R.id.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.fourthImage;
      ImageView fourthImage = ViewBindings.findChildViewById(rootView, id);
      if (fourthImage == null) {
        break missingId;
      }

      id = R.id.firstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.fifthImage;
      ImageView fifthImage = ViewBindings.findChildViewById(rootView, id);
      if (fifthImage == null) {
        break missingId;
      }

      id = R.id.thirdLayout;
      RelativeLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = R.id.thirdFrame;
      FrameLayout thirdFrame = ViewBindings.findChildViewById(rootView, id);
      if (thirdFrame == null) {
        break missingId;
      }

      id = R.id.secondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.frameContainer;
      FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
      if (frameContainer == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after all eleven lookups succeed, so a root of
      // another type then throws ClassCastException.
      return new RelativeCardBinding((RelativeLayout) rootView, cardImage, secondLayout,
          secondFrame, iconImage, fourthImage, firstText, fifthImage, thirdLayout, thirdFrame,
          secondText, frameContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
