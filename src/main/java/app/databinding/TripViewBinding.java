/*
 * Binds the trip_view layout to eighteen required children under a LinearLayout root. They cover a
 * ConstraintLayout container, time and realtime indicators, a toggle image, vehicle and transport
 * icons, route, headsign, from and to texts, a stops summary, a stops container with its
 * RecyclerView, and a reports button. The inflate overloads build the tree and pass its root to
 * bind, which resolves each child by ID in field order. The binding is built only after all
 * eighteen lookups succeed; the first failure stops the search and throws a NullPointerException
 * naming that ID's resource, so no field of a built binding is null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class TripViewBinding implements ViewBinding {
  /**
   * Private root returned by getRoot; it is a LinearLayout, unlike tripCont, which is a
   * ConstraintLayout child.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout tripCont;

  @NonNull
  public final TextView tvTime;

  /**
   * tvRealtime and ivRealtime are separate text and image children, and both are required.
   */
  @NonNull
  public final TextView tvRealtime;

  @NonNull
  public final ImageView ivRealtime;

  @NonNull
  public final ImageView ivToggle;

  @NonNull
  public final FrameLayout vehicleIconBox;

  @NonNull
  public final ImageView ivVehicleIcon;

  /**
   * Unlike the other icons, this is a Fresco SimpleDraweeView rather than a plain ImageView.
   */
  @NonNull
  public final SimpleDraweeView ivTransport;

  @NonNull
  public final ImageView ivIconPrimary;

  @NonNull
  public final ImageView ivIconSecondary;

  @NonNull
  public final TextView tvRoute;

  @NonNull
  public final TextView tvHeadsign;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvTo;

  @NonNull
  public final TextView tvStopsInfo;

  /**
   * layoutStops and rvStops are bound as distinct children, and both must be present.
   */
  @NonNull
  public final LinearLayout layoutStops;

  /**
   * A RecyclerView whose adapter and layout manager this binding does not set.
   */
  @NonNull
  public final RecyclerView rvStops;

  @NonNull
  public final MaterialButton reportsButton;

  private TripViewBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout tripCont,
      @NonNull TextView tvTime,
      @NonNull TextView tvRealtime,
      @NonNull ImageView ivRealtime,
      @NonNull ImageView ivToggle,
      @NonNull FrameLayout vehicleIconBox,
      @NonNull ImageView ivVehicleIcon,
      @NonNull SimpleDraweeView ivTransport,
      @NonNull ImageView ivIconPrimary,
      @NonNull ImageView ivIconSecondary,
      @NonNull TextView tvRoute,
      @NonNull TextView tvHeadsign,
      @NonNull TextView tvFrom,
      @NonNull TextView tvTo,
      @NonNull TextView tvStopsInfo,
      @NonNull LinearLayout layoutStops,
      @NonNull RecyclerView rvStops,
      @NonNull MaterialButton reportsButton) {
    this.rootView = rootView;
    this.tripCont = tripCont;
    this.tvTime = tvTime;
    this.tvRealtime = tvRealtime;
    this.ivRealtime = ivRealtime;
    this.ivToggle = ivToggle;
    this.vehicleIconBox = vehicleIconBox;
    this.ivVehicleIcon = ivVehicleIcon;
    this.ivTransport = ivTransport;
    this.ivIconPrimary = ivIconPrimary;
    this.ivIconSecondary = ivIconSecondary;
    this.tvRoute = tvRoute;
    this.tvHeadsign = tvHeadsign;
    this.tvFrom = tvFrom;
    this.tvTo = tvTo;
    this.tvStopsInfo = tvStopsInfo;
    this.layoutStops = layoutStops;
    this.rvStops = rvStops;
    this.reportsButton = reportsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root suitable layout parameters and
    // returns the root itself; the addView below attaches it only on request.
    View root = inflater.inflate(R.layout.trip_view, parent, false);
    // attachToParent set to true requires a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripViewBinding bind(@NonNull View rootView) {
    // Assigned before each of the eighteen lookups, so it names the one that failed. For example,
    // if tv_headsign is missing, the eleven earlier lookups succeed, id becomes R.id.tv_headsign,
    // and the remaining six are skipped.
    int id;
    missingId: {
      id = R.id.trip_cont;
      ConstraintLayout tripCont = ViewBindings.findChildViewById(rootView, id);
      if (tripCont == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_realtime;
      TextView tvRealtime = ViewBindings.findChildViewById(rootView, id);
      if (tvRealtime == null) {
        break missingId;
      }

      id = R.id.iv_realtime;
      ImageView ivRealtime = ViewBindings.findChildViewById(rootView, id);
      if (ivRealtime == null) {
        break missingId;
      }

      id = R.id.iv_toggle;
      ImageView ivToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivToggle == null) {
        break missingId;
      }

      id = R.id.vehicle_icon_box;
      FrameLayout vehicleIconBox = ViewBindings.findChildViewById(rootView, id);
      if (vehicleIconBox == null) {
        break missingId;
      }

      id = R.id.iv_vehicle_icon;
      ImageView ivVehicleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleIcon == null) {
        break missingId;
      }

      // findChildViewById takes its return type from the assignment, so a view of another class
      // under iv_transport fails here with ClassCastException instead of returning null.
      id = R.id.iv_transport;
      SimpleDraweeView ivTransport = ViewBindings.findChildViewById(rootView, id);
      if (ivTransport == null) {
        break missingId;
      }

      id = R.id.iv_icon_primary;
      ImageView ivIconPrimary = ViewBindings.findChildViewById(rootView, id);
      if (ivIconPrimary == null) {
        break missingId;
      }

      id = R.id.iv_icon_secondary;
      ImageView ivIconSecondary = ViewBindings.findChildViewById(rootView, id);
      if (ivIconSecondary == null) {
        break missingId;
      }

      id = R.id.tv_route;
      TextView tvRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvRoute == null) {
        break missingId;
      }

      id = R.id.tv_headsign;
      TextView tvHeadsign = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadsign == null) {
        break missingId;
      }

      id = R.id.tv_from;
      TextView tvFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvFrom == null) {
        break missingId;
      }

      id = R.id.tv_to;
      TextView tvTo = ViewBindings.findChildViewById(rootView, id);
      if (tvTo == null) {
        break missingId;
      }

      id = R.id.tv_stops_info;
      TextView tvStopsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvStopsInfo == null) {
        break missingId;
      }

      id = R.id.layout_stops;
      LinearLayout layoutStops = ViewBindings.findChildViewById(rootView, id);
      if (layoutStops == null) {
        break missingId;
      }

      id = R.id.rv_stops;
      RecyclerView rvStops = ViewBindings.findChildViewById(rootView, id);
      if (rvStops == null) {
        break missingId;
      }

      id = R.id.reports_button;
      MaterialButton reportsButton = ViewBindings.findChildViewById(rootView, id);
      if (reportsButton == null) {
        break missingId;
      }

      // Reached only when all eighteen children were found; the root must be a LinearLayout for
      // this cast.
      return new TripViewBinding((LinearLayout) rootView, tripCont, tvTime, tvRealtime, ivRealtime, ivToggle, vehicleIconBox, ivVehicleIcon, ivTransport, ivIconPrimary, ivIconSecondary, tvRoute, tvHeadsign, tvFrom, tvTo, tvStopsInfo, layoutStops, rvStops, reportsButton);
    }
    // Reached only through a break; getResourceName gives the package-qualified name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
