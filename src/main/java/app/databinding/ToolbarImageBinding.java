/*
 * Binds a Toolbar-rooted tree with two ImageViews and a header TextView; the root serves as both
 * the rootView field and the toolbar field. bind is the only factory: it casts the root first,
 * then requires firstImage, actionImage and headerText in that order. It throws a
 * NullPointerException naming the first one missing.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;

public final class ToolbarImageBinding implements ViewBinding {
  @NonNull
  public final Toolbar rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView actionImage;

  @NonNull
  public final TextView headerText;

  public ToolbarImageBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar,
      @NonNull ImageView firstImage, @NonNull ImageView actionImage,
      @NonNull TextView headerText) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.firstImage = firstImage;
    this.actionImage = actionImage;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarImageBinding bind(@NonNull View rootView) {
    // The root view itself is the toolbar.
    Toolbar toolbar = (Toolbar) rootView;
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Because of the Toolbar cast before this block, a non-Toolbar root fails with
    // ClassCastException before any child is checked. For example, if firstImage is found but
    // actionImage is missing, the message names actionImage.
    missingId: {
      id = R.id.firstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.actionImage;
      ImageView actionImage = ViewBindings.findChildViewById(rootView, id);
      if (actionImage == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      return new ToolbarImageBinding(toolbar, toolbar, firstImage, actionImage, headerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
