/*
 * Binds the routines_days_and_times_picker layout: a LinearLayout root with an included toolbar
 * bound through ActionToolbarBinding, location title and subtitle texts, a days-of-week
 * LinearLayout, exit and arrive TimePickers, and trips and save buttons. bind resolves the toolbar
 * first and wraps it in its nested binding. It then checks the remaining ids in order and throws a
 * NullPointerException naming the first that is missing. Every returned instance therefore has all
 * eight fields set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class RoutinesDaysAndTimesPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding, not a view. The toolbar id resolves to the included layout's root, which
   * ActionToolbarBinding.bind then searches for its own children.
   */
  @NonNull
  public final ActionToolbarBinding toolbar;

  @NonNull
  public final TextView locationTitle;

  @NonNull
  public final TextView locationSubtitle;

  /**
   * Only the container is bound; the day views inside it have no fields here, so callers reach
   * them through this layout's children.
   */
  @NonNull
  public final LinearLayout daysOfWeek;

  /**
   * The two TimePickers are separate required fields. Each is looked up by its own id, and bind
   * fails if either is missing.
   */
  @NonNull
  public final TimePicker exitTimePicker;

  @NonNull
  public final TimePicker arriveTimePicker;

  @NonNull
  public final MaterialButton tripsButton;

  @NonNull
  public final MaterialButton saveButton;

  private RoutinesDaysAndTimesPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ActionToolbarBinding toolbar,
      @NonNull TextView locationTitle,
      @NonNull TextView locationSubtitle,
      @NonNull LinearLayout daysOfWeek,
      @NonNull TimePicker exitTimePicker,
      @NonNull TimePicker arriveTimePicker,
      @NonNull MaterialButton tripsButton,
      @NonNull MaterialButton saveButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.locationTitle = locationTitle;
    this.locationSubtitle = locationSubtitle;
    this.daysOfWeek = daysOfWeek;
    this.exitTimePicker = exitTimePicker;
    this.arriveTimePicker = arriveTimePicker;
    this.tripsButton = tripsButton;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoutinesDaysAndTimesPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, giving a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoutinesDaysAndTimesPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters. The explicit addView attaches, so attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.routines_days_and_times_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoutinesDaysAndTimesPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // This runs before the text, picker and button lookups. A view missing inside the toolbar
      // include is reported by ActionToolbarBinding's exception before any later id here is
      // checked.
      ActionToolbarBinding binding_toolbar = ActionToolbarBinding.bind(toolbar);

      id = R.id.location_title;
      TextView locationTitle = ViewBindings.findChildViewById(rootView, id);
      if (locationTitle == null) {
        break missingId;
      }

      id = R.id.location_subtitle;
      TextView locationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (locationSubtitle == null) {
        break missingId;
      }

      id = R.id.days_of_week;
      LinearLayout daysOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (daysOfWeek == null) {
        break missingId;
      }

      id = R.id.exit_time_picker;
      TimePicker exitTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (exitTimePicker == null) {
        break missingId;
      }

      id = R.id.arrive_time_picker;
      TimePicker arriveTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (arriveTimePicker == null) {
        break missingId;
      }

      id = R.id.trips_button;
      MaterialButton tripsButton = ViewBindings.findChildViewById(rootView, id);
      if (tripsButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new RoutinesDaysAndTimesPickerBinding((LinearLayout) rootView, binding_toolbar, locationTitle, locationSubtitle, daysOfWeek, exitTimePicker, arriveTimePicker, tripsButton, saveButton);
    }
    // id still holds the id that failed. getResourceName turns it into the package:type/entry name
    // used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
