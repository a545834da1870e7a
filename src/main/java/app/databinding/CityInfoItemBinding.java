/*
 * Gives typed access to the card, title and description views of the city_info_item layout, whose
 * root is a FrameLayout. Both inflate overloads build the view tree and pass its root to bind.
 * bind resolves every child once, so callers read the public fields instead of searching the tree
 * again. Instances come only from bind, so all fields are non-null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class CityInfoItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView description;

  private CityInfoItemBinding(@NonNull FrameLayout rootView,
      @NonNull CardView card,
      @NonNull TextView title,
      @NonNull TextView description) {
    this.rootView = rootView;
    this.card = card;
    this.title = title;
    this.description = description;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CityInfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CityInfoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params from it.
    // Attaching is left to the addView below, so attachToParent = true needs a non-null parent.
    View root = inflater.inflate(R.layout.city_info_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CityInfoItemBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID before the lookup, so the first null lookup breaks out with id
    // naming that view. For example, a missing description leaves id = R.id.description.
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      return new CityInfoItemBinding((FrameLayout) rootView, card, title, description);
    }
    // The ID always comes from R, so getResourceName resolves it to its package:type/entry name
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
