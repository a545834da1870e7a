/*
 * Binds a Toolbar-rooted view tree holding three ImageViews, a SparkButton, two LinearLayouts, a
 * title TextView and a TripModeOnBackgroundView. bind casts the root to Toolbar first, then looks
 * up eight children in order, and returns a binding only when every one is found. The class has no
 * inflate methods, so the root must come from an existing tree.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;
import com.varunest.sparkbutton.SparkButton;

public final class SparkToolbarBinding implements ViewBinding {
  /**
   * bind passes the same Toolbar for both rootView and toolbar.
   */
  @NonNull
  public final Toolbar rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final SparkButton sparkButton;

  @NonNull
  public final ImageView extraImage;

  @NonNull
  public final LinearLayout leftLayout;

  @NonNull
  public final LinearLayout rightLayout;

  @NonNull
  public final ImageView lastImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TripModeOnBackgroundView tripModeOverlay;

  public SparkToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar,
      @NonNull ImageView firstImage, @NonNull SparkButton sparkButton,
      @NonNull ImageView extraImage, @NonNull LinearLayout leftLayout,
      @NonNull LinearLayout rightLayout, @NonNull ImageView lastImage,
      @NonNull TextView titleText, @NonNull TripModeOnBackgroundView tripModeOverlay) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.firstImage = firstImage;
    this.sparkButton = sparkButton;
    this.extraImage = extraImage;
    this.leftLayout = leftLayout;
    this.rightLayout = rightLayout;
    this.lastImage = lastImage;
    this.titleText = titleText;
    this.tripModeOverlay = tripModeOverlay;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static SparkToolbarBinding bind(@NonNull View rootView) {
    // The root view itself is the toolbar.
    Toolbar toolbar = (Toolbar) rootView;
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The Toolbar cast runs before any lookup, so a root that is not a Toolbar throws
    // ClassCastException even when children are missing. For example, if firstImage and
    // sparkButton are found but extraImage is not, the break leaves id at R.id.extraImage and the
    // message names that resource.
    missingId: {
      id = R.id.firstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.sparkButton;
      SparkButton sparkButton = ViewBindings.findChildViewById(rootView, id);
      if (sparkButton == null) {
        break missingId;
      }

      id = R.id.extraImage;
      ImageView extraImage = ViewBindings.findChildViewById(rootView, id);
      if (extraImage == null) {
        break missingId;
      }

      id = R.id.leftLayout;
      LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftLayout == null) {
        break missingId;
      }

      id = R.id.rightLayout;
      LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.lastImage;
      ImageView lastImage = ViewBindings.findChildViewById(rootView, id);
      if (lastImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tripModeOverlay;
      TripModeOnBackgroundView tripModeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tripModeOverlay == null) {
        break missingId;
      }

      // One toolbar reference fills both the rootView and toolbar fields, so getRoot and toolbar
      // return the same object.
      return new SparkToolbarBinding(toolbar, toolbar, firstImage, sparkButton, extraImage,
          leftLayout, rightLayout, lastImage, titleText, tripModeOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
