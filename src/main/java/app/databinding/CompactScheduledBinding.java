package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class CompactScheduledBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrivalTime;

  @NonNull
  public final TextView nextArrival;

  private CompactScheduledBinding(@NonNull LinearLayout rootView,
      @NonNull TextView arrivalTime,
      @NonNull TextView nextArrival) {
    this.rootView = rootView;
    this.arrivalTime = arrivalTime;
    this.nextArrival = nextArrival;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompactScheduledBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompactScheduledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the root is attached by the explicit addView
    // only when requested. That path needs a non-null parent.
    View root = inflater.inflate(R.layout.compact_scheduled, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompactScheduledBinding bind(@NonNull View rootView) {
    int id;
    // Two lookups in order. A null result jumps past the return to the throw, with id left on the
    // view that was not found.
    missingId: {
      id = R.id.arrival_time;
      TextView arrivalTime = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTime == null) {
        break missingId;
      }

      id = R.id.next_arrival;
      TextView nextArrival = ViewBindings.findChildViewById(rootView, id);
      if (nextArrival == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new CompactScheduledBinding((LinearLayout) rootView, arrivalTime, nextArrival);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
