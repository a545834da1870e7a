/*
 * Binds the action_toolbar layout, a LinearLayout holding a back button, a title and two action
 * image buttons. bind resolves each view by id in a fixed order and stops at the first one
 * missing, throwing with that id's resource name. The inflate overloads create the tree and
 * delegate to bind.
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

public final class ActionToolbarBinding implements ViewBinding {
  /**
   * Returned by getRoot; the four child fields all lie in its subtree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView actionButton;

  @NonNull
  public final ImageView secondaryActionButton;

  /**
   * Private, so instances come only from bind, which passes every reference non-null.
   */
  private ActionToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView backButton,
      @NonNull TextView title,
      @NonNull ImageView actionButton,
      @NonNull ImageView secondaryActionButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.title = title;
    this.actionButton = actionButton;
    this.secondaryActionButton = secondaryActionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.action_toolbar, parent, false);
    if (attachToParent) {
      // Attached before bind runs, so if bind throws the root stays in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionToolbarBinding bind(@NonNull View rootView) {
    int id;
    // When several views are missing, only the first in this order is reported. For example, with
    // both title and action_button absent, the title id is named.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.action_button;
      ImageView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.secondary_action_button;
      ImageView secondaryActionButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryActionButton == null) {
        break missingId;
      }

      return new ActionToolbarBinding((LinearLayout) rootView, backButton, title, actionButton, secondaryActionButton);
    }
    // getResourceName gives a name in package:id/entry form, for example ending in id/title when
    // title is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
