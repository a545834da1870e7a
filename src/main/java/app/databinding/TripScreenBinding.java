/*
 * Holds typed references to 41 descendant views of a screen whose root is a ConstraintLayout, so
 * callers reach them without repeated findViewById calls. bind walks those ids in a fixed order
 * and narrows each found view to its field type. Three ids mark included layouts, which go
 * straight to their own binding classes, so the result nests IncludedHeaderBinding,
 * IncludedSummaryBinding and RouteItemBinding. The first id not found stops the walk with a
 * NullPointerException naming it. Instances come from bind on an already inflated view, or from
 * the constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.fenrevo.fenrevo.views.TripView;

public final class TripScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Nested binding for the included layout at R.id.header. bind creates it from the found include
   * root, so the included views are reached through this object's fields rather than directly on
   * this class.
   */
  @NonNull
  public final IncludedHeaderBinding header;

  @NonNull
  public final TextView headerAction;

  @NonNull
  public final ImageView headerActionIcon;

  @NonNull
  public final ImageView headerActionIcon2;

  @NonNull
  public final TextView headerTitle;

  /**
   * Never looked up by id. bind fills it with the root view itself, cast to ConstraintLayout, so
   * it refers to the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout headerView;

  /**
   * RelativeLayout subclass from an onboarding tooltip library. The element at home_trip_v2 must
   * be this class, or its assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ToolTipRelativeLayout homeTripV2;

  @NonNull
  public final TextView mainTime;

  @NonNull
  public final TextView mainTimeAmPm;

  @NonNull
  public final ConstraintLayout mainTimes;

  @NonNull
  public final ConstraintLayout mainTimesStop;

  @NonNull
  public final ImageView mainTitleIcon1;

  /**
   * Custom trip card view. The same class backs topOptionsSuggest2, and an element of another
   * class at either id makes bind throw ClassCastException.
   */
  @NonNull
  public final TripView mainTripCard;

  @NonNull
  public final ImageView mapCenter;

  @NonNull
  public final ImageView menuIcon;

  @NonNull
  public final ImageView menuIconF;

  @NonNull
  public final ImageView menuNotify;

  /**
   * Nested binding for the included layout at R.id.summary, built the same way as header.
   * summaryPanel is a separate scroll view that bind looks up directly.
   */
  @NonNull
  public final IncludedSummaryBinding summary;

  @NonNull
  public final NestedScrollView summaryPanel;

  @NonNull
  public final RecyclerView suggestedTripRecycler;

  @NonNull
  public final ImageView suggestedUpDown;

  @NonNull
  public final ConstraintLayout suggestedV2;

  @NonNull
  public final ImageView topIconContainer2;

  @NonNull
  public final TripView topOptionsSuggest2;

  @NonNull
  public final ConstraintLayout topPanel;

  @NonNull
  public final TextView tripIntForm;

  @NonNull
  public final ImageView tripIntIcoEdit;

  @NonNull
  public final ImageView tripIntIcoFavo;

  @NonNull
  public final FeedbackButtonView tripIntShowTracking;

  @NonNull
  public final ImageView tripIntTopIcoArrow2;

  @NonNull
  public final ImageView tripIntTopIcoBus;

  @NonNull
  public final ImageView tripIntTopIcoPlus;

  @NonNull
  public final ConstraintLayout tripIntelligent;

  @NonNull
  public final ConstraintLayout tripOptions;

  @NonNull
  public final TextView tripSchedule2;

  @NonNull
  public final ImageView tripSupportBtn;

  @NonNull
  public final ImageView tripSupportBtn2;

  /**
   * Nested binding for the included item at R.id.trips_top_item, created through
   * RouteItemBinding.bind during this class's bind.
   */
  @NonNull
  public final RouteItemBinding tripsTopItem;

  @NonNull
  public final FrameLayout trolleyAdsView;

  @NonNull
  public final ConstraintLayout trolleyAlert;

  @NonNull
  public final TextView trolleyAlertTxt;

  @NonNull
  public final ImageView trolleyAlertTxtIcon;

  /**
   * Stores each argument as given, with no checks. The NonNull annotations only guide tooling, so
   * code calling this directly instead of bind must supply non-null views itself. bind passes the
   * same root for rootView and headerView.
   */
  public TripScreenBinding(@NonNull ConstraintLayout rootView, @NonNull IncludedHeaderBinding header,
      @NonNull TextView headerAction, @NonNull ImageView headerActionIcon,
      @NonNull ImageView headerActionIcon2, @NonNull TextView headerTitle,
      @NonNull ConstraintLayout headerView, @NonNull ToolTipRelativeLayout homeTripV2,
      @NonNull TextView mainTime, @NonNull TextView mainTimeAmPm,
      @NonNull ConstraintLayout mainTimes, @NonNull ConstraintLayout mainTimesStop,
      @NonNull ImageView mainTitleIcon1, @NonNull TripView mainTripCard,
      @NonNull ImageView mapCenter, @NonNull ImageView menuIcon, @NonNull ImageView menuIconF,
      @NonNull ImageView menuNotify, @NonNull IncludedSummaryBinding summary,
      @NonNull NestedScrollView summaryPanel, @NonNull RecyclerView suggestedTripRecycler,
      @NonNull ImageView suggestedUpDown, @NonNull ConstraintLayout suggestedV2,
      @NonNull ImageView topIconContainer2, @NonNull TripView topOptionsSuggest2,
      @NonNull ConstraintLayout topPanel, @NonNull TextView tripIntForm,
      @NonNull ImageView tripIntIcoEdit, @NonNull ImageView tripIntIcoFavo,
      @NonNull FeedbackButtonView tripIntShowTracking, @NonNull ImageView tripIntTopIcoArrow2,
      @NonNull ImageView tripIntTopIcoBus, @NonNull ImageView tripIntTopIcoPlus,
      @NonNull ConstraintLayout tripIntelligent, @NonNull ConstraintLayout tripOptions,
      @NonNull TextView tripSchedule2, @NonNull ImageView tripSupportBtn,
      @NonNull ImageView tripSupportBtn2, @NonNull RouteItemBinding tripsTopItem,
      @NonNull FrameLayout trolleyAdsView, @NonNull ConstraintLayout trolleyAlert,
      @NonNull TextView trolleyAlertTxt, @NonNull ImageView trolleyAlertTxtIcon) {
    this.rootView = rootView;
    this.header = header;
    this.headerAction = headerAction;
    this.headerActionIcon = headerActionIcon;
    this.headerActionIcon2 = headerActionIcon2;
    this.headerTitle = headerTitle;
    this.headerView = headerView;
    this.homeTripV2 = homeTripV2;
    this.mainTime = mainTime;
    this.mainTimeAmPm = mainTimeAmPm;
    this.mainTimes = mainTimes;
    this.mainTimesStop = mainTimesStop;
    this.mainTitleIcon1 = mainTitleIcon1;
    this.mainTripCard = mainTripCard;
    this.mapCenter = mapCenter;
    this.menuIcon = menuIcon;
    this.menuIconF = menuIconF;
    this.menuNotify = menuNotify;
    this.summary = summary;
    this.summaryPanel = summaryPanel;
    this.suggestedTripRecycler = suggestedTripRecycler;
    this.suggestedUpDown = suggestedUpDown;
    this.suggestedV2 = suggestedV2;
    this.topIconContainer2 = topIconContainer2;
    this.topOptionsSuggest2 = topOptionsSuggest2;
    this.topPanel = topPanel;
    this.tripIntForm = tripIntForm;
    this.tripIntIcoEdit = tripIntIcoEdit;
    this.tripIntIcoFavo = tripIntIcoFavo;
    this.tripIntShowTracking = tripIntShowTracking;
    this.tripIntTopIcoArrow2 = tripIntTopIcoArrow2;
    this.tripIntTopIcoBus = tripIntTopIcoBus;
    this.tripIntTopIcoPlus = tripIntTopIcoPlus;
    this.tripIntelligent = tripIntelligent;
    this.tripOptions = tripOptions;
    this.tripSchedule2 = tripSchedule2;
    this.tripSupportBtn = tripSupportBtn;
    this.tripSupportBtn2 = tripSupportBtn2;
    this.tripsTopItem = tripsTopItem;
    this.trolleyAdsView = trolleyAdsView;
    this.trolleyAlert = trolleyAlert;
    this.trolleyAlertTxt = trolleyAlertTxt;
    this.trolleyAlertTxtIcon = trolleyAlertTxtIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripScreenBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. Every break leaves it at the failing id, so the
    // message after the block names the first view not found, for instance main_time when all
    // earlier ids resolved.
    int id;
    missingId: {
      id = R.id.header;
      // Typed only as View because the included layout's root is needed just to pass to the nested
      // binding, whatever its concrete class.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested bind runs at once, before any later outer lookup. A view missing inside the
      // included header therefore throws from IncludedHeaderBinding.bind with that layout's id,
      // and outer ids such as header_action are never checked.
      IncludedHeaderBinding binding_header = IncludedHeaderBinding.bind(header);
      id = R.id.header_action;
      TextView headerAction = ViewBindings.findChildViewById(rootView, id);
      if (headerAction == null) {
        break missingId;
      }
      id = R.id.header_action_icon;
      ImageView headerActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerActionIcon == null) {
        break missingId;
      }
      id = R.id.header_action_icon2;
      ImageView headerActionIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (headerActionIcon2 == null) {
        break missingId;
      }
      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      // Casting the root here, in the middle of the sequence, means a root that is not a
      // ConstraintLayout throws ClassCastException only after the five header lookups succeed.
      // With header_title missing, the NullPointerException comes first instead.
      ConstraintLayout headerView = (ConstraintLayout) rootView;
      id = R.id.home_trip_v2;
      ToolTipRelativeLayout homeTripV2 = ViewBindings.findChildViewById(rootView, id);
      if (homeTripV2 == null) {
        break missingId;
      }
      id = R.id.main_time;
      TextView mainTime = ViewBindings.findChildViewById(rootView, id);
      if (mainTime == null) {
        break missingId;
      }
      id = R.id.main_time_am_pm;
      TextView mainTimeAmPm = ViewBindings.findChildViewById(rootView, id);
      if (mainTimeAmPm == null) {
        break missingId;
      }
      id = R.id.main_times;
      ConstraintLayout mainTimes = ViewBindings.findChildViewById(rootView, id);
      if (mainTimes == null) {
        break missingId;
      }
      id = R.id.main_times_stop;
      ConstraintLayout mainTimesStop = ViewBindings.findChildViewById(rootView, id);
      if (mainTimesStop == null) {
        break missingId;
      }
      id = R.id.main_title_icon_1;
      ImageView mainTitleIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (mainTitleIcon1 == null) {
        break missingId;
      }
      id = R.id.main_trip_card;
      // The generic lookup narrows to TripView at this assignment, so a mismatched element class
      // throws ClassCastException here rather than breaking to the missing-id path.
      TripView mainTripCard = ViewBindings.findChildViewById(rootView, id);
      if (mainTripCard == null) {
        break missingId;
      }
      id = R.id.map_center;
      ImageView mapCenter = ViewBindings.findChildViewById(rootView, id);
      if (mapCenter == null) {
        break missingId;
      }
      id = R.id.menu_icon;
      ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }
      id = R.id.menu_icon_f;
      ImageView menuIconF = ViewBindings.findChildViewById(rootView, id);
      if (menuIconF == null) {
        break missingId;
      }
      id = R.id.menu_notify;
      ImageView menuNotify = ViewBindings.findChildViewById(rootView, id);
      if (menuNotify == null) {
        break missingId;
      }
      id = R.id.summary;
      View summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }
      // Same early nested bind as for the header: a missing view inside the summary include stops
      // binding before summary_panel and the remaining ids are checked.
      IncludedSummaryBinding binding_summary = IncludedSummaryBinding.bind(summary);
      id = R.id.summary_panel;
      NestedScrollView summaryPanel = ViewBindings.findChildViewById(rootView, id);
      if (summaryPanel == null) {
        break missingId;
      }
      id = R.id.suggested_trip_recycler;
      RecyclerView suggestedTripRecycler = ViewBindings.findChildViewById(rootView, id);
      if (suggestedTripRecycler == null) {
        break missingId;
      }
      id = R.id.suggested_up_down;
      ImageView suggestedUpDown = ViewBindings.findChildViewById(rootView, id);
      if (suggestedUpDown == null) {
        break missingId;
      }
      id = R.id.suggested_v2;
      ConstraintLayout suggestedV2 = ViewBindings.findChildViewById(rootView, id);
      if (suggestedV2 == null) {
        break missingId;
      }
      id = R.id.top_icon_container2;
      ImageView topIconContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (topIconContainer2 == null) {
        break missingId;
      }
      id = R.id.top_options_suggest2;
      TripView topOptionsSuggest2 = ViewBindings.findChildViewById(rootView, id);
      if (topOptionsSuggest2 == null) {
        break missingId;
      }
      id = R.id.top_panel;
      ConstraintLayout topPanel = ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }
      id = R.id.trip_int_form;
      TextView tripIntForm = ViewBindings.findChildViewById(rootView, id);
      if (tripIntForm == null) {
        break missingId;
      }
      id = R.id.trip_int_ico_edit;
      ImageView tripIntIcoEdit = ViewBindings.findChildViewById(rootView, id);
      if (tripIntIcoEdit == null) {
        break missingId;
      }
      id = R.id.trip_int_ico_favo;
      ImageView tripIntIcoFavo = ViewBindings.findChildViewById(rootView, id);
      if (tripIntIcoFavo == null) {
        break missingId;
      }
      id = R.id.trip_int_show_tracking;
      FeedbackButtonView tripIntShowTracking = ViewBindings.findChildViewById(rootView, id);
      if (tripIntShowTracking == null) {
        break missingId;
      }
      id = R.id.trip_int_top_ico_arrow2;
      ImageView tripIntTopIcoArrow2 = ViewBindings.findChildViewById(rootView, id);
      if (tripIntTopIcoArrow2 == null) {
        break missingId;
      }
      id = R.id.trip_int_top_ico_bus;
      ImageView tripIntTopIcoBus = ViewBindings.findChildViewById(rootView, id);
      if (tripIntTopIcoBus == null) {
        break missingId;
      }
      id = R.id.trip_int_top_ico_plus;
      ImageView tripIntTopIcoPlus = ViewBindings.findChildViewById(rootView, id);
      if (tripIntTopIcoPlus == null) {
        break missingId;
      }
      id = R.id.trip_intelligent;
      ConstraintLayout tripIntelligent = ViewBindings.findChildViewById(rootView, id);
      if (tripIntelligent == null) {
        break missingId;
      }
      id = R.id.trip_options;
      ConstraintLayout tripOptions = ViewBindings.findChildViewById(rootView, id);
      if (tripOptions == null) {
        break missingId;
      }
      id = R.id.trip_schedule_2;
      TextView tripSchedule2 = ViewBindings.findChildViewById(rootView, id);
      if (tripSchedule2 == null) {
        break missingId;
      }
      id = R.id.trip_support_btn;
      ImageView tripSupportBtn = ViewBindings.findChildViewById(rootView, id);
      if (tripSupportBtn == null) {
        break missingId;
      }
      id = R.id.trip_support_btn_2;
      ImageView tripSupportBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (tripSupportBtn2 == null) {
        break missingId;
      }
      id = R.id.trips_top_item;
      View tripsTopItem = ViewBindings.findChildViewById(rootView, id);
      if (tripsTopItem == null) {
        break missingId;
      }
      // RouteItemBinding.bind runs before the last four outer lookups, so a failure inside the
      // route item is reported before the trolley ids are checked.
      RouteItemBinding binding_tripsTopItem = RouteItemBinding.bind(tripsTopItem);
      id = R.id.trolley_ads_view;
      FrameLayout trolleyAdsView = ViewBindings.findChildViewById(rootView, id);
      if (trolleyAdsView == null) {
        break missingId;
      }
      id = R.id.trolley_alert;
      ConstraintLayout trolleyAlert = ViewBindings.findChildViewById(rootView, id);
      if (trolleyAlert == null) {
        break missingId;
      }
      id = R.id.trolley_alert_txt;
      TextView trolleyAlertTxt = ViewBindings.findChildViewById(rootView, id);
      if (trolleyAlertTxt == null) {
        break missingId;
      }
      id = R.id.trolley_alert_txt_icon;
      ImageView trolleyAlertTxtIcon = ViewBindings.findChildViewById(rootView, id);
      if (trolleyAlertTxtIcon == null) {
        break missingId;
      }

      // Reached only when all 41 lookups succeed. Arguments must follow the constructor's
      // parameter order exactly. Many neighbours share a type, such as the ImageViews, so swapping
      // two would still compile and bind the wrong views. The root is cast once more for rootView.
      return new TripScreenBinding((ConstraintLayout) rootView, binding_header, headerAction,
          headerActionIcon, headerActionIcon2, headerTitle, headerView, homeTripV2, mainTime,
          mainTimeAmPm, mainTimes, mainTimesStop, mainTitleIcon1, mainTripCard, mapCenter, menuIcon,
          menuIconF, menuNotify, binding_summary, summaryPanel, suggestedTripRecycler,
          suggestedUpDown, suggestedV2, topIconContainer2, topOptionsSuggest2, topPanel,
          tripIntForm, tripIntIcoEdit, tripIntIcoFavo, tripIntShowTracking, tripIntTopIcoArrow2,
          tripIntTopIcoBus, tripIntTopIcoPlus, tripIntelligent, tripOptions, tripSchedule2,
          tripSupportBtn, tripSupportBtn2, binding_tripsTopItem, trolleyAdsView, trolleyAlert,
          trolleyAlertTxt, trolleyAlertTxtIcon);
    }
    // getResourceName resolves the failing numeric id to its resource name, and the exception
    // message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
