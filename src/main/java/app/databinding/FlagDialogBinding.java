/*
 * Wraps the flag_dialog layout, a LinearLayout root that holds two TextViews, and exposes those
 * two views as final fields. Callers get an instance from inflate, which inflates the layout and
 * then calls bind. They can also call bind on a view they already have; bind checks each required
 * child before it builds the object.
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

public final class FlagDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badInfoOption;

  @NonNull
  public final TextView inappropriateOption;

  private FlagDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView badInfoOption,
      @NonNull TextView inappropriateOption) {
    this.rootView = rootView;
    this.badInfoOption = badInfoOption;
    this.inappropriateOption = inappropriateOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlagDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlagDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters for the root, but the add is done separately below.
    // When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.flag_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlagDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before searching, in the order bad_info_option then
    // inappropriate_option. A break out of this block therefore leaves id naming the first child
    // that was not found.
    missingId: {
      id = R.id.bad_info_option;
      TextView badInfoOption = ViewBindings.findChildViewById(rootView, id);
      if (badInfoOption == null) {
        break missingId;
      }

      id = R.id.inappropriate_option;
      TextView inappropriateOption = ViewBindings.findChildViewById(rootView, id);
      if (inappropriateOption == null) {
        break missingId;
      }

      return new FlagDialogBinding((LinearLayout) rootView, badInfoOption, inappropriateOption);
    }
    // getResourceName turns the numeric ID into its full resource name for the message. For
    // example, if only inappropriate_option is absent, the message names that ID and no binding is
    // built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
