/*
 * Holds typed references to every view of the activity_routines_setup layout, so screen code can
 * read and change them directly. An inflate overload inflates the layout and hands the root to
 * bind, or bind is called on a root inflated elsewhere. bind finds each view beneath the root, in
 * the same order the fields are declared, and wraps the toolbar include in an
 * ActionToolbarBinding. The first absent view stops the search and raises an exception naming it,
 * so no partly filled binding is ever returned. The binding stores views only: it sets no text,
 * listeners, adapters or visibility, and all of that is left to its caller.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityRoutinesSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding of the included toolbar, built from the view found under R.id.toolbar. The
   * toolbar's own children are reached through this object. The same id is bound as a
   * PreviewToolbarBinding in another layout, so the type here comes from this layout alone.
   */
  @NonNull
  public final ActionToolbarBinding toolbar;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final LinearLayout setupContainer;

  /**
   * Typed as ViewPager2. The view_pager id is bound as a ViewPager in another layout of this
   * document, so the class at this id in this layout must really be a ViewPager2, or the typed
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton nextButton;

  @NonNull
  public final LinearLayout summaryContainer;

  /**
   * The start point's icon background, icon, name and edit icon are four separate required views.
   * Each is reported by its own id when absent, and nothing here sets their images, text or click
   * handling.
   */
  @NonNull
  public final ImageView startPointIconBg;

  @NonNull
  public final ImageView startPointIcon;

  @NonNull
  public final TextView startPointName;

  @NonNull
  public final ImageView editStartPoint;

  @NonNull
  public final ImageView arrivalPointIconBg;

  @NonNull
  public final ImageView arrivalPointIcon;

  @NonNull
  public final TextView arrivalPointName;

  @NonNull
  public final ImageView editArrivalPoint;

  /**
   * This header, its arrow and its container are separate required views. Nothing here links them
   * together, so any behaviour that ties the three to one another must be set up by the caller.
   */
  @NonNull
  public final LinearLayout homeWorkHeader;

  @NonNull
  public final ImageView homeWorkArrow;

  @NonNull
  public final LinearLayout containerHomeWork;

  @NonNull
  public final LinearLayout routineScheduleHeader;

  @NonNull
  public final ImageView routineScheduleArrow;

  @NonNull
  public final LinearLayout routineSchedule;

  @NonNull
  public final TextView routineDays;

  @NonNull
  public final TextView routineTimes;

  @NonNull
  public final ImageView editDaysAndTimes;

  @NonNull
  public final LinearLayout departureTripsHeader;

  @NonNull
  public final ImageView departureTripsArrow;

  @NonNull
  public final LinearLayout departureTripsContainer;

  /**
   * The binding only locates this list. It sets no adapter and no layout manager, so the caller
   * must supply both before any items can appear.
   */
  @NonNull
  public final RecyclerView departureTripsList;

  @NonNull
  public final MaterialButton addDepartureTrips;

  @NonNull
  public final LinearLayout returnTripsHeader;

  @NonNull
  public final ImageView returnTripsArrow;

  @NonNull
  public final LinearLayout returnTripsContainer;

  /**
   * Like departureTripsList, this list is only located. Its adapter and layout manager are left to
   * the caller.
   */
  @NonNull
  public final RecyclerView returnTripsList;

  @NonNull
  public final MaterialButton addReturnTrips;

  /**
   * Only the view is stored. Its checked state is whatever the layout declares, and no listener is
   * attached by the binding.
   */
  @NonNull
  public final SwitchMaterial startTripModeSwitch;

  @NonNull
  public final LinearLayout backgroundTrackingContainer;

  @NonNull
  public final SwitchMaterial backgroundTrackingSwitch;

  @NonNull
  public final ImageView backgroundTrackingHelp;

  @NonNull
  public final MaterialButton startRoutineButton;

  /**
   * Private, so instances come only from bind, which passes every view already checked for null.
   * Many parameters share a type, such as the ImageView groups, so they must stay in the same
   * order as the arguments in bind's final new call: a swap would still compile but would wire
   * fields to the wrong views.
   */
  private ActivityRoutinesSetupBinding(@NonNull LinearLayout rootView,
      @NonNull ActionToolbarBinding toolbar,
      @NonNull ProgressBar loadingView,
      @NonNull LinearLayout setupContainer,
      @NonNull ViewPager2 viewPager,
      @NonNull MaterialButton cancelButton,
      @NonNull MaterialButton nextButton,
      @NonNull LinearLayout summaryContainer,
      @NonNull ImageView startPointIconBg,
      @NonNull ImageView startPointIcon,
      @NonNull TextView startPointName,
      @NonNull ImageView editStartPoint,
      @NonNull ImageView arrivalPointIconBg,
      @NonNull ImageView arrivalPointIcon,
      @NonNull TextView arrivalPointName,
      @NonNull ImageView editArrivalPoint,
      @NonNull LinearLayout homeWorkHeader,
      @NonNull ImageView homeWorkArrow,
      @NonNull LinearLayout containerHomeWork,
      @NonNull LinearLayout routineScheduleHeader,
      @NonNull ImageView routineScheduleArrow,
      @NonNull LinearLayout routineSchedule,
      @NonNull TextView routineDays,
      @NonNull TextView routineTimes,
      @NonNull ImageView editDaysAndTimes,
      @NonNull LinearLayout departureTripsHeader,
      @NonNull ImageView departureTripsArrow,
      @NonNull LinearLayout departureTripsContainer,
      @NonNull RecyclerView departureTripsList,
      @NonNull MaterialButton addDepartureTrips,
      @NonNull LinearLayout returnTripsHeader,
      @NonNull ImageView returnTripsArrow,
      @NonNull LinearLayout returnTripsContainer,
      @NonNull RecyclerView returnTripsList,
      @NonNull MaterialButton addReturnTrips,
      @NonNull SwitchMaterial startTripModeSwitch,
      @NonNull LinearLayout backgroundTrackingContainer,
      @NonNull SwitchMaterial backgroundTrackingSwitch,
      @NonNull ImageView backgroundTrackingHelp,
      @NonNull MaterialButton startRoutineButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.loadingView = loadingView;
    this.setupContainer = setupContainer;
    this.viewPager = viewPager;
    this.cancelButton = cancelButton;
    this.nextButton = nextButton;
    this.summaryContainer = summaryContainer;
    this.startPointIconBg = startPointIconBg;
    this.startPointIcon = startPointIcon;
    this.startPointName = startPointName;
    this.editStartPoint = editStartPoint;
    this.arrivalPointIconBg = arrivalPointIconBg;
    this.arrivalPointIcon = arrivalPointIcon;
    this.arrivalPointName = arrivalPointName;
    this.editArrivalPoint = editArrivalPoint;
    this.homeWorkHeader = homeWorkHeader;
    this.homeWorkArrow = homeWorkArrow;
    this.containerHomeWork = containerHomeWork;
    this.routineScheduleHeader = routineScheduleHeader;
    this.routineScheduleArrow = routineScheduleArrow;
    this.routineSchedule = routineSchedule;
    this.routineDays = routineDays;
    this.routineTimes = routineTimes;
    this.editDaysAndTimes = editDaysAndTimes;
    this.departureTripsHeader = departureTripsHeader;
    this.departureTripsArrow = departureTripsArrow;
    this.departureTripsContainer = departureTripsContainer;
    this.departureTripsList = departureTripsList;
    this.addDepartureTrips = addDepartureTrips;
    this.returnTripsHeader = returnTripsHeader;
    this.returnTripsArrow = returnTripsArrow;
    this.returnTripsContainer = returnTripsContainer;
    this.returnTripsList = returnTripsList;
    this.addReturnTrips = addReturnTrips;
    this.startTripModeSwitch = startTripModeSwitch;
    this.backgroundTrackingContainer = backgroundTrackingContainer;
    this.backgroundTrackingSwitch = backgroundTrackingSwitch;
    this.backgroundTrackingHelp = backgroundTrackingHelp;
    this.startRoutineButton = startRoutineButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view given to bind, typed as LinearLayout so callers can use it without casting.
    return rootView;
  }

  @NonNull
  public static ActivityRoutinesSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent layout params and stays detached until the
    // caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutinesSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params. Attaching is
    // always done by addView below, and only when attachToParent is true, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_routines_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root is already inside
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityRoutinesSetupBinding bind(@NonNull View rootView) {
    int id;
    // A labelled block: any failed lookup breaks out to the throw that follows it and skips the
    // constructor. Reaching the end of the block means every view was found.
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed. Lookups
      // follow field order, so only the first absent view is reported. With both cancel_button and
      // start_routine_button missing, the message names cancel_button.
      id = R.id.toolbar;
      // Found as a plain View because the include is not stored directly. It is wrapped in
      // ActionToolbarBinding first.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // ActionToolbarBinding.bind is called as soon as the include is found, before any of the
      // later lookups run.
      ActionToolbarBinding binding_toolbar = ActionToolbarBinding.bind(toolbar);

      id = R.id.loading_view;
      // Each lookup's type is inferred from the local it is assigned to. The lookup itself does
      // not check the class, so a view of another class at this id throws a ClassCastException at
      // this assignment instead of returning null.
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.setup_container;
      LinearLayout setupContainer = ViewBindings.findChildViewById(rootView, id);
      if (setupContainer == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      MaterialButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.summary_container;
      LinearLayout summaryContainer = ViewBindings.findChildViewById(rootView, id);
      if (summaryContainer == null) {
        break missingId;
      }

      id = R.id.start_point_icon_bg;
      ImageView startPointIconBg = ViewBindings.findChildViewById(rootView, id);
      if (startPointIconBg == null) {
        break missingId;
      }

      id = R.id.start_point_icon;
      ImageView startPointIcon = ViewBindings.findChildViewById(rootView, id);
      if (startPointIcon == null) {
        break missingId;
      }

      id = R.id.start_point_name;
      TextView startPointName = ViewBindings.findChildViewById(rootView, id);
      if (startPointName == null) {
        break missingId;
      }

      id = R.id.edit_start_point;
      ImageView editStartPoint = ViewBindings.findChildViewById(rootView, id);
      if (editStartPoint == null) {
        break missingId;
      }

      id = R.id.arrival_point_icon_bg;
      ImageView arrivalPointIconBg = ViewBindings.findChildViewById(rootView, id);
      if (arrivalPointIconBg == null) {
        break missingId;
      }

      id = R.id.arrival_point_icon;
      ImageView arrivalPointIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrivalPointIcon == null) {
        break missingId;
      }

      id = R.id.arrival_point_name;
      TextView arrivalPointName = ViewBindings.findChildViewById(rootView, id);
      if (arrivalPointName == null) {
        break missingId;
      }

      id = R.id.edit_arrival_point;
      ImageView editArrivalPoint = ViewBindings.findChildViewById(rootView, id);
      if (editArrivalPoint == null) {
        break missingId;
      }

      id = R.id.home_work_header;
      LinearLayout homeWorkHeader = ViewBindings.findChildViewById(rootView, id);
      if (homeWorkHeader == null) {
        break missingId;
      }

      id = R.id.home_work_arrow;
      ImageView homeWorkArrow = ViewBindings.findChildViewById(rootView, id);
      if (homeWorkArrow == null) {
        break missingId;
      }

      id = R.id.container_home_work;
      LinearLayout containerHomeWork = ViewBindings.findChildViewById(rootView, id);
      if (containerHomeWork == null) {
        break missingId;
      }

      id = R.id.routine_schedule_header;
      LinearLayout routineScheduleHeader = ViewBindings.findChildViewById(rootView, id);
      if (routineScheduleHeader == null) {
        break missingId;
      }

      id = R.id.routine_schedule_arrow;
      ImageView routineScheduleArrow = ViewBindings.findChildViewById(rootView, id);
      if (routineScheduleArrow == null) {
        break missingId;
      }

      id = R.id.routine_schedule;
      LinearLayout routineSchedule = ViewBindings.findChildViewById(rootView, id);
      if (routineSchedule == null) {
        break missingId;
      }

      id = R.id.routine_days;
      TextView routineDays = ViewBindings.findChildViewById(rootView, id);
      if (routineDays == null) {
        break missingId;
      }

      id = R.id.routine_times;
      TextView routineTimes = ViewBindings.findChildViewById(rootView, id);
      if (routineTimes == null) {
        break missingId;
      }

      id = R.id.edit_days_and_times;
      ImageView editDaysAndTimes = ViewBindings.findChildViewById(rootView, id);
      if (editDaysAndTimes == null) {
        break missingId;
      }

      id = R.id.departure_trips_header;
      LinearLayout departureTripsHeader = ViewBindings.findChildViewById(rootView, id);
      if (departureTripsHeader == null) {
        break missingId;
      }

      id = R.id.departure_trips_arrow;
      ImageView departureTripsArrow = ViewBindings.findChildViewById(rootView, id);
      if (departureTripsArrow == null) {
        break missingId;
      }

      id = R.id.departure_trips_container;
      LinearLayout departureTripsContainer = ViewBindings.findChildViewById(rootView, id);
      if (departureTripsContainer == null) {
        break missingId;
      }

      id = R.id.departure_trips_list;
      RecyclerView departureTripsList = ViewBindings.findChildViewById(rootView, id);
      if (departureTripsList == null) {
        break missingId;
      }

      id = R.id.add_departure_trips;
      MaterialButton addDepartureTrips = ViewBindings.findChildViewById(rootView, id);
      if (addDepartureTrips == null) {
        break missingId;
      }

      id = R.id.return_trips_header;
      LinearLayout returnTripsHeader = ViewBindings.findChildViewById(rootView, id);
      if (returnTripsHeader == null) {
        break missingId;
      }

      id = R.id.return_trips_arrow;
      ImageView returnTripsArrow = ViewBindings.findChildViewById(rootView, id);
      if (returnTripsArrow == null) {
        break missingId;
      }

      id = R.id.return_trips_container;
      LinearLayout returnTripsContainer = ViewBindings.findChildViewById(rootView, id);
      if (returnTripsContainer == null) {
        break missingId;
      }

      id = R.id.return_trips_list;
      RecyclerView returnTripsList = ViewBindings.findChildViewById(rootView, id);
      if (returnTripsList == null) {
        break missingId;
      }

      id = R.id.add_return_trips;
      MaterialButton addReturnTrips = ViewBindings.findChildViewById(rootView, id);
      if (addReturnTrips == null) {
        break missingId;
      }

      id = R.id.start_trip_mode_switch;
      // A SwitchMaterial is required at this id. A plain switch of another class would fail the
      // typed assignment rather than count as missing.
      SwitchMaterial startTripModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (startTripModeSwitch == null) {
        break missingId;
      }

      id = R.id.background_tracking_container;
      LinearLayout backgroundTrackingContainer = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTrackingContainer == null) {
        break missingId;
      }

      id = R.id.background_tracking_switch;
      SwitchMaterial backgroundTrackingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTrackingSwitch == null) {
        break missingId;
      }

      id = R.id.background_tracking_help;
      ImageView backgroundTrackingHelp = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTrackingHelp == null) {
        break missingId;
      }

      id = R.id.start_routine_button;
      MaterialButton startRoutineButton = ViewBindings.findChildViewById(rootView, id);
      if (startRoutineButton == null) {
        break missingId;
      }

      // Every local is non-null here. rootView is cast to LinearLayout only at this point, so a
      // root of another class passes all the lookups and then fails with a ClassCastException.
      return new ActivityRoutinesSetupBinding((LinearLayout) rootView, binding_toolbar, loadingView, setupContainer, viewPager, cancelButton, nextButton, summaryContainer, startPointIconBg, startPointIcon, startPointName, editStartPoint, arrivalPointIconBg, arrivalPointIcon, arrivalPointName, editArrivalPoint, homeWorkHeader, homeWorkArrow, containerHomeWork, routineScheduleHeader, routineScheduleArrow, routineSchedule, routineDays, routineTimes, editDaysAndTimes, departureTripsHeader, departureTripsArrow, departureTripsContainer, departureTripsList, addDepartureTrips, returnTripsHeader, returnTripsArrow, returnTripsContainer, returnTripsList, addReturnTrips, startTripModeSwitch, backgroundTrackingContainer, backgroundTrackingSwitch, backgroundTrackingHelp, startRoutineButton);
    }
    // Reached only after a break. getResourceName turns the numeric id into a package:type/entry
    // string, for example one ending in id/next_button when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with an unset
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
