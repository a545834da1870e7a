/*
 * Gives typed access to the views of the user_profile_statistics layout, whose root is a
 * LinearLayout. Both inflate overloads create the view tree and hand its root to bind. bind looks
 * up each required child by id, wraps the included toolbar in its own ImageToolbarBinding, and
 * only then builds the instance. If any child is missing, no binding is returned and an exception
 * names the missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class UserProfileStatisticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding built from the included view found under toolbar_layout, not a View itself.
   */
  @NonNull
  public final ImageToolbarBinding toolbarLayout;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final FrameLayout helpButtonContainer;

  @NonNull
  public final TextView savedTimeText;

  @NonNull
  public final TextView savedMoneyText;

  @NonNull
  public final TextView savedCo2Text;

  @NonNull
  public final TextView savedTreesText;

  @NonNull
  public final TextView totalDistanceText;

  @NonNull
  public final TextView transitDistanceText;

  @NonNull
  public final TextView walkDistanceText;

  @NonNull
  public final RecyclerView routesList;

  @NonNull
  public final MaterialButton shareButton;

  /**
   * Private, so every instance comes from bind, after each view passed to it has been found
   * non-null.
   */
  private UserProfileStatisticsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageToolbarBinding toolbarLayout,
      @NonNull ProgressBar loadingView,
      @NonNull FrameLayout helpButtonContainer,
      @NonNull TextView savedTimeText,
      @NonNull TextView savedMoneyText,
      @NonNull TextView savedCo2Text,
      @NonNull TextView savedTreesText,
      @NonNull TextView totalDistanceText,
      @NonNull TextView transitDistanceText,
      @NonNull TextView walkDistanceText,
      @NonNull RecyclerView routesList,
      @NonNull MaterialButton shareButton) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.loadingView = loadingView;
    this.helpButtonContainer = helpButtonContainer;
    this.savedTimeText = savedTimeText;
    this.savedMoneyText = savedMoneyText;
    this.savedCo2Text = savedCo2Text;
    this.savedTreesText = savedTreesText;
    this.totalDistanceText = totalDistanceText;
    this.transitDistanceText = transitDistanceText;
    this.walkDistanceText = walkDistanceText;
    this.routesList = routesList;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserProfileStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no parent to resolve the root's layout_ attributes
    // against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserProfileStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the view by hand, so that root stays the layout's own
    // top view. Attach true would make inflate return the parent instead. Passing attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.user_profile_statistics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserProfileStatisticsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // Labelled block: any failed lookup breaks out to the error path below, and only the return at
    // its end leaves the method normally.
    missingId: {
      id = R.id.toolbar_layout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // The toolbar view is wrapped in its own binding before the remaining lookups run.
      ImageToolbarBinding binding_toolbarLayout = ImageToolbarBinding.bind(toolbarLayout);

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.help_button_container;
      FrameLayout helpButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (helpButtonContainer == null) {
        break missingId;
      }

      id = R.id.saved_time_text;
      TextView savedTimeText = ViewBindings.findChildViewById(rootView, id);
      if (savedTimeText == null) {
        break missingId;
      }

      id = R.id.saved_money_text;
      TextView savedMoneyText = ViewBindings.findChildViewById(rootView, id);
      if (savedMoneyText == null) {
        break missingId;
      }

      id = R.id.saved_co2_text;
      TextView savedCo2Text = ViewBindings.findChildViewById(rootView, id);
      if (savedCo2Text == null) {
        break missingId;
      }

      id = R.id.saved_trees_text;
      TextView savedTreesText = ViewBindings.findChildViewById(rootView, id);
      if (savedTreesText == null) {
        break missingId;
      }

      id = R.id.total_distance_text;
      TextView totalDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (totalDistanceText == null) {
        break missingId;
      }

      id = R.id.transit_distance_text;
      TextView transitDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (transitDistanceText == null) {
        break missingId;
      }

      id = R.id.walk_distance_text;
      TextView walkDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (walkDistanceText == null) {
        break missingId;
      }

      id = R.id.routes_list;
      RecyclerView routesList = ViewBindings.findChildViewById(rootView, id);
      if (routesList == null) {
        break missingId;
      }

      id = R.id.share_button;
      MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // All lookups succeeded, in the order of the fields. rootView must be a LinearLayout or this
      // cast throws.
      return new UserProfileStatisticsBinding((LinearLayout) rootView, binding_toolbarLayout, loadingView, helpButtonContainer, savedTimeText, savedMoneyText, savedCo2Text, savedTreesText, totalDistanceText, transitDistanceText, walkDistanceText, routesList, shareButton);
    }
    // getResourceName gives the id's full name (package, type and entry, e.g. ending in
    // id/share_button), which is clearer in the message than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never get a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
