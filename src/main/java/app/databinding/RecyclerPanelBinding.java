/*
 * Wraps recycler_panel, a RelativeLayout root with nine descendant views of frame, image, list,
 * linear, relative and text types. inflate creates the tree and passes it to bind. bind resolves
 * the nine ids in order and builds the binding only when all are present. Otherwise the labeled
 * block exits early, and a NullPointerException names the first id not found. Every field is
 * final, so a binding always reflects the tree it was bound from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class RecyclerPanelBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ImageView headerArrow;

  @NonNull
  public final RecyclerView itemRecycler;

  @NonNull
  public final LinearLayout items;

  /**
   * A RelativeLayout found by id, distinct from rootView even though both have the same type.
   */
  @NonNull
  public final RelativeLayout panelHeader;

  @NonNull
  public final TextView panelHeaderText;

  /**
   * Image view class from the Fresco image library. The element at panel_image must be this class,
   * or its typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SimpleDraweeView panelImage;

  @NonNull
  public final TextView panelText;

  @NonNull
  public final TextView panelTitle;

  public RecyclerPanelBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout content,
      @NonNull ImageView headerArrow, @NonNull RecyclerView itemRecycler,
      @NonNull LinearLayout items, @NonNull RelativeLayout panelHeader,
      @NonNull TextView panelHeaderText, @NonNull SimpleDraweeView panelImage,
      @NonNull TextView panelText, @NonNull TextView panelTitle) {
    this.rootView = rootView;
    this.content = content;
    this.headerArrow = headerArrow;
    this.itemRecycler = itemRecycler;
    this.items = items;
    this.panelHeader = panelHeader;
    this.panelHeaderText = panelHeaderText;
    this.panelImage = panelImage;
    this.panelText = panelText;
    this.panelTitle = panelTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false gives the root parent-based layout params without
    // adding it. It is attached below only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.recycler_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerPanelBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup and breaks out on null, so the code after the block always
    // reports the first missing child. For example, with content and header_arrow present but
    // item_recycler absent, it reports item_recycler.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      id = R.id.header_arrow;
      ImageView headerArrow = ViewBindings.findChildViewById(rootView, id);
      if (headerArrow == null) {
        break missingId;
      }
      id = R.id.item_recycler;
      // The generic lookup is narrowed to RecyclerView at this assignment, so a mismatched element
      // class throws ClassCastException rather than breaking out.
      RecyclerView itemRecycler = ViewBindings.findChildViewById(rootView, id);
      if (itemRecycler == null) {
        break missingId;
      }
      id = R.id.items;
      LinearLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }
      id = R.id.panel_header;
      RelativeLayout panelHeader = ViewBindings.findChildViewById(rootView, id);
      if (panelHeader == null) {
        break missingId;
      }
      id = R.id.panel_header_text;
      TextView panelHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (panelHeaderText == null) {
        break missingId;
      }
      id = R.id.panel_image;
      SimpleDraweeView panelImage = ViewBindings.findChildViewById(rootView, id);
      if (panelImage == null) {
        break missingId;
      }
      id = R.id.panel_text;
      TextView panelText = ViewBindings.findChildViewById(rootView, id);
      if (panelText == null) {
        break missingId;
      }
      id = R.id.panel_title;
      TextView panelTitle = ViewBindings.findChildViewById(rootView, id);
      if (panelTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The root is cast only here, so a
      // non-RelativeLayout root surfaces as ClassCastException after the lookups pass.
      return new RecyclerPanelBinding((RelativeLayout) rootView, content, headerArrow,
          itemRecycler, items, panelHeader, panelHeaderText, panelImage, panelText, panelTitle);
    }
    // getResourceName resolves the failing id to its resource name, which is appended to the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
