/*
 * Typed access to the activity_chat layout under a LinearLayout root, including an included
 * toolbar wrapped in a LinearToolbarBinding. bind looks each view up in order and throws naming
 * the first missing id. Both inflate overloads end in bind; the one-argument form passes no
 * parent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Created from the view at toolbar_layout, so its fields refer into that included layout rather
   * than the chat root.
   */
  @NonNull
  public final LinearToolbarBinding toolbarLayout;

  @NonNull
  public final RecyclerView chatRecycler;

  @NonNull
  public final TextView quoteText;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final MaterialButton sendButton;

  /**
   * Private, reached only from bind once all references are found.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull LinearToolbarBinding toolbarLayout,
      @NonNull RecyclerView chatRecycler, @NonNull TextView quoteText, @NonNull EditText messageInput,
      @NonNull MaterialButton sendButton) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.chatRecycler = chatRecycler;
    this.quoteText = quoteText;
    this.messageInput = messageInput;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false here even when attaching, so inflate returns the layout root that bind
    // expects.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order; a break leaves id at the view that was missing.
    missingId: {
      id = R.id.toolbar_layout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      LinearToolbarBinding binding_toolbarLayout = LinearToolbarBinding.bind(toolbarLayout);

      // The recycler gets no adapter or layout manager here; that is left to whatever code uses
      // the binding.
      id = R.id.chat_recycler;
      RecyclerView chatRecycler = ViewBindings.findChildViewById(rootView, id);
      if (chatRecycler == null) {
        break missingId;
      }

      id = R.id.quote_text;
      TextView quoteText = ViewBindings.findChildViewById(rootView, id);
      if (quoteText == null) {
        break missingId;
      }

      id = R.id.message_input;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.send_button;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // This cast fails with ClassCastException if the layout root is not a LinearLayout.
      return new ActivityChatBinding((LinearLayout) rootView, binding_toolbarLayout, chatRecycler, quoteText,
          messageInput, sendButton);
    }
    // For example, without send_button every earlier lookup succeeds and the message names
    // send_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
