/*
 * Typed access to the activity_messages layout: a LinearLayout root holding an included toolbar, a
 * message list and an EmptyView. bind finds them in that order, wraps the toolbar in
 * LinearToolbarBinding, and throws naming the first absent id. inflate creates the tree and hands
 * it to bind.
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
import com.fenrevo.fenrevo.views.EmptyView;

public final class ActivityMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same binding type that ActivityChatBinding uses for toolbar_layout, so both screens expose
   * their toolbar through one type.
   */
  @NonNull
  public final LinearToolbarBinding toolbarLayout;

  @NonNull
  public final RecyclerView messagesRecycler;

  /**
   * A custom view class; bind's assignment throws ClassCastException if the view at empty_view is
   * of another class.
   */
  @NonNull
  public final EmptyView emptyView;

  private ActivityMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearToolbarBinding toolbarLayout, @NonNull RecyclerView messagesRecycler,
      @NonNull EmptyView emptyView) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.messagesRecycler = messagesRecycler;
    this.emptyView = emptyView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_messages, parent, false);
    if (attachToParent) {
      // Added to parent before bind, so if bind throws the root remains attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessagesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar_layout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      LinearToolbarBinding binding_toolbarLayout = LinearToolbarBinding.bind(toolbarLayout);

      id = R.id.messages_recycler;
      RecyclerView messagesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (messagesRecycler == null) {
        break missingId;
      }

      id = R.id.empty_view;
      // Last lookup; on success the constructor gets all three children plus the root.
      EmptyView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      return new ActivityMessagesBinding((LinearLayout) rootView, binding_toolbarLayout, messagesRecycler, emptyView);
    }
    // For example, with empty_view absent, id is R.id.empty_view and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
