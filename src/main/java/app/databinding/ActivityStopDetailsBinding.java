/*
 * Gives typed access to the views of the activity_stop_details layout: a LinearLayout root with
 * eight required children. An instance comes either from inflate, which builds the layout and
 * passes its root to bind, or from bind on a root the caller already has. bind looks up each child
 * by id in a fixed order and throws on the first one that is absent, so a returned instance never
 * holds a null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class ActivityStopDetailsBinding implements ViewBinding {
  /**
   * Private, and reached only through getRoot, which narrows the interface's View return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stopName;

  @NonNull
  public final FragmentContainerView stopArrivalsContainer;

  @NonNull
  public final LinearLayout cityDependentView;

  @NonNull
  public final LinearLayout loadingReports;

  @NonNull
  public final RecyclerView reportsRecyclerView;

  @NonNull
  public final Button stopOptionsButton;

  @NonNull
  public final ViewPager stopPicturesPager;

  @NonNull
  public final Button newReportButton;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityStopDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stopName,
      @NonNull FragmentContainerView stopArrivalsContainer,
      @NonNull LinearLayout cityDependentView,
      @NonNull LinearLayout loadingReports,
      @NonNull RecyclerView reportsRecyclerView, @NonNull Button stopOptionsButton,
      @NonNull ViewPager stopPicturesPager, @NonNull Button newReportButton) {
    this.rootView = rootView;
    this.stopName = stopName;
    this.stopArrivalsContainer = stopArrivalsContainer;
    this.cityDependentView = cityDependentView;
    this.loadingReports = loadingReports;
    this.reportsRecyclerView = reportsRecyclerView;
    this.stopOptionsButton = stopOptionsButton;
    this.stopPicturesPager = stopPicturesPager;
    this.newReportButton = newReportButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStopDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from one and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStopDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because inflate then returns the layout's own
    // root rather than the parent, and bind needs that root. A parent that is given still supplies
    // the root's layout params.
    View root = inflater.inflate(R.layout.activity_stop_details, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStopDetailsBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so a break leaves it holding the first id not found. For
    // example, with stop_name present and stop_arrivals_container absent, it ends as
    // R.id.stop_arrivals_container.
    int id;
    missingId: {
      id = R.id.stop_name;
      // The search covers the views below rootView, not rootView itself.
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.stop_arrivals_container;
      FragmentContainerView stopArrivalsContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopArrivalsContainer == null) {
        break missingId;
      }

      id = R.id.city_dependent_view;
      LinearLayout cityDependentView = ViewBindings.findChildViewById(rootView, id);
      if (cityDependentView == null) {
        break missingId;
      }

      id = R.id.loadingReports;
      LinearLayout loadingReports = ViewBindings.findChildViewById(rootView, id);
      if (loadingReports == null) {
        break missingId;
      }

      id = R.id.reportsRecyclerView;
      RecyclerView reportsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (reportsRecyclerView == null) {
        break missingId;
      }

      id = R.id.stop_options_button;
      Button stopOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (stopOptionsButton == null) {
        break missingId;
      }

      id = R.id.stop_pictures_pager;
      ViewPager stopPicturesPager = ViewBindings.findChildViewById(rootView, id);
      if (stopPicturesPager == null) {
        break missingId;
      }

      id = R.id.new_report_button;
      Button newReportButton = ViewBindings.findChildViewById(rootView, id);
      if (newReportButton == null) {
        break missingId;
      }

      // The root must really be a LinearLayout; any other root type fails here with
      // ClassCastException, even when all eight children were found.
      return new ActivityStopDetailsBinding((LinearLayout) rootView, stopName, stopArrivalsContainer, cityDependentView, loadingReports, reportsRecyclerView,
          stopOptionsButton, stopPicturesPager, newReportButton);
    }
    // Reached only by a break. The id becomes its full resource name, so the exception names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
