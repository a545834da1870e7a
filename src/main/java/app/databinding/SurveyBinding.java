/*
 * Binds the survey layout to eleven children under a LinearLayout root. They are a close image,
 * start and end address texts, a first-route icon container with its icon and name, a second-route
 * row with its own icon container, icon and name, and a rate button. The inflate overloads build
 * the tree and pass it to bind, which looks each child up by ID in field order. Every child is
 * required, including the second route row and its parts, so a layout lacking any of them makes
 * bind throw rather than return a partial binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class SurveyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView startLocationAddress;

  @NonNull
  public final TextView endLocationAddress;

  @NonNull
  public final FrameLayout firstRouteIconContainer;

  @NonNull
  public final ImageView firstRouteIcon;

  @NonNull
  public final TextView firstRouteName;

  /**
   * Only the second route has a row view bound; the first route's parts are reached one by one.
   */
  @NonNull
  public final LinearLayout secondRouteRow;

  @NonNull
  public final FrameLayout secondRouteIconContainer;

  @NonNull
  public final ImageView secondRouteIcon;

  @NonNull
  public final TextView secondRouteName;

  /**
   * A Material Components MaterialButton, while closeButton is a plain ImageView.
   */
  @NonNull
  public final MaterialButton rateButton;

  private SurveyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeButton,
      @NonNull TextView startLocationAddress,
      @NonNull TextView endLocationAddress,
      @NonNull FrameLayout firstRouteIconContainer,
      @NonNull ImageView firstRouteIcon,
      @NonNull TextView firstRouteName,
      @NonNull LinearLayout secondRouteRow,
      @NonNull FrameLayout secondRouteIconContainer,
      @NonNull ImageView secondRouteIcon,
      @NonNull TextView secondRouteName,
      @NonNull MaterialButton rateButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.startLocationAddress = startLocationAddress;
    this.endLocationAddress = endLocationAddress;
    this.firstRouteIconContainer = firstRouteIconContainer;
    this.firstRouteIcon = firstRouteIcon;
    this.firstRouteName = firstRouteName;
    this.secondRouteRow = secondRouteRow;
    this.secondRouteIconContainer = secondRouteIconContainer;
    this.secondRouteIcon = secondRouteIcon;
    this.secondRouteName = secondRouteName;
    this.rateButton = rateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SurveyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SurveyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes layout parameters only; attaching is done below when requested, and in
    // that case parent must not be null.
    View root = inflater.inflate(R.layout.survey, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SurveyBinding bind(@NonNull View rootView) {
    // Holds the current ID, so after a break it names the first missing child in field order. For
    // example, if second_route_row is missing, the six lookups before it succeed, id becomes
    // R.id.second_route_row, and the later lookups never run.
    int id;
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.start_location_address;
      TextView startLocationAddress = ViewBindings.findChildViewById(rootView, id);
      if (startLocationAddress == null) {
        break missingId;
      }

      id = R.id.end_location_address;
      TextView endLocationAddress = ViewBindings.findChildViewById(rootView, id);
      if (endLocationAddress == null) {
        break missingId;
      }

      id = R.id.first_route_icon_container;
      FrameLayout firstRouteIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstRouteIconContainer == null) {
        break missingId;
      }

      id = R.id.first_route_icon;
      ImageView firstRouteIcon = ViewBindings.findChildViewById(rootView, id);
      if (firstRouteIcon == null) {
        break missingId;
      }

      id = R.id.first_route_name;
      TextView firstRouteName = ViewBindings.findChildViewById(rootView, id);
      if (firstRouteName == null) {
        break missingId;
      }

      id = R.id.second_route_row;
      LinearLayout secondRouteRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRouteRow == null) {
        break missingId;
      }

      id = R.id.second_route_icon_container;
      FrameLayout secondRouteIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondRouteIconContainer == null) {
        break missingId;
      }

      id = R.id.second_route_icon;
      ImageView secondRouteIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondRouteIcon == null) {
        break missingId;
      }

      id = R.id.second_route_name;
      TextView secondRouteName = ViewBindings.findChildViewById(rootView, id);
      if (secondRouteName == null) {
        break missingId;
      }

      id = R.id.rate_button;
      MaterialButton rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }

      // Reached only after all eleven children were found; the root is cast to LinearLayout, which
      // throws ClassCastException for another root type.
      return new SurveyBinding((LinearLayout) rootView, closeButton, startLocationAddress, endLocationAddress, firstRouteIconContainer, firstRouteIcon, firstRouteName, secondRouteRow, secondRouteIconContainer, secondRouteIcon, secondRouteName, rateButton);
    }
    // Reached only through a break; resolves the missing ID to its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
