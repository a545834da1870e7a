/*
 * Binds the linear_text layout, whose only required child is a TextView held in flagReasonName.
 * inflate builds the tree, attaches it if asked, and defers to bind. bind throws a
 * NullPointerException naming the id when the TextView is missing.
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

public final class LinearTextBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView flagReasonName;

  public LinearTextBinding(@NonNull LinearLayout rootView, @NonNull TextView flagReasonName) {
    this.rootView = rootView;
    this.flagReasonName = flagReasonName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinearTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given it supplies layout params only. attachToParent true needs a non-null
    // parent, because parent is dereferenced below.
    View root = inflater.inflate(R.layout.linear_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * flagReasonName is the single required child. The cast of the root to LinearLayout happens only after
   * flagReasonName is found.
   */
  @NonNull
  public static LinearTextBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // flagReasonName is looked up under the id textView, not under an id of its own name.
      id = R.id.textView;
      TextView flagReasonName = ViewBindings.findChildViewById(rootView, id);
      if (flagReasonName == null) {
        break missingId;
      }

      return new LinearTextBinding((LinearLayout) rootView, flagReasonName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
