/*
 * Binds a Toolbar-rooted tree holding two ImageViews, a title TextView and a
 * TripModeOnBackgroundView, and exposes the root twice, as rootView and as toolbar. bind is the
 * only factory: it casts the root to Toolbar and looks up the four children in order. It returns a
 * binding only when all are found, and otherwise throws a NullPointerException that names the
 * first missing id.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;

public final class TripModeToolbarBinding implements ViewBinding {
  @NonNull
  public final Toolbar rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TripModeOnBackgroundView tripModeView;

  public TripModeToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage, @NonNull TextView titleText,
      @NonNull TripModeOnBackgroundView tripModeView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.titleText = titleText;
    this.tripModeView = tripModeView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static TripModeToolbarBinding bind(@NonNull View rootView) {
    // The root view itself is the toolbar.
    Toolbar toolbar = (Toolbar) rootView;
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A non-Toolbar root has already thrown ClassCastException before this point. Inside the
    // block, if firstImage, secondImage and titleText are found but tripModeView is not, id holds
    // R.id.tripModeView and the message names it.
    missingId: {
      id = R.id.firstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.secondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tripModeView;
      TripModeOnBackgroundView tripModeView = ViewBindings.findChildViewById(rootView, id);
      if (tripModeView == null) {
        break missingId;
      }

      // Passing toolbar twice makes getRoot and the toolbar field return the same object.
      return new TripModeToolbarBinding(toolbar, toolbar, firstImage, secondImage, titleText,
          tripModeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
