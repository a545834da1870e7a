/*
 * Binds included_summary, a LinearLayout root with no bound children, so the binding holds nothing
 * beyond that root. inflate loads the layout and calls bind, which wraps the view after a null
 * check.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenrevo.fenrevo.R;

public final class IncludedSummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;


  private IncludedSummaryBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludedSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.included_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludedSummaryBinding bind(@NonNull View rootView) {
    // A null view would otherwise survive the cast and leave getRoot returning null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Fails with ClassCastException when the view is not a LinearLayout.
    return new IncludedSummaryBinding((LinearLayout) rootView);
  }
}
