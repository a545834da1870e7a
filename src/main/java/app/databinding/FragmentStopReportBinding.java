/*
 * Binds fragment_stop_report, whose RelativeLayout root holds a RecyclerView, a LinearLayout, a
 * TextView, a ProgressBar and an ExtendedFloatingActionButton. inflate loads the layout and calls
 * bind. bind finds the five children in order and either returns a binding with all of them or
 * throws naming the first one not found. The binding changes no view state; the visibility and
 * content of every child are left to the code that holds it.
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

public final class FragmentStopReportBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView rvReports;

  /**
   * layoutNoReports and tvNoReports are looked up separately by ID. bind does not check whether
   * the TextView lies inside that LinearLayout.
   */
  @NonNull
  public final LinearLayout layoutNoReports;

  @NonNull
  public final TextView tvNoReports;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final ExtendedFloatingActionButton fabReport;

  private FragmentStopReportBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView rvReports,
      @NonNull LinearLayout layoutNoReports,
      @NonNull TextView tvNoReports,
      @NonNull ProgressBar progressLoading,
      @NonNull ExtendedFloatingActionButton fabReport) {
    this.rootView = rootView;
    this.rvReports = rvReports;
    this.layoutNoReports = layoutNoReports;
    this.tvNoReports = tvNoReports;
    this.progressLoading = progressLoading;
    this.fabReport = fabReport;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStopReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStopReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters. Attaching is done manually next and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_stop_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStopReportBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order rv_reports, layout_no_reports, tv_no_reports, progress_loading,
    // fab_report. For example, if only fab_report is missing, id holds R.id.fab_report when the
    // block is left, and the exception names it.
    missingId: {
      id = R.id.rv_reports;
      RecyclerView rvReports = ViewBindings.findChildViewById(rootView, id);
      if (rvReports == null) {
        break missingId;
      }

      id = R.id.layout_no_reports;
      LinearLayout layoutNoReports = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoReports == null) {
        break missingId;
      }

      id = R.id.tv_no_reports;
      TextView tvNoReports = ViewBindings.findChildViewById(rootView, id);
      if (tvNoReports == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.fab_report;
      ExtendedFloatingActionButton fabReport = ViewBindings.findChildViewById(rootView, id);
      if (fabReport == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root, the same type that getRoot returns.
      return new FragmentStopReportBinding((RelativeLayout) rootView, rvReports, layoutNoReports, tvNoReports, progressLoading, fabReport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
