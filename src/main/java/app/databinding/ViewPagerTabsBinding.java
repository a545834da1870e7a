/*
 * Gives typed access to a LinearLayout holding a ViewPager, a ProgressBar, a TabLayout and an
 * include wrapped in its own binding. inflate builds R.layout.view_pager_tabs and passes it to
 * bind. bind looks up each required child in order. The included view is found before it is
 * wrapped, and a missing one stops the search with an error naming its ID. The result holds final
 * references for callers that wire the tabs, pager and progress display.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenrevo.fenrevo.R;

public final class ViewPagerTabsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Although named emptyLayout, this field holds a LinearToolbarBinding built from the view under
   * the emptyLayout ID.
   */
  @NonNull
  public final LinearToolbarBinding emptyLayout;

  public ViewPagerTabsBinding(@NonNull LinearLayout rootView, @NonNull ViewPager viewPager,
      @NonNull ProgressBar progressBar, @NonNull TabLayout tabLayout,
      @NonNull LinearToolbarBinding emptyLayout) {
    this.rootView = rootView;
    this.viewPager = viewPager;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.emptyLayout = emptyLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPagerTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout params are left unset until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPagerTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here; attaching happens through addView below, which throws
    // NullPointerException if parent is null and attachToParent is true.
    View root = inflater.inflate(R.layout.view_pager_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPagerTabsBinding bind(@NonNull View rootView) {
    int id;
    // Each search records its ID in id first, so a break reports the first missing ID in the order
    // viewPager, progressBar, tabLayout, emptyLayout.
    missingId: {
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.emptyLayout;
      View emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }
      // The include's root view is passed to LinearToolbarBinding.bind, and the returned binding
      // is stored instead of the raw view.
      LinearToolbarBinding binding_emptyLayout = LinearToolbarBinding.bind(emptyLayout);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ViewPagerTabsBinding((LinearLayout) rootView, viewPager, progressBar, tabLayout,
          binding_emptyLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
