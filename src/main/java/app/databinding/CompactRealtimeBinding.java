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

public final class CompactRealtimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrivalTime;

  @NonNull
  public final TextView nextArrivals;

  private CompactRealtimeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView arrivalTime,
      @NonNull TextView nextArrivals) {
    this.rootView = rootView;
    this.arrivalTime = arrivalTime;
    this.nextArrivals = nextArrivals;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompactRealtimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompactRealtimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take sizing params that fit
    // that parent. The caller then decides whether addView attaches the root now.
    View root = inflater.inflate(R.layout.compact_realtime, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompactRealtimeBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so after a break it holds only the ID that failed. If
    // next_arrivals is absent, the message names next_arrivals even though arrival_time was found.
    missingId: {
      id = R.id.arrival_time;
      TextView arrivalTime = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTime == null) {
        break missingId;
      }

      id = R.id.next_arrivals;
      TextView nextArrivals = ViewBindings.findChildViewById(rootView, id);
      if (nextArrivals == null) {
        break missingId;
      }

      return new CompactRealtimeBinding((LinearLayout) rootView, arrivalTime, nextArrivals);
    }
    // This point is reached only through a break, so id is always one of the two IDs looked up
    // above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
