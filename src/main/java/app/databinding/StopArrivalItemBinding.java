/*
 * Binds the stop_arrival_item layout to four children under a LinearLayout root: a plain View, two
 * texts and an image. The inflate overloads build and optionally attach the tree before handing it
 * to bind. bind looks up the children in field order and returns a binding only when all are
 * present. A missing child is reported by the resource name of its ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class StopArrivalItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so bind accepts any view class under route_color_view.
   */
  @NonNull
  public final View routeColorView;

  @NonNull
  public final TextView routeNameText;

  @NonNull
  public final TextView routeDescText;

  @NonNull
  public final ImageView deleteButton;

  private StopArrivalItemBinding(@NonNull LinearLayout rootView,
      @NonNull View routeColorView,
      @NonNull TextView routeNameText,
      @NonNull TextView routeDescText,
      @NonNull ImageView deleteButton) {
    this.rootView = rootView;
    this.routeColorView = routeColorView;
    this.routeNameText = routeNameText;
    this.routeDescText = routeDescText;
    this.deleteButton = deleteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopArrivalItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopArrivalItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false, so the root is returned rather than the parent; the
    // parent argument only shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.stop_arrival_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopArrivalItemBinding bind(@NonNull View rootView) {
    // Holds the last ID tried. For example, if delete_button is the missing one, the three earlier
    // lookups pass and the message names delete_button.
    int id;
    missingId: {
      id = R.id.route_color_view;
      View routeColorView = ViewBindings.findChildViewById(rootView, id);
      if (routeColorView == null) {
        break missingId;
      }

      id = R.id.route_name_text;
      TextView routeNameText = ViewBindings.findChildViewById(rootView, id);
      if (routeNameText == null) {
        break missingId;
      }

      id = R.id.route_desc_text;
      TextView routeDescText = ViewBindings.findChildViewById(rootView, id);
      if (routeDescText == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type fails this cast.
      return new StopArrivalItemBinding((LinearLayout) rootView, routeColorView, routeNameText, routeDescText, deleteButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
