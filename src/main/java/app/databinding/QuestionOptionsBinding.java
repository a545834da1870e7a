/*
 * Binds the question_options layout: a LinearLayout root plus a RecyclerView and a send button,
 * both found by id. Both inflate methods end in bind, and bind can also take a view inflated
 * elsewhere. bind either returns an instance with every field set or throws a NullPointerException
 * naming the first id it could not find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class QuestionOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewOptions;

  @NonNull
  public final MaterialButton buttonSend;

  private QuestionOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewOptions,
      @NonNull MaterialButton buttonSend) {
    this.rootView = rootView;
    this.recyclerViewOptions = recyclerViewOptions;
    this.buttonSend = buttonSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. parent only supplies layout parameters for the root,
    // and the root is added to it by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.question_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionOptionsBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still holding the id that was missing. The
    // code after the block turns it into a readable resource name.
    missingId: {
      id = R.id.recycler_view_options;
      RecyclerView recyclerViewOptions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewOptions == null) {
        break missingId;
      }

      id = R.id.button_send;
      MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      return new QuestionOptionsBinding((LinearLayout) rootView, recyclerViewOptions, buttonSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
