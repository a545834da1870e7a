/*
 * Binds the more_results layout, which nests a LinearLayout container and a MaterialButton inside
 * a LinearLayout root. inflate creates the tree, and bind checks the container first and the
 * button second. It throws with the missing view's resource name rather than returning a partial
 * binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class MoreResultsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child container distinct from rootView, since findChildViewById only searches below the root
   * it starts from.
   */
  @NonNull
  public final LinearLayout moreResultsContainer;

  @NonNull
  public final MaterialButton moreResultsButton;

  private MoreResultsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout moreResultsContainer,
      @NonNull MaterialButton moreResultsButton) {
    this.rootView = rootView;
    this.moreResultsContainer = moreResultsContainer;
    this.moreResultsButton = moreResultsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MoreResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled after inflation so the inflater returns this layout's root, which bind
    // expects.
    View root = inflater.inflate(R.layout.more_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoreResultsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.more_results_container;
      LinearLayout moreResultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreResultsContainer == null) {
        break missingId;
      }

      // Reached only after the container was found; if the button alone is missing, id now names
      // more_results_button.
      id = R.id.more_results_button;
      MaterialButton moreResultsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreResultsButton == null) {
        break missingId;
      }

      return new MoreResultsBinding((LinearLayout) rootView, moreResultsContainer, moreResultsButton);
    }
    // getResourceName converts the int ID to its name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
