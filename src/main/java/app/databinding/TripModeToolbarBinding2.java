/*
 * Holds typed references to the views of a toolbar layout whose root is an androidx Toolbar.
 * Instances come from bind on an already inflated view, or from the constructor. bind resolves
 * seven children in a fixed order: three image views, a spark button, a linear container, a title
 * text and a custom background view. It throws a NullPointerException naming the first id absent.
 * The root is stored twice, as rootView and as NavToolbar.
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

public final class TripModeToolbarBinding2 implements ViewBinding {
  @NonNull
  public final Toolbar rootView;

  /**
   * Same Toolbar instance as rootView. bind fills it from the root rather than by id lookup.
   */
  @NonNull
  public final Toolbar NavToolbar;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView menuIcon;

  /**
   * Button type from the SparkButton library. The element at menu_notify must be this class, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SparkButton menuNotify;

  @NonNull
  public final ImageView endTripIcon;

  @NonNull
  public final LinearLayout toolbarContainer;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TripModeOnBackgroundView tripModeOnBackground;

  public TripModeToolbarBinding2(@NonNull Toolbar rootView, @NonNull Toolbar NavToolbar,
      @NonNull ImageView backButton, @NonNull ImageView menuIcon, @NonNull SparkButton menuNotify,
      @NonNull ImageView endTripIcon, @NonNull LinearLayout toolbarContainer,
      @NonNull TextView toolbarTitle, @NonNull TripModeOnBackgroundView tripModeOnBackground) {
    this.rootView = rootView;
    this.NavToolbar = NavToolbar;
    this.backButton = backButton;
    this.menuIcon = menuIcon;
    this.menuNotify = menuNotify;
    this.endTripIcon = endTripIcon;
    this.toolbarContainer = toolbarContainer;
    this.toolbarTitle = toolbarTitle;
    this.tripModeOnBackground = tripModeOnBackground;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static TripModeToolbarBinding2 bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id and then breaks out of this block on null. The code after the block
    // reads id, so it names the first view not found, for example menu_notify when both icons
    // before it resolved.
    missingId: {
      // The cast runs before any lookup, so a root that is not a Toolbar throws ClassCastException
      // before any missing-id check.
      Toolbar NavToolbar = (Toolbar) rootView;
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }
      id = R.id.menu_icon;
      ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }
      id = R.id.menu_notify;
      SparkButton menuNotify = ViewBindings.findChildViewById(rootView, id);
      if (menuNotify == null) {
        break missingId;
      }
      id = R.id.end_trip_icon;
      ImageView endTripIcon = ViewBindings.findChildViewById(rootView, id);
      if (endTripIcon == null) {
        break missingId;
      }
      id = R.id.toolbar_container;
      LinearLayout toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }
      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }
      id = R.id.trip_mode_on_background;
      // Custom view narrowed at this assignment, so a mismatched element class throws here rather
      // than taking the missing-id path.
      TripModeOnBackgroundView tripModeOnBackground = ViewBindings.findChildViewById(rootView, id);
      if (tripModeOnBackground == null) {
        break missingId;
      }

      // The root is cast again for rootView, so rootView and NavToolbar refer to one object.
      return new TripModeToolbarBinding2((Toolbar) rootView, NavToolbar, backButton, menuIcon,
          menuNotify, endTripIcon, toolbarContainer, toolbarTitle, tripModeOnBackground);
    }
    // getResourceName converts the failing numeric id into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
