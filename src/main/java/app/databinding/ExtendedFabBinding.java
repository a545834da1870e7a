/*
 * Wraps the extended_fab layout. inflate builds the view tree and passes it to bind, which looks
 * up the button and text children by id and keeps them, with the root, in final public fields. The
 * root itself serves as cameraFabLayout, so only two lookups can fail, and a failure ends in a
 * NullPointerException that names the missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrevo.fenrevo.R;

public final class ExtendedFabBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final RelativeLayout cameraFabLayout;

  @NonNull
  public final ExtendedFloatingActionButton extendeFabButton;

  @NonNull
  public final TextView ticketText;

  public ExtendedFabBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout cameraFabLayout,
      @NonNull ExtendedFloatingActionButton extendeFabButton, @NonNull TextView ticketText) {
    this.rootView = rootView;
    this.cameraFabLayout = cameraFabLayout;
    this.extendeFabButton = extendeFabButton;
    this.ticketText = ticketText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExtendedFabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToParent false lets parent supply layout params without
    // adding the view. The view is added below only on request, and a true flag then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.extended_fab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExtendedFabBinding bind(@NonNull View rootView) {
    RelativeLayout cameraFabLayout = (RelativeLayout) rootView;

    // Holds the id of the current lookup, so after a break it names the first child not found.
    int id;
    missingId: {
      id = R.id.extende_fab_button;
      ExtendedFloatingActionButton extendeFabButton = ViewBindings.findChildViewById(rootView, id);
      if (extendeFabButton == null) {
        break missingId;
      }

      id = R.id.ticket_text;
      TextView ticketText = ViewBindings.findChildViewById(rootView, id);
      if (ticketText == null) {
        break missingId;
      }

      return new ExtendedFabBinding(cameraFabLayout, cameraFabLayout, extendeFabButton,
          ticketText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
