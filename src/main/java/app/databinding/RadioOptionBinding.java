/*
 * Binds the radio_option layout: a LinearLayout root holding a MaterialRadioButton and a TextView
 * label. inflate builds the tree, attaches it only when asked, and passes it to bind. bind
 * requires both children and fails on the first one missing.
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

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.fenrevo.fenrevo.R;

public final class RadioOptionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final MaterialRadioButton radiobutton;

  @NonNull
  public final TextView tvOption;

  public RadioOptionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialRadioButton radiobutton, @NonNull TextView tvOption) {
    this.rootView = rootView;
    this.radiobutton = radiobutton;
    this.tvOption = tvOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false takes layout params from parent without adding the view.
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.radio_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * radiobutton is checked before tvOption, so if both are missing only radiobutton is named.
   */
  @NonNull
  public static RadioOptionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // radiobutton comes from R.id.optionButton.
      id = R.id.optionButton;
      MaterialRadioButton radiobutton = ViewBindings.findChildViewById(rootView, id);
      if (radiobutton == null) {
        break missingId;
      }

      // tvOption comes from R.id.labelText. Reaching this line means the radio button was already
      // found, so a failure here names labelText.
      id = R.id.labelText;
      TextView tvOption = ViewBindings.findChildViewById(rootView, id);
      if (tvOption == null) {
        break missingId;
      }

      return new RadioOptionBinding((LinearLayout) rootView, radiobutton, tvOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
