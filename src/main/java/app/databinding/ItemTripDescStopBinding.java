/*
 * Exposes the single stop name label of the item_trip_desc_stop layout. bind finds it after
 * inflate builds the LinearLayout row, and throws instead of returning a binding without the
 * label.
 */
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

public final class ItemTripDescStopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stopNameText;

  private ItemTripDescStopBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stopNameText) {
    this.rootView = rootView;
    this.stopNameText = stopNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTripDescStopBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so no container supplies layout parameters
    // to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTripDescStopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_trip_desc_stop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTripDescStopBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById searches below the root, so the label must be a descendant and cannot be
      // the root itself.
      id = R.id.stop_name_text;
      TextView stopNameText = ViewBindings.findChildViewById(rootView, id);
      if (stopNameText == null) {
        break missingId;
      }

      return new ItemTripDescStopBinding((LinearLayout) rootView, stopNameText);
    }
    // Reached only by the break above, when stop_name_text was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
