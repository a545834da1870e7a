/*
 * Gives typed access to a LinearLayout holding a Toolbar and a TripModeOnBackgroundView. The class
 * offers only bind, so the caller must supply a view that was already inflated. bind requires both
 * children by ID and throws with the first missing ID.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;

public final class TripModeToolbarBinding3 implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TripModeOnBackgroundView tripModeView;

  public TripModeToolbarBinding3(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull TripModeOnBackgroundView tripModeView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tripModeView = tripModeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up the toolbar first, then the trip-mode view. A root lacking both reports the toolbar
   * ID.
   */
  @NonNull
  public static TripModeToolbarBinding3 bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The generic lookup casts to the androidx Toolbar at assignment, so a different toolbar
      // class under this ID throws ClassCastException.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tripModeView;
      TripModeOnBackgroundView tripModeView = ViewBindings.findChildViewById(rootView, id);
      if (tripModeView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast throws otherwise.
      return new TripModeToolbarBinding3((LinearLayout) rootView, toolbar, tripModeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
