/*
 * Binds the floating_controls layout to typed final fields: a FrameLayout root carrying a map
 * sheet, floating action buttons, trip and stop controls, and an included toolbar. inflate creates
 * the view tree and hands it to bind. bind walks the required ids in a fixed order, stops at the
 * first absent one and throws with that id's resource name; otherwise it returns a binding whose
 * fields are all non-null. The view under the content id is wrapped in its own
 * TripModeToolbarBinding, so its children are reached through the content field rather than
 * directly.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrevo.fenrevo.R;

public final class FloatingControlsBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  /**
   * Binding of the included toolbar layout, built in bind from the view found under the content
   * id.
   */
  @NonNull
  public final TripModeToolbarBinding content;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final FloatingActionButton mapFab;

  @NonNull
  public final FloatingActionButton mapFab2;

  @NonNull
  public final LinearLayout routeLayout;

  @NonNull
  public final View separatorView;

  /**
   * This is the same object as rootView: bind casts the root itself to FrameLayout and passes it
   * for both fields.
   */
  @NonNull
  public final FrameLayout sheetMap;

  @NonNull
  public final FrameLayout sheetMapOverlay;

  @NonNull
  public final LinearLayout stopLayout;

  @NonNull
  public final ImageView stopView;

  @NonNull
  public final ProgressBar trackingView;

  @NonNull
  public final FloatingActionButton tripFab;

  @NonNull
  public final MaterialButton tripView;

  /**
   * Argument order matches the field order, except that rootView and sheetMap both receive the
   * root. A caller building this by hand must pass the same FrameLayout twice to keep that
   * identity.
   */
  public FloatingControlsBinding(@NonNull FrameLayout rootView,
      @NonNull TripModeToolbarBinding content, @NonNull FloatingActionButton fab,
      @NonNull ImageView logoImageView, @NonNull FloatingActionButton mapFab,
      @NonNull FloatingActionButton mapFab2, @NonNull LinearLayout routeLayout,
      @NonNull View separatorView, @NonNull FrameLayout sheetMap,
      @NonNull FrameLayout sheetMapOverlay, @NonNull LinearLayout stopLayout,
      @NonNull ImageView stopView, @NonNull ProgressBar trackingView,
      @NonNull FloatingActionButton tripFab, @NonNull MaterialButton tripView) {
    this.rootView = rootView;
    this.content = content;
    this.fab = fab;
    this.logoImageView = logoImageView;
    this.mapFab = mapFab;
    this.mapFab2 = mapFab2;
    this.routeLayout = routeLayout;
    this.separatorView = separatorView;
    this.sheetMap = sheetMap;
    this.sheetMapOverlay = sheetMapOverlay;
    this.stopLayout = stopLayout;
    this.stopView = stopView;
    this.trackingView = trackingView;
    this.tripFab = tripFab;
    this.tripView = tripView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching happens below through addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.floating_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingControlsBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in 'id' for the error below.
    int id;
    missingId: {
      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // Only the include's root view is checked here; resolving its children is left to
      // TripModeToolbarBinding.bind.
      TripModeToolbarBinding binding_content = TripModeToolbarBinding.bind(content);

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.mapFab;
      FloatingActionButton mapFab = ViewBindings.findChildViewById(rootView, id);
      if (mapFab == null) {
        break missingId;
      }

      id = R.id.mapFab2;
      FloatingActionButton mapFab2 = ViewBindings.findChildViewById(rootView, id);
      if (mapFab2 == null) {
        break missingId;
      }

      id = R.id.routeLayout;
      LinearLayout routeLayout = ViewBindings.findChildViewById(rootView, id);
      if (routeLayout == null) {
        break missingId;
      }

      id = R.id.separatorView;
      View separatorView = ViewBindings.findChildViewById(rootView, id);
      if (separatorView == null) {
        break missingId;
      }

      // There is no lookup for sheetMap because the root view itself fills that role. If the root
      // isn't a FrameLayout, this cast throws ClassCastException instead of the missing-view
      // error.
      FrameLayout sheetMap = (FrameLayout) rootView;

      id = R.id.sheetMapOverlay;
      FrameLayout sheetMapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sheetMapOverlay == null) {
        break missingId;
      }

      id = R.id.stopLayout;
      LinearLayout stopLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopLayout == null) {
        break missingId;
      }

      id = R.id.stopView;
      ImageView stopView = ViewBindings.findChildViewById(rootView, id);
      if (stopView == null) {
        break missingId;
      }

      id = R.id.trackingView;
      ProgressBar trackingView = ViewBindings.findChildViewById(rootView, id);
      if (trackingView == null) {
        break missingId;
      }

      id = R.id.tripFab;
      FloatingActionButton tripFab = ViewBindings.findChildViewById(rootView, id);
      if (tripFab == null) {
        break missingId;
      }

      id = R.id.tripView;
      MaterialButton tripView = ViewBindings.findChildViewById(rootView, id);
      if (tripView == null) {
        break missingId;
      }

      return new FloatingControlsBinding(sheetMap, binding_content, fab, logoImageView,
          mapFab, mapFab2, routeLayout, separatorView, sheetMap, sheetMapOverlay, stopLayout,
          stopView, trackingView, tripFab, tripView);
    }
    // Reached only through a break, with id holding the last id tried; getResourceName turns it
    // into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
