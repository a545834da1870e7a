/*
 * Binds the options_toolbar layout: a LinearLayout root containing an AppCompat Toolbar, a title,
 * an options image and a divider view. inflate builds the tree and hands it to bind, which
 * resolves the four children in that order. The first one absent ends the search with a
 * NullPointerException carrying its resource name, so a returned binding has every field filled.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class OptionsToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView optionsTitle;

  @NonNull
  public final ImageView optionsButton;

  @NonNull
  public final View toolbarDivider;

  private OptionsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar,
      @NonNull TextView optionsTitle,
      @NonNull ImageView optionsButton,
      @NonNull View toolbarDivider) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.optionsTitle = optionsTitle;
    this.optionsButton = optionsButton;
    this.toolbarDivider = toolbarDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches: passing parent only supplies layout parameters, and
    // attachToParent alone decides the addView below.
    View root = inflater.inflate(R.layout.options_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The Toolbar is looked up among the root's descendants, so it must sit inside the root
      // rather than be the root.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.options_title;
      TextView optionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionsTitle == null) {
        break missingId;
      }

      id = R.id.options_button;
      ImageView optionsButton = ViewBindings.findChildViewById(rootView, id);
      if (optionsButton == null) {
        break missingId;
      }

      // Last lookup. Reaching it means the three earlier views were found, and a null here makes
      // the error name toolbar_divider.
      id = R.id.toolbar_divider;
      View toolbarDivider = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDivider == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new OptionsToolbarBinding((LinearLayout) rootView, toolbar, optionsTitle, optionsButton, toolbarDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
