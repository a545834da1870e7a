/*
 * Gives typed access to the card_form layout: a LinearLayout root with an EditText and a submit
 * MaterialButton. inflate builds the layout and hands the root to bind, which finds both views or
 * throws, naming the first one missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class CardFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final MaterialButton submitButton;

  /**
   * Private; bind is the only way in, so both views are non-null.
   */
  private CardFormBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputField,
      @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.inputField = inputField;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the layout's own root comes back for bind; a non-null parent only
    // contributes layout params.
    View root = inflater.inflate(R.layout.card_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFormBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this block means a lookup returned null. Execution continues at the throw,
    // with id still naming that view.
    missingId: {
      id = R.id.input_field;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.submit_button;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root type throws ClassCastException.
      return new CardFormBinding((LinearLayout) rootView, inputField, submitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
