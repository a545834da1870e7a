/*
 * Binds the occupancy_item layout, a LinearLayout row with an icon, a title, a subtitle and a
 * radio button. Both inflate overloads end in bind, which looks up the four children in that
 * order. The first null result stops the search and becomes a NullPointerException naming that
 * view, so callers never get a binding with a missing field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class OccupancyItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final RadioButton radioButton;

  private OccupancyItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView icon,
      @NonNull TextView title,
      @NonNull TextView subtitle,
      @NonNull RadioButton radioButton) {
    this.rootView = rootView;
    this.icon = icon;
    this.title = title;
    this.subtitle = subtitle;
    this.radioButton = radioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OccupancyItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row is created detached and without parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OccupancyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.occupancy_item, parent, false);
    // parent must be non-null here; the inflater itself was told not to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OccupancyItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Worked case: if icon and title exist but subtitle does not, id is R.id.subtitle at the
      // break and radio_button is never looked up.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.radio_button;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      // The cast requires the root itself to be a LinearLayout.
      return new OccupancyItemBinding((LinearLayout) rootView, icon, title, subtitle, radioButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
