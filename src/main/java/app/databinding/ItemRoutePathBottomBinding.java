/*
 * Holds typed references to the four required child views of the item_route_path_bottom layout
 * under its RelativeLayout root. Both inflate overloads end in bind, which looks the children up
 * in a fixed order and either builds the binding or throws naming the first absent view, so a
 * returned binding never has a null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class ItemRoutePathBottomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout relativelayoutRoute;

  @NonNull
  public final View routePic;

  @NonNull
  public final TextView routeName;

  @NonNull
  public final TextView routeDirections;

  private ItemRoutePathBottomBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout relativelayoutRoute,
      @NonNull View routePic,
      @NonNull TextView routeName,
      @NonNull TextView routeDirections) {
    this.rootView = rootView;
    this.relativelayoutRoute = relativelayoutRoute;
    this.routePic = routePic;
    this.routeName = routeName;
    this.routeDirections = routeDirections;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoutePathBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoutePathBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the code below, so the inflater only uses parent for layout parameters.
    // When attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.item_route_path_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoutePathBottomBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the missing view's ID. If
    // route_pic is absent, routeName and routeDirections are never searched and the message names
    // route_pic.
    missingId: {
      id = R.id.relativelayout_route;
      RelativeLayout relativelayoutRoute = ViewBindings.findChildViewById(rootView, id);
      if (relativelayoutRoute == null) {
        break missingId;
      }

      id = R.id.route_pic;
      View routePic = ViewBindings.findChildViewById(rootView, id);
      if (routePic == null) {
        break missingId;
      }

      id = R.id.route_name;
      TextView routeName = ViewBindings.findChildViewById(rootView, id);
      if (routeName == null) {
        break missingId;
      }

      id = R.id.route_directions;
      TextView routeDirections = ViewBindings.findChildViewById(rootView, id);
      if (routeDirections == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout, or this cast throws ClassCastException.
      return new ItemRoutePathBottomBinding((RelativeLayout) rootView, relativelayoutRoute, routePic, routeName, routeDirections);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
