/*
 * Gives typed access to the views of the info_panel layout: a toolbar include wrapped in its own
 * binding, label, value and detail texts, and top and footer rows. inflate builds the tree from
 * R.layout.info_panel and passes it to bind. bind checks each required child by ID in order and
 * stops at the first one missing. It also exposes the LinearLayout root a second time as
 * contentLayout. Callers read the final fields and use getRoot to place the panel.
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

public final class InfoPanelBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * A TripToolbarBinding built from the view found under the toolbar ID, not a raw View.
   */
  @NonNull
  public final TripToolbarBinding headerBinding;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final LinearLayout topRow;

  /**
   * Always the same object as rootView, because the lookup helper searches only children and
   * cannot return the root itself.
   */
  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final LinearLayout footerRow;

  public InfoPanelBinding(@NonNull LinearLayout rootView,
      @NonNull TripToolbarBinding headerBinding, @NonNull TextView labelText,
      @NonNull TextView valueText, @NonNull TextView detailText, @NonNull LinearLayout topRow,
      @NonNull LinearLayout contentLayout, @NonNull TextView footerText,
      @NonNull LinearLayout footerRow) {
    this.rootView = rootView;
    this.headerBinding = headerBinding;
    this.labelText = labelText;
    this.valueText = valueText;
    this.detailText = detailText;
    this.topRow = topRow;
    this.contentLayout = contentLayout;
    this.footerText = footerText;
    this.footerRow = footerRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so no container layout params are applied to the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, and any attaching is done by addView below. attachToParent true with
    // a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.info_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The include's root view is found first; only then is it wrapped by
      // TripToolbarBinding.bind, so a missing include breaks out before that call is made.
      id = R.id.toolbar;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      TripToolbarBinding binding_header = TripToolbarBinding.bind(header);

      id = R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.topRow;
      LinearLayout topRow = ViewBindings.findChildViewById(rootView, id);
      if (topRow == null) {
        break missingId;
      }

      // The root layout is exposed a second time as the content layout
      LinearLayout contentLayout = (LinearLayout) rootView;

      // The root was already cast to LinearLayout above. A root of another type throws
      // ClassCastException before footerText and footerRow are checked.
      id = R.id.footerText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.footerRow;
      LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
      if (footerRow == null) {
        break missingId;
      }

      // rootView and contentLayout are the same object, passed twice.
      return new InfoPanelBinding((LinearLayout) rootView, binding_header, labelText, valueText,
          detailText, topRow, contentLayout, footerText, footerRow);
    }
    // Names the first missing ID, e.g. a message ending in id/footerRow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
