/*
 * Holds typed references to the title, summary, progress bar, step list and start button of the
 * activity_search_result_details layout. An inflate overload inflates the layout and passes the
 * root to bind, or bind is called on a root that already exists. bind finds each view beneath the
 * root in field order and throws on the first one that is absent, so a returned binding always has
 * all fields set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivitySearchResultDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tripTitle;

  @NonNull
  public final TextView summaryView;

  /**
   * Typed as ContentLoadingProgressBar, so callers can use its show and hide methods, which
   * briefly delay showing and hiding the bar.
   */
  @NonNull
  public final ContentLoadingProgressBar progressDialog;

  /**
   * Only located here. The caller must set an adapter and a layout manager before any steps can
   * appear.
   */
  @NonNull
  public final RecyclerView tripStepRecycler;

  @NonNull
  public final MaterialButton startTripButton;

  private ActivitySearchResultDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tripTitle,
      @NonNull TextView summaryView,
      @NonNull ContentLoadingProgressBar progressDialog,
      @NonNull RecyclerView tripStepRecycler,
      @NonNull MaterialButton startTripButton) {
    this.rootView = rootView;
    this.tripTitle = tripTitle;
    this.summaryView = summaryView;
    this.progressDialog = progressDialog;
    this.tripStepRecycler = tripStepRecycler;
    this.startTripButton = startTripButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchResultDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchResultDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens through addView below when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_search_result_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchResultDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup so that after a break it names the failed view. With
      // summary_view and start_trip_button both absent, only summary_view is reported.
      id = R.id.trip_title;
      TextView tripTitle = ViewBindings.findChildViewById(rootView, id);
      if (tripTitle == null) {
        break missingId;
      }

      id = R.id.summary_view;
      TextView summaryView = ViewBindings.findChildViewById(rootView, id);
      if (summaryView == null) {
        break missingId;
      }

      id = R.id.progress_dialog;
      ContentLoadingProgressBar progressDialog = ViewBindings.findChildViewById(rootView, id);
      if (progressDialog == null) {
        break missingId;
      }

      id = R.id.trip_step_recycler;
      RecyclerView tripStepRecycler = ViewBindings.findChildViewById(rootView, id);
      if (tripStepRecycler == null) {
        break missingId;
      }

      id = R.id.start_trip_button;
      MaterialButton startTripButton = ViewBindings.findChildViewById(rootView, id);
      if (startTripButton == null) {
        break missingId;
      }

      // The root is cast here, after all lookups, so a root that is not a LinearLayout fails with
      // a ClassCastException.
      return new ActivitySearchResultDetailsBinding((LinearLayout) rootView, tripTitle, summaryView, progressDialog, tripStepRecycler, startTripButton);
    }
    // Reached only after a break. getResourceName gives the full resource name of the missing id
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
