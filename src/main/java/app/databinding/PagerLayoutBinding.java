/*
 * Collects the pager_layout views behind a LinearLayout root: a header with a title and two icons,
 * a ConstraintLayout, a progress bar, footer and bottom containers, and a DynamicHeightViewPager.
 * Callers either use inflate, which inflates and then delegates to bind, or call bind on an
 * existing root. bind checks the nine ids in constructor order and throws on the first absent one,
 * so a partial binding is never returned.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.DynamicHeightViewPager;

public final class PagerLayoutBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final FrameLayout footerLayout;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ProgressBar pagerProgress;

  @NonNull
  public final DynamicHeightViewPager pagerView;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView title;

  /**
   * The parameters follow bind's lookup order, which differs from the field declarations: title
   * comes first and pagerView last. A caller building this directly must match this order, not the
   * field list.
   */
  public PagerLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView title,
      @NonNull ImageView leftIcon, @NonNull ImageView rightIcon,
      @NonNull LinearLayout headerLayout, @NonNull ConstraintLayout layout,
      @NonNull ProgressBar pagerProgress, @NonNull FrameLayout footerLayout,
      @NonNull LinearLayout bottomLayout, @NonNull DynamicHeightViewPager pagerView) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.footerLayout = footerLayout;
    this.headerLayout = headerLayout;
    this.layout = layout;
    this.leftIcon = leftIcon;
    this.pagerProgress = pagerProgress;
    this.pagerView = pagerView;
    this.rightIcon = rightIcon;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets parent-appropriate layout params from its XML.
    // Adding it to the parent happens below and requires parent to be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.pager_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagerLayoutBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in 'id' for the error below.
    int id;
    // Lookups run in a fixed order, so when several ids are absent only the first is reported. For
    // example, if rightIcon and pagerView were both missing, the exception names rightIcon.
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.leftIcon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = R.id.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.layout;
      ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.pagerProgress;
      ProgressBar pagerProgress = ViewBindings.findChildViewById(rootView, id);
      if (pagerProgress == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      FrameLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.pagerView;
      // The generic lookup returns the view as the custom pager type. If the view under this id
      // has another class, the assignment fails with ClassCastException rather than the
      // missing-view error.
      DynamicHeightViewPager pagerView = ViewBindings.findChildViewById(rootView, id);
      if (pagerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind must be given the layout's own top view.
      return new PagerLayoutBinding((LinearLayout) rootView, title, leftIcon, rightIcon,
          headerLayout, layout, pagerProgress, footerLayout, bottomLayout, pagerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
