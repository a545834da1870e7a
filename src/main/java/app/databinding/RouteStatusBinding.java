/*
 * Binds the route_status layout: a RelativeLayout root with a reports RecyclerView, a no-routes
 * LinearLayout with its text, a ProgressBar and an extended floating action button. All five are
 * required, so they always exist together in the tree; this class sets no visibility, leaving that
 * to callers. inflate builds the tree detached, attaches it when asked, then calls bind. bind
 * fills every field or throws a NullPointerException naming the first missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class RouteStatusBinding implements ViewBinding {
  /**
   * Private, returned by getRoot typed as RelativeLayout, which is also the type bind casts the
   * root to.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewReports;

  /**
   * layoutNoRoutes and textNoRoutes are bound separately, so the text can be changed directly
   * without searching the container.
   */
  @NonNull
  public final LinearLayout layoutNoRoutes;

  @NonNull
  public final TextView textNoRoutes;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final ExtendedFloatingActionButton buttonReport;

  private RouteStatusBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView recyclerViewReports,
      @NonNull LinearLayout layoutNoRoutes,
      @NonNull TextView textNoRoutes,
      @NonNull ProgressBar loadingView,
      @NonNull ExtendedFloatingActionButton buttonReport) {
    this.rootView = rootView;
    this.recyclerViewReports = recyclerViewReports;
    this.layoutNoRoutes = layoutNoRoutes;
    this.textNoRoutes = textNoRoutes;
    this.loadingView = loadingView;
    this.buttonReport = buttonReport;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RouteStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. parent supplies only layout parameters, and
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.route_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RouteStatusBinding bind(@NonNull View rootView) {
    int id;
    // Checked in field order. With both loading_view and button_report missing, the exception
    // names loading_view, since the search stops there.
    missingId: {
      id = R.id.recycler_view_reports;
      RecyclerView recyclerViewReports = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewReports == null) {
        break missingId;
      }

      id = R.id.layout_no_routes;
      LinearLayout layoutNoRoutes = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoRoutes == null) {
        break missingId;
      }

      id = R.id.text_no_routes;
      TextView textNoRoutes = ViewBindings.findChildViewById(rootView, id);
      if (textNoRoutes == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.button_report;
      ExtendedFloatingActionButton buttonReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonReport == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root. Any other root type throws a ClassCastException
      // once all five lookups succeed.
      return new RouteStatusBinding((RelativeLayout) rootView, recyclerViewReports, layoutNoRoutes, textNoRoutes, loadingView, buttonReport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
