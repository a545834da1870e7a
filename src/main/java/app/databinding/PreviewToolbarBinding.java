/*
 * Binds the preview_toolbar layout, a LinearLayout root with a back image, a title and an action
 * image. Unlike the other children, toolbarLayout is not looked up: bind casts the root to
 * LinearLayout and stores that same object in both rootView and toolbarLayout. The three child
 * lookups then run in order, and the first absent one ends bind with a NullPointerException naming
 * it.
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

public final class PreviewToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same view as rootView, as assigned by bind.
   */
  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final ImageView actionButton;

  private PreviewToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toolbarLayout,
      @NonNull ImageView backButton,
      @NonNull TextView toolbarTitle,
      @NonNull ImageView actionButton) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.backButton = backButton;
    this.toolbarTitle = toolbarTitle;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preview_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast directly because findChildViewById only searches below the root and could
      // not return it. A root that is not a LinearLayout throws ClassCastException here, before
      // any lookup.
      LinearLayout toolbarLayout = (LinearLayout) rootView;

      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // A null here after two successes leaves id as R.id.action_button for the message.
      id = R.id.action_button;
      ImageView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      return new PreviewToolbarBinding((LinearLayout) rootView, toolbarLayout, backButton, toolbarTitle, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
