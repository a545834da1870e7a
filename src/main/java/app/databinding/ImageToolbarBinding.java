/*
 * Binds image_toolbar, a LinearLayout root containing an androidx Toolbar, two ImageViews and a
 * TextView. inflate loads the layout and calls bind. bind finds toolbar, back_button,
 * toolbar_title and toolbar_image in that order and throws naming the first one missing. The
 * binding only holds references; the owner sets content and click handling.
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

public final class ImageToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * toolbar is a child found by ID, not the root; getRoot returns the surrounding LinearLayout.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final ImageView toolbarImage;

  private ImageToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar,
      @NonNull ImageView backButton,
      @NonNull TextView toolbarTitle,
      @NonNull ImageView toolbarImage) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.backButton = backButton;
    this.toolbarTitle = toolbarTitle;
    this.toolbarImage = toolbarImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters. With attachToParent true, parent must be
    // non-null for the add below.
    View root = inflater.inflate(R.layout.image_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageToolbarBinding bind(@NonNull View rootView) {
    int id;
    // If toolbar is present but back_button is not, the break leaves id at R.id.back_button. The
    // exception then names back_button, and the title and image are never searched.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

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

      id = R.id.toolbar_image;
      ImageView toolbarImage = ViewBindings.findChildViewById(rootView, id);
      if (toolbarImage == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ImageToolbarBinding((LinearLayout) rootView, toolbar, backButton, toolbarTitle, toolbarImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
