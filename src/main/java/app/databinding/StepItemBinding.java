/*
 * Binds the step_item layout, whose root is a ConstraintLayout, to five children: two nested
 * ConstraintLayouts, an image, a text and a plain View whose concrete class bind does not check.
 * The inflate overloads build the tree and call bind. bind finds each child by ID in order and
 * constructs the binding only when every lookup returns a view. The first missing ID stops the
 * search and is reported by resource name in a NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class StepItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout vehicleContainer;

  @NonNull
  public final ImageView tripStepIcon;

  /**
   * Typed only as View, so any view class under middle_vertical_bar is accepted.
   */
  @NonNull
  public final View middleVerticalBar;

  @NonNull
  public final ConstraintLayout firVerticalBarEnd;

  @NonNull
  public final TextView stepTv;

  private StepItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout vehicleContainer,
      @NonNull ImageView tripStepIcon,
      @NonNull View middleVerticalBar,
      @NonNull ConstraintLayout firVerticalBarEnd,
      @NonNull TextView stepTv) {
    this.rootView = rootView;
    this.vehicleContainer = vehicleContainer;
    this.tripStepIcon = tripStepIcon;
    this.middleVerticalBar = middleVerticalBar;
    this.firVerticalBarEnd = firVerticalBarEnd;
    this.stepTv = stepTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StepItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StepItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout parameters only; the root is attached below, and only on request.
    View root = inflater.inflate(R.layout.step_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StepItemBinding bind(@NonNull View rootView) {
    // Assigned before every lookup so that, after a break, it still names the child that was not
    // found.
    int id;
    missingId: {
      id = R.id.vehicle_container;
      ConstraintLayout vehicleContainer = ViewBindings.findChildViewById(rootView, id);
      if (vehicleContainer == null) {
        break missingId;
      }

      id = R.id.trip_step_icon;
      ImageView tripStepIcon = ViewBindings.findChildViewById(rootView, id);
      if (tripStepIcon == null) {
        break missingId;
      }

      id = R.id.middle_vertical_bar;
      View middleVerticalBar = ViewBindings.findChildViewById(rootView, id);
      if (middleVerticalBar == null) {
        break missingId;
      }

      id = R.id.fir_vertical_bar_end;
      ConstraintLayout firVerticalBarEnd = ViewBindings.findChildViewById(rootView, id);
      if (firVerticalBarEnd == null) {
        break missingId;
      }

      id = R.id.step_tv;
      TextView stepTv = ViewBindings.findChildViewById(rootView, id);
      if (stepTv == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; binding a view tree with a different root type
      // throws ClassCastException here.
      return new StepItemBinding((ConstraintLayout) rootView, vehicleContainer, tripStepIcon, middleVerticalBar, firVerticalBarEnd, stepTv);
    }
    // Reached only by breaking out of the block; the numeric ID is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
