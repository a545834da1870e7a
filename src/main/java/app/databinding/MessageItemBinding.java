/*
 * Binds the message_item layout, a LinearLayout root with an icon image view and two text views.
 * The only inflate entry takes an explicit parent and attach flag and forwards the new root to
 * bind, which also serves trees inflated elsewhere. bind throws if any of the three children is
 * absent.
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

/** One inbox message: icon, title and content. */
public final class MessageItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView messageIcon;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final TextView messageContent;

  private MessageItemBinding(@NonNull LinearLayout rootView, @NonNull SimpleDraweeView messageIcon,
      @NonNull TextView messageTitle, @NonNull TextView messageContent) {
    this.rootView = rootView;
    this.messageIcon = messageIcon;
    this.messageTitle = messageTitle;
    this.messageContent = messageContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing null as parent is allowed when attachToParent is false; when it is true,
    // parent.addView needs a non-null parent.
    View root = inflater.inflate(R.layout.message_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups go icon, title, content, and a break leaves id on the first one missing. So a
      // layout lacking both title and content reports message_title.
      id = R.id.message_icon;
      SimpleDraweeView messageIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageIcon == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      id = R.id.message_content;
      TextView messageContent = ViewBindings.findChildViewById(rootView, id);
      if (messageContent == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which fails with ClassCastException for any other root
      // type.
      return new MessageItemBinding((LinearLayout) rootView, messageIcon, messageTitle, messageContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
