/*
 * Binds the route_details layout: a LinearLayout root holding an included header, a TabLayout and
 * a ViewPager. The header view is found by id and passed to RouteDetailsHeaderBinding.bind, so it
 * is exposed as a nested binding rather than a plain view. Construction goes through inflate,
 * which ends in bind, or through bind directly.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import com.fenrevo.fenrevo.R;
import com.google.android.material.tabs.TabLayout;

public final class RouteDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Nested binding for the included header. Its views are reached through it, for example
   * header.titleText.
   */
  @NonNull
  public final RouteDetailsHeaderBinding header;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager viewPager;

  private RouteDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull RouteDetailsHeaderBinding header,
      @NonNull TabLayout tabLayout,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.header = header;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RouteDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters. Attaching is done by hand below and needs a non-null
    // parent when requested.
    View root = inflater.inflate(R.layout.route_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RouteDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header's own children are checked here, before tab_layout and view_pager. A missing
      // header child throws from RouteDetailsHeaderBinding.bind with that child's id, even if
      // tab_layout is also missing.
      RouteDetailsHeaderBinding binding_header = RouteDetailsHeaderBinding.bind(header);

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new RouteDetailsBinding((LinearLayout) rootView, binding_header, tabLayout, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
