/*
 * Typed access to the activity_countries layout, whose root is a RelativeLayout and whose toolbar
 * comes from an include bound by CountriesToolbarBinding. bind resolves the views in a fixed order
 * and throws with the first missing id's resource name. The inflate overloads build the tree and
 * delegate to bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityCountriesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Its fields come from CountriesToolbarBinding.bind run on the view at toolbar_include.
   */
  @NonNull
  public final CountriesToolbarBinding toolbarInclude;

  @NonNull
  public final TextView bannerText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton actionButton;

  private ActivityCountriesBinding(@NonNull RelativeLayout rootView,
      @NonNull CountriesToolbarBinding toolbarInclude,
      @NonNull TextView bannerText,
      @NonNull RecyclerView recyclerView,
      @NonNull ProgressBar progressBar,
      @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.toolbarInclude = toolbarInclude;
    this.bannerText = bannerText;
    this.recyclerView = recyclerView;
    this.progressBar = progressBar;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCountriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCountriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind receives this layout's root, not parent.
    View root = inflater.inflate(R.layout.activity_countries, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCountriesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar_include;
      View toolbarInclude = ViewBindings.findChildViewById(rootView, id);
      if (toolbarInclude == null) {
        break missingId;
      }
      CountriesToolbarBinding binding_toolbarInclude = CountriesToolbarBinding.bind(toolbarInclude);

      // The layout declares this id in camelCase, unlike recycler_view or action_button, and the
      // field keeps the same name.
      id = R.id.bannerText;
      TextView bannerText = ViewBindings.findChildViewById(rootView, id);
      if (bannerText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Same camelCase id style as bannerText.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // action_button is also an id in action_toolbar; lookups resolve only within this root, so
      // the two do not clash.
      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // Reaching here means all five children were found; a root that is not a RelativeLayout
      // throws ClassCastException.
      return new ActivityCountriesBinding((RelativeLayout) rootView, binding_toolbarInclude, bannerText, recyclerView, progressBar, actionButton);
    }
    // For example, a missing progressBar leaves id at R.id.progressBar and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
