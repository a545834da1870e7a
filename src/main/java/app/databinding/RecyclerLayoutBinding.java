/*
 * Gives typed access to the recycler_layout tree: a RelativeLayout root holding three ImageViews,
 * a LinearLayout, a RecyclerView, a FrameLayout and a TextView. Both inflate overloads lead into
 * bind, which looks up the seven children in a fixed order. bind returns a binding only when every
 * child is found, and the first lookup that fails decides which id the thrown NullPointerException
 * names.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;

public final class RecyclerLayoutBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView leadingImage;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final TextView titleText;

  public RecyclerLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView leadingImage,
      @NonNull LinearLayout contentLayout, @NonNull ImageView secondImage,
      @NonNull ImageView thirdImage, @NonNull RecyclerView recyclerView,
      @NonNull FrameLayout frameContainer, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.leadingImage = leadingImage;
    this.contentLayout = contentLayout;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.recyclerView = recyclerView;
    this.frameContainer = frameContainer;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params. Attachment happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.recycler_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break leaves id at the lookup that failed. For example, if leadingImage, contentLayout and
    // the view at R.id.iconImage are found but thirdImage is not, the error names thirdImage.
    missingId: {
      id = R.id.leadingImage;
      ImageView leadingImage = ViewBindings.findChildViewById(rootView, id);
      if (leadingImage == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // The secondImage field is filled from R.id.iconImage.
      id = R.id.iconImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.thirdImage;
      ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.frameContainer;
      FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
      if (frameContainer == null) {
        break missingId;
      }

      // titleText is filled from R.id.nameText.
      id = R.id.nameText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all seven children are found, so a wrong
      // root type shows up as ClassCastException, not as a missing view.
      return new RecyclerLayoutBinding((RelativeLayout) rootView, leadingImage, contentLayout,
          secondImage, thirdImage, recyclerView, frameContainer, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
