/*
 * Binds the search_bar layout, whose RelativeLayout root holds a search field with delete and
 * search buttons, an extended floating action button, map and overlay containers, and an included
 * search content layout. inflate builds the tree and delegates to bind. bind resolves each id in a
 * fixed order, wraps the include in its own SearchContentBinding, and throws naming the first
 * missing id; otherwise every field is non-null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.fenrevo.fenrevo.R;

public final class SearchBarBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final SearchContentBinding content;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final ExtendedFloatingActionButton fabExtended;

  @NonNull
  public final FrameLayout sheetMapOverlay;

  @NonNull
  public final FrameLayout mapContainer;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final AutoCompleteTextView searchText;

  /**
   * This is the same object as rootView: there is no lookup for it, and the root itself is cast
   * and passed twice.
   */
  @NonNull
  public final RelativeLayout searchbar;

  @NonNull
  public final MaterialButton searchbarButton;

  /**
   * Parameter order follows bind's lookup order, not field order. rootView and searchbar both
   * receive the root, so a direct caller should pass the same layout for both.
   */
  public SearchBarBinding(@NonNull RelativeLayout rootView,
      @NonNull SearchContentBinding content, @NonNull AutoCompleteTextView searchText,
      @NonNull MaterialButton deleteButton, @NonNull MaterialButton searchbarButton,
      @NonNull RelativeLayout searchbar, @NonNull FrameLayout sheetMapOverlay,
      @NonNull ExtendedFloatingActionButton fabExtended, @NonNull FrameLayout mapContainer,
      @NonNull FrameLayout overlayContainer) {
    this.rootView = rootView;
    this.content = content;
    this.deleteButton = deleteButton;
    this.fabExtended = fabExtended;
    this.sheetMapOverlay = sheetMapOverlay;
    this.mapContainer = mapContainer;
    this.overlayContainer = overlayContainer;
    this.searchText = searchText;
    this.searchbar = searchbar;
    this.searchbarButton = searchbarButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params at inflation. Attaching is done by addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchBarBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in 'id' for the error below.
    int id;
    missingId: {
      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // Only the include's root is checked here; its inner views are resolved by
      // SearchContentBinding.bind, and this binding reaches them through content.
      SearchContentBinding binding_content = SearchContentBinding.bind(content);

      id = R.id.searchText;
      AutoCompleteTextView searchText = ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.searchbarButton;
      MaterialButton searchbarButton = ViewBindings.findChildViewById(rootView, id);
      if (searchbarButton == null) {
        break missingId;
      }

      // No missing-view check applies to the root. A root that isn't a RelativeLayout fails this
      // cast with ClassCastException instead of the missing-view error.
      RelativeLayout searchbar = (RelativeLayout) rootView;

      id = R.id.sheetMapOverlay;
      FrameLayout sheetMapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sheetMapOverlay == null) {
        break missingId;
      }

      id = R.id.fabExtended;
      ExtendedFloatingActionButton fabExtended = ViewBindings.findChildViewById(rootView, id);
      if (fabExtended == null) {
        break missingId;
      }

      id = R.id.mapContainer;
      FrameLayout mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.overlayContainer;
      FrameLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      return new SearchBarBinding(searchbar, binding_content, searchText, deleteButton,
          searchbarButton, searchbar, sheetMapOverlay, fabExtended, mapContainer,
          overlayContainer);
    }
    // id names the lookup that broke out, for example R.id.fabExtended when every view before it
    // was present. The resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
