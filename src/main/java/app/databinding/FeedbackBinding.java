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

public final class FeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText commentTextBox;

  @NonNull
  public final MaterialButton sendButton;

  private FeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull EditText commentTextBox,
      @NonNull MaterialButton sendButton) {
    this.rootView = rootView;
    this.commentTextBox = commentTextBox;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent if one is given. The root is attached only through the
    // addView below, and only when requested.
    View root = inflater.inflate(R.layout.feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackBinding bind(@NonNull View rootView) {
    int id;
    // The comment box is checked first, then the send button. A break leaves id on the first
    // absent view, so a layout lacking both reports comment_text_box.
    missingId: {
      id = R.id.comment_text_box;
      EditText commentTextBox = ViewBindings.findChildViewById(rootView, id);
      if (commentTextBox == null) {
        break missingId;
      }

      id = R.id.send_button;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // The cast requires the feedback layout's root to be a LinearLayout.
      return new FeedbackBinding((LinearLayout) rootView, commentTextBox, sendButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
