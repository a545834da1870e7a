/*
 * Binds an already-built view tree whose LinearLayout root holds a Toolbar, an
 * AutoCompleteTextView search input, an ImageView, a CardView and a FrameLayout. The class offers
 * only bind, so callers pass in a root created elsewhere. bind looks up the five children in
 * order. It either returns a binding holding them or throws a NullPointerException naming the
 * first id it could not find.
 */
package app.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;

public final class SearchCardBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AutoCompleteTextView searchInput;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final FrameLayout cardFrame;

  public SearchCardBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull AutoCompleteTextView searchInput, @NonNull ImageView imageView,
      @NonNull CardView cardView, @NonNull FrameLayout cardFrame) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.searchInput = searchInput;
    this.imageView = imageView;
    this.cardView = cardView;
    this.cardFrame = cardFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // If toolbar and searchInput are found but imageView is not, id is R.id.imageView when the
    // break reaches the throw, and cardView and cardFrame are never looked up.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.searchInput;
      AutoCompleteTextView searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.cardFrame;
      FrameLayout cardFrame = ViewBindings.findChildViewById(rootView, id);
      if (cardFrame == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five lookups succeed, so a wrong root type
      // shows up as ClassCastException.
      return new SearchCardBinding((LinearLayout) rootView, toolbar, searchInput, imageView,
          cardView, cardFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
