/*
 * Binds the item_stop layout, a LinearLayout root holding a stop container, a name label, two
 * indicator images, two image buttons and a RecyclerView. inflate builds the tree and passes it to
 * bind, which resolves all seven children in order and throws on the first one absent, so every
 * public field of a returned binding is non-null. The RecyclerView field is only a view reference:
 * no adapter or layout manager is set on it here.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class ItemStopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout stopContainer;

  @NonNull
  public final TextView stopNameText;

  @NonNull
  public final ImageView nearbyIndicator;

  @NonNull
  public final ImageView affectedIndicator;

  @NonNull
  public final ImageView previewButton;

  @NonNull
  public final ImageView stopOptionsButton;

  /**
   * Nested list inside each stop row; this binding only locates it.
   */
  @NonNull
  public final RecyclerView transfersRecycler;

  private ItemStopBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout stopContainer,
      @NonNull TextView stopNameText,
      @NonNull ImageView nearbyIndicator,
      @NonNull ImageView affectedIndicator,
      @NonNull ImageView previewButton,
      @NonNull ImageView stopOptionsButton,
      @NonNull RecyclerView transfersRecycler) {
    this.rootView = rootView;
    this.stopContainer = stopContainer;
    this.stopNameText = stopNameText;
    this.nearbyIndicator = nearbyIndicator;
    this.affectedIndicator = affectedIndicator;
    this.previewButton = previewButton;
    this.stopOptionsButton = stopOptionsButton;
    this.transfersRecycler = transfersRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false for attachment, so the returned root is the row itself and parent
    // only shapes its layout parameters.
    View root = inflater.inflate(R.layout.item_stop, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStopBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups share id, which always holds the ID of the lookup last tried. If
    // transfers_recycler alone is absent, the six earlier views are found and discarded, and the
    // error names transfers_recycler.
    missingId: {
      id = R.id.stop_container;
      LinearLayout stopContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopContainer == null) {
        break missingId;
      }

      id = R.id.stop_name_text;
      TextView stopNameText = ViewBindings.findChildViewById(rootView, id);
      if (stopNameText == null) {
        break missingId;
      }

      id = R.id.nearby_indicator;
      ImageView nearbyIndicator = ViewBindings.findChildViewById(rootView, id);
      if (nearbyIndicator == null) {
        break missingId;
      }

      id = R.id.affected_indicator;
      ImageView affectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (affectedIndicator == null) {
        break missingId;
      }

      id = R.id.preview_button;
      ImageView previewButton = ViewBindings.findChildViewById(rootView, id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.stop_options_button;
      ImageView stopOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (stopOptionsButton == null) {
        break missingId;
      }

      id = R.id.transfers_recycler;
      RecyclerView transfersRecycler = ViewBindings.findChildViewById(rootView, id);
      if (transfersRecycler == null) {
        break missingId;
      }

      // Casting fails with ClassCastException if the root is not a LinearLayout.
      return new ItemStopBinding((LinearLayout) rootView, stopContainer, stopNameText, nearbyIndicator, affectedIndicator, previewButton, stopOptionsButton, transfersRecycler);
    }
    // Resource name of the failing ID, used only to build the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
