/*
 * Binds the reason_list layout: a LinearLayout root holding a RecyclerView and a keep-trip button,
 * each resolved by id. Callers go through inflate, which ends in bind, or call bind on a view
 * inflated elsewhere. bind throws a NullPointerException naming the first missing id rather than
 * returning a partly filled instance.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class ReasonListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton keepTripButton;

  private ReasonListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView,
      @NonNull MaterialButton keepTripButton) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.keepTripButton = keepTripButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReasonListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with no parent and no attaching, so the root gets no
    // layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReasonListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters. Attaching happens in the next step, and a
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.reason_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReasonListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.keep_trip_button;
      MaterialButton keepTripButton = ViewBindings.findChildViewById(rootView, id);
      if (keepTripButton == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. A root of another type passed to bind ends in
      // a ClassCastException here, after both lookups have succeeded.
      return new ReasonListBinding((LinearLayout) rootView, recyclerView, keepTripButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
