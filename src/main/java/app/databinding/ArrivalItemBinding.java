/*
 * Gives typed access to the arrival_item layout: a LinearLayout root with twenty-one required
 * views plus two included sub-layouts, compact_realtime and compact_scheduled, which are exposed
 * as their own bindings. inflate builds the layout and passes its root to bind. bind resolves
 * every view in the order the fields are declared and stops at the first one absent. For the two
 * includes, it builds the nested bindings from the views it found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.fenrevo.fenrevo.views.RouteItemView;
import com.google.android.material.button.MaterialButton;

public final class ArrivalItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RouteItemView routeItem;

  @NonNull
  public final SimpleDraweeView transportIcon;

  @NonNull
  public final TextView routeName;

  @NonNull
  public final TextView headSign;

  @NonNull
  public final MaterialButton routeButton;

  @NonNull
  public final MaterialButton detailButton;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final LinearLayout timeLayout;

  @NonNull
  public final TextView arrivalTime;

  @NonNull
  public final TextView timeUnit;

  @NonNull
  public final TextView nextArrivals;

  @NonNull
  public final ImageView realtimeIcon;

  @NonNull
  public final ImageView scheduledIcon;

  @NonNull
  public final TextView scheduledLabel;

  @NonNull
  public final ImageView alertIcon;

  @NonNull
  public final LinearLayout crowdLayout;

  @NonNull
  public final ImageView crowdIcon;

  @NonNull
  public final TextView crowdText;

  @NonNull
  public final LinearLayout departedLayout;

  @NonNull
  public final LinearLayout upcomingLayout;

  @NonNull
  public final FeedbackButtonView feedbackButton;

  /**
   * These two fields are bindings of included layouts, not raw views. Each is built by that
   * binding class's own bind from the root view of the include.
   */
  @NonNull
  public final CompactRealtimeBinding compactRealtime;

  @NonNull
  public final CompactScheduledBinding compactScheduled;

  /**
   * Private; the only caller is bind, after all twenty-three lookups succeed.
   */
  private ArrivalItemBinding(@NonNull LinearLayout rootView,
      @NonNull RouteItemView routeItem,
      @NonNull SimpleDraweeView transportIcon,
      @NonNull TextView routeName,
      @NonNull TextView headSign,
      @NonNull MaterialButton routeButton,
      @NonNull MaterialButton detailButton,
      @NonNull LinearLayout buttonContainer,
      @NonNull LinearLayout timeLayout,
      @NonNull TextView arrivalTime,
      @NonNull TextView timeUnit,
      @NonNull TextView nextArrivals,
      @NonNull ImageView realtimeIcon,
      @NonNull ImageView scheduledIcon,
      @NonNull TextView scheduledLabel,
      @NonNull ImageView alertIcon,
      @NonNull LinearLayout crowdLayout,
      @NonNull ImageView crowdIcon,
      @NonNull TextView crowdText,
      @NonNull LinearLayout departedLayout,
      @NonNull LinearLayout upcomingLayout,
      @NonNull FeedbackButtonView feedbackButton,
      @NonNull CompactRealtimeBinding compactRealtime,
      @NonNull CompactScheduledBinding compactScheduled) {
    // Each field is assigned once here and is final, so the references stay fixed for the life of
    // the binding.
    this.rootView = rootView;
    this.routeItem = routeItem;
    this.transportIcon = transportIcon;
    this.routeName = routeName;
    this.headSign = headSign;
    this.routeButton = routeButton;
    this.detailButton = detailButton;
    this.buttonContainer = buttonContainer;
    this.timeLayout = timeLayout;
    this.arrivalTime = arrivalTime;
    this.timeUnit = timeUnit;
    this.nextArrivals = nextArrivals;
    this.realtimeIcon = realtimeIcon;
    this.scheduledIcon = scheduledIcon;
    this.scheduledLabel = scheduledLabel;
    this.alertIcon = alertIcon;
    this.crowdLayout = crowdLayout;
    this.crowdIcon = crowdIcon;
    this.crowdText = crowdText;
    this.departedLayout = departedLayout;
    this.upcomingLayout = upcomingLayout;
    this.feedbackButton = feedbackButton;
    this.compactRealtime = compactRealtime;
    this.compactScheduled = compactScheduled;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers get the root's real type
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArrivalItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so no layout params come from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArrivalItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so inflate returns the item root itself, which bind requires; a
    // non-null parent still gives that root matching layout params.
    View root = inflater.inflate(R.layout.arrival_item, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArrivalItemBinding bind(@NonNull View rootView) {
    // Set before each lookup. After a break it is the id of the first view not found, which is
    // what the exception reports.
    int id;
    missingId: {
      id = R.id.route_item;
      // The typed result is an unchecked cast. A view with this id but of another class therefore
      // fails here with ClassCastException, not with the missing-view exception.
      RouteItemView routeItem = ViewBindings.findChildViewById(rootView, id);
      if (routeItem == null) {
        break missingId;
      }

      id = R.id.transport_icon;
      SimpleDraweeView transportIcon = ViewBindings.findChildViewById(rootView, id);
      if (transportIcon == null) {
        break missingId;
      }

      id = R.id.route_name;
      TextView routeName = ViewBindings.findChildViewById(rootView, id);
      if (routeName == null) {
        break missingId;
      }

      id = R.id.head_sign;
      TextView headSign = ViewBindings.findChildViewById(rootView, id);
      if (headSign == null) {
        break missingId;
      }

      id = R.id.route_button;
      MaterialButton routeButton = ViewBindings.findChildViewById(rootView, id);
      if (routeButton == null) {
        break missingId;
      }

      id = R.id.detail_button;
      MaterialButton detailButton = ViewBindings.findChildViewById(rootView, id);
      if (detailButton == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.time_layout;
      LinearLayout timeLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeLayout == null) {
        break missingId;
      }

      id = R.id.arrival_time;
      TextView arrivalTime = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTime == null) {
        break missingId;
      }

      id = R.id.time_unit;
      TextView timeUnit = ViewBindings.findChildViewById(rootView, id);
      if (timeUnit == null) {
        break missingId;
      }

      id = R.id.next_arrivals;
      TextView nextArrivals = ViewBindings.findChildViewById(rootView, id);
      if (nextArrivals == null) {
        break missingId;
      }

      id = R.id.realtime_icon;
      ImageView realtimeIcon = ViewBindings.findChildViewById(rootView, id);
      if (realtimeIcon == null) {
        break missingId;
      }

      id = R.id.scheduled_icon;
      ImageView scheduledIcon = ViewBindings.findChildViewById(rootView, id);
      if (scheduledIcon == null) {
        break missingId;
      }

      id = R.id.scheduled_label;
      TextView scheduledLabel = ViewBindings.findChildViewById(rootView, id);
      if (scheduledLabel == null) {
        break missingId;
      }

      id = R.id.alert_icon;
      ImageView alertIcon = ViewBindings.findChildViewById(rootView, id);
      if (alertIcon == null) {
        break missingId;
      }

      // crowdLayout is checked before its own icon and text. Every view in this layout is
      // required; none is optional.
      id = R.id.crowd_layout;
      LinearLayout crowdLayout = ViewBindings.findChildViewById(rootView, id);
      if (crowdLayout == null) {
        break missingId;
      }

      id = R.id.crowd_icon;
      ImageView crowdIcon = ViewBindings.findChildViewById(rootView, id);
      if (crowdIcon == null) {
        break missingId;
      }

      id = R.id.crowd_text;
      TextView crowdText = ViewBindings.findChildViewById(rootView, id);
      if (crowdText == null) {
        break missingId;
      }

      // Lookups run top to bottom, so if both departed_layout and upcoming_layout are absent, only
      // departed_layout is named in the exception.
      id = R.id.departed_layout;
      LinearLayout departedLayout = ViewBindings.findChildViewById(rootView, id);
      if (departedLayout == null) {
        break missingId;
      }

      id = R.id.upcoming_layout;
      LinearLayout upcomingLayout = ViewBindings.findChildViewById(rootView, id);
      if (upcomingLayout == null) {
        break missingId;
      }

      id = R.id.feedback_button;
      FeedbackButtonView feedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackButton == null) {
        break missingId;
      }

      id = R.id.compact_realtime;
      // Fetched as a plain View because it is the root of an included layout; the typed wrapper
      // comes from the nested bind that follows.
      View compactRealtime = ViewBindings.findChildViewById(rootView, id);
      if (compactRealtime == null) {
        break missingId;
      }
      // Runs only once the included root is found. Any exception raised inside the nested bind is
      // not caught here, and it leaves this method without reaching the message code below.
      CompactRealtimeBinding binding_compactRealtime = CompactRealtimeBinding.bind(compactRealtime);

      id = R.id.compact_scheduled;
      View compactScheduled = ViewBindings.findChildViewById(rootView, id);
      if (compactScheduled == null) {
        break missingId;
      }
      // Same pattern as compact_realtime: the view is located first, then wrapped. When
      // compact_realtime is missing, this step is never reached.
      CompactScheduledBinding binding_compactScheduled = CompactScheduledBinding.bind(compactScheduled);

      // The cast requires the layout root to be a LinearLayout; the two nested bindings are passed
      // in place of their raw views.
      return new ArrivalItemBinding((LinearLayout) rootView, routeItem, transportIcon, routeName, headSign, routeButton, detailButton, buttonContainer, timeLayout, arrivalTime, timeUnit, nextArrivals, realtimeIcon, scheduledIcon, scheduledLabel, alertIcon, crowdLayout, crowdIcon, crowdText, departedLayout, upcomingLayout, feedbackButton, binding_compactRealtime, binding_compactScheduled);
    }
    // Only reached through a break, never after a nested bind throws.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
