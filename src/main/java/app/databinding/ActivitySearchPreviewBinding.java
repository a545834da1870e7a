/*
 * Holds typed references to the views of the activity_search_preview layout for code that reads
 * the location fields and the search controls. An inflate overload inflates the layout and passes
 * the root to bind, or bind is called on a root inflated elsewhere. bind treats the root itself as
 * rootLayout, then finds each remaining view beneath it in field order and wraps the toolbar
 * include in a PreviewToolbarBinding. The first absent view ends the search with an exception
 * naming its id, so a returned binding always has every field set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySearchPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView. bind gets it by casting the root itself rather than by
   * looking up a child, so this field and getRoot return the same view.
   */
  @NonNull
  public final LinearLayout rootLayout;

  /**
   * The binding of the included toolbar, built from the view found under R.id.toolbar. The same id
   * is bound as an ActionToolbarBinding in another layout, so each layout fixes its own toolbar
   * type.
   */
  @NonNull
  public final PreviewToolbarBinding toolbar;

  @NonNull
  public final TextInputLayout startLocationInputLayout;

  @NonNull
  public final TextInputEditText startLocationEditText;

  @NonNull
  public final ImageView originLocationButton;

  /**
   * A plain EditText. Unlike the start field, it has no TextInputLayout exposed through this
   * binding.
   */
  @NonNull
  public final EditText endLocationEditText;

  @NonNull
  public final ImageView swapButton;

  @NonNull
  public final Spinner routeOptionsSpinner;

  @NonNull
  public final TextView arriveAtText;

  @NonNull
  public final ImageView filtersButton;

  @NonNull
  public final TextView filtersHint;

  @NonNull
  public final MaterialButton searchButton;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * Typed only as View, so any view class at overlay_view is accepted, and callers get no
   * type-specific methods from it.
   */
  @NonNull
  public final View overlayView;

  private ActivitySearchPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rootLayout,
      @NonNull PreviewToolbarBinding toolbar,
      @NonNull TextInputLayout startLocationInputLayout,
      @NonNull TextInputEditText startLocationEditText,
      @NonNull ImageView originLocationButton,
      @NonNull EditText endLocationEditText,
      @NonNull ImageView swapButton,
      @NonNull Spinner routeOptionsSpinner,
      @NonNull TextView arriveAtText,
      @NonNull ImageView filtersButton,
      @NonNull TextView filtersHint,
      @NonNull MaterialButton searchButton,
      @NonNull ProgressBar loadingProgress, @NonNull View overlayView) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.toolbar = toolbar;
    this.startLocationInputLayout = startLocationInputLayout;
    this.startLocationEditText = startLocationEditText;
    this.originLocationButton = originLocationButton;
    this.endLocationEditText = endLocationEditText;
    this.swapButton = swapButton;
    this.routeOptionsSpinner = routeOptionsSpinner;
    this.arriveAtText = arriveAtText;
    this.filtersButton = filtersButton;
    this.filtersHint = filtersHint;
    this.searchButton = searchButton;
    this.loadingProgress = loadingProgress;
    this.overlayView = overlayView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching is done by addView below when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_search_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before the first lookup, so a root that is not a LinearLayout fails with
      // a ClassCastException before any missing view can be reported.
      LinearLayout rootLayout = (LinearLayout) rootView;

      // id is set before each lookup, so after a break it names the failed view. If
      // start_location_input_layout and start_location_edit_text are both absent, only the input
      // layout is reported, because it is checked first.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The include is wrapped as soon as it is found, before any of the later lookups run.
      PreviewToolbarBinding binding_toolbar = PreviewToolbarBinding.bind(toolbar);

      id = R.id.start_location_input_layout;
      TextInputLayout startLocationInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (startLocationInputLayout == null) {
        break missingId;
      }

      id = R.id.start_location_edit_text;
      TextInputEditText startLocationEditText = ViewBindings.findChildViewById(rootView, id);
      if (startLocationEditText == null) {
        break missingId;
      }

      id = R.id.origin_location_button;
      ImageView originLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (originLocationButton == null) {
        break missingId;
      }

      id = R.id.end_location_edit_text;
      EditText endLocationEditText = ViewBindings.findChildViewById(rootView, id);
      if (endLocationEditText == null) {
        break missingId;
      }

      id = R.id.swap_button;
      ImageView swapButton = ViewBindings.findChildViewById(rootView, id);
      if (swapButton == null) {
        break missingId;
      }

      id = R.id.route_options_spinner;
      Spinner routeOptionsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (routeOptionsSpinner == null) {
        break missingId;
      }

      id = R.id.arrive_at_text;
      TextView arriveAtText = ViewBindings.findChildViewById(rootView, id);
      if (arriveAtText == null) {
        break missingId;
      }

      id = R.id.filters_button;
      ImageView filtersButton = ViewBindings.findChildViewById(rootView, id);
      if (filtersButton == null) {
        break missingId;
      }

      id = R.id.filters_hint;
      TextView filtersHint = ViewBindings.findChildViewById(rootView, id);
      if (filtersHint == null) {
        break missingId;
      }

      id = R.id.search_button;
      MaterialButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.overlay_view;
      // Because the target type is View, this check fails only when the id is absent, never
      // because of the view's class.
      View overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      // rootView is passed twice: once as the private root and once more through the rootLayout
      // local, which is the same object.
      return new ActivitySearchPreviewBinding((LinearLayout) rootView, rootLayout, binding_toolbar, startLocationInputLayout, startLocationEditText, originLocationButton, endLocationEditText, swapButton, routeOptionsSpinner, arriveAtText, filtersButton, filtersHint, searchButton, loadingProgress, overlayView);
    }
    // Reached only after a break. getResourceName converts the id to its package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
