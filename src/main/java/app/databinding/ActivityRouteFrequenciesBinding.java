/*
 * Holds typed references to the views of the activity_route_frequencies layout, so callers reach
 * them without repeated lookups. Callers get an instance from an inflate overload, which inflates
 * the layout and passes the root to bind, or they call bind directly on a root that is already
 * inflated. bind looks up each required view beneath the root in a fixed order and wraps the
 * toolbar_layout include in its own binding. It throws if any of those views is absent, so a
 * returned object always has every field set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import com.fenrevo.fenrevo.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityRouteFrequenciesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final LinearToolbarBinding toolbarLayout;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ViewPager viewPager;

  private ActivityRouteFrequenciesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout headerView,
      @NonNull LinearToolbarBinding toolbarLayout,
      @NonNull TabLayout tabLayout,
      @NonNull ProgressBar loadingView,
      @NonNull TextView emptyView,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.headerView = headerView;
    this.toolbarLayout = toolbarLayout;
    this.tabLayout = tabLayout;
    this.loadingView = loadingView;
    this.emptyView = emptyView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRouteFrequenciesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a parent and stays detached until
    // the caller places it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRouteFrequenciesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // always deferred to addView below, and happens only when attachToParent is true, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_route_frequencies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRouteFrequenciesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so when a lookup fails and breaks out of the block, id still
      // names the missing view. With both tab_layout and view_pager absent, only tab_layout is
      // reported, because it is checked first.
      id = R.id.header_view;
      LinearLayout headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      LinearToolbarBinding binding_toolbarLayout = LinearToolbarBinding.bind(toolbarLayout);

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has passed, so a root that is not a
      // LinearLayout fails with a ClassCastException rather than a missing-view error.
      return new ActivityRouteFrequenciesBinding((LinearLayout) rootView, headerView, binding_toolbarLayout, tabLayout, loadingView, emptyView, viewPager);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
