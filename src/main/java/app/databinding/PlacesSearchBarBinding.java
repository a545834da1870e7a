/*
 * Binds the places_search_bar layout, a LinearLayout root with a back image, a text input and a
 * clear image. Either inflate overload produces the tree and delegates to bind. bind resolves
 * back_button, search_input and clear_button in that order and throws naming the first one absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class PlacesSearchBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageView clearButton;

  private PlacesSearchBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView backButton,
      @NonNull EditText searchInput,
      @NonNull ImageView clearButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.searchInput = searchInput;
    this.clearButton = clearButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlacesSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, nothing attached, and the result is bound directly.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlacesSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater so this call always returns the search bar's own root
    // for bind.
    View root = inflater.inflate(R.layout.places_search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlacesSearchBarBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes its ID to id first. For example, with back_button and search_input
    // present but clear_button absent, the break leaves id as R.id.clear_button for the message
    // below.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.clear_button;
      ImageView clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new PlacesSearchBarBinding((LinearLayout) rootView, backButton, searchInput, clearButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
