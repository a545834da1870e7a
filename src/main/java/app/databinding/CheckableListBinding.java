/*
 * Wraps the views of the checkable_list layout (a LinearLayout root holding a checkbox, a button,
 * a RecyclerView and a nested LinearLayout) in final fields. Both inflate overloads end in bind.
 * bind looks up each child by id and builds the binding only when all four are found, so a caller
 * gets either a complete binding or an exception naming the first missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrevo.fenrevo.R;

public final class CheckableListBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout reverseLayout;

  /**
   * Parameters follow bind's lookup order, not field order, so a direct caller must follow this
   * signature. The button passed as actionButton is the view found under the reverseButton id.
   */
  public CheckableListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout reverseLayout,
      @NonNull MaterialButton actionButton, @NonNull RecyclerView recyclerView,
      @NonNull CheckBox checkBox) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.actionButton = actionButton;
    this.recyclerView = recyclerView;
    this.reverseLayout = reverseLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckableListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckableListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent supply layout params for the
    // root's XML attributes, and addView then attaches it. With attachToParent true, parent must
    // be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.checkable_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckableListBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in 'id' for the error below.
    int id;
    missingId: {
      id = R.id.reverseLayout;
      LinearLayout reverseLayout = ViewBindings.findChildViewById(rootView, id);
      if (reverseLayout == null) {
        break missingId;
      }

      id = R.id.reverseButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.checkableRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind must receive the layout's own top view, not a
      // child or a wrapper.
      return new CheckableListBinding((LinearLayout) rootView, reverseLayout, actionButton,
          recyclerView, checkBox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
