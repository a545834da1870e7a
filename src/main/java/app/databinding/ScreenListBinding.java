/*
 * Gives typed access to the views of the screen_list layout, so callers need no findViewById calls
 * of their own. The inflate overloads build the view tree and hand its root to bind. bind looks up
 * each required child by ID, wraps the toolbar child in its own nested binding, and stores the
 * results in final public fields. A binding is produced only when every child is found; otherwise
 * bind throws, so no field is null once construction succeeds.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

/** A list screen: toolbar, optional search field, progress, list, empty text and one action button. */
public final class ScreenListBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot as the view to attach or
   * display.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding built from the toolbar_layout child rather than a raw view, so the toolbar's
   * own children are reached through it.
   */
  @NonNull
  public final LinearToolbarBinding toolbarLayout;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton actionButton;

  private ScreenListBinding(@NonNull LinearLayout rootView, @NonNull LinearToolbarBinding toolbarLayout,
      @NonNull EditText searchInput, @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull TextView emptyText, @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.searchInput = searchInput;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.emptyText = emptyText;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * detached.
   */
  @NonNull
  public static ScreenListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout parameters. Attach is
    // false so the returned view is the layout's own root and not the parent; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.screen_list, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenListBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, and each step assigns it before its lookup, so after a break
    // it names the first missing child. For example, if search_input is absent, the toolbar step
    // succeeds, id becomes R.id.search_input, and the message names that resource.
    int id;
    missingId: {
      id = R.id.toolbar_layout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      LinearToolbarBinding binding_toolbarLayout = LinearToolbarBinding.bind(toolbarLayout);

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a root of any other type passed to
      // bind fails here with ClassCastException.
      return new ScreenListBinding((LinearLayout) rootView, binding_toolbarLayout, searchInput, progressBar,
          recyclerView, emptyText, actionButton);
    }
    // Reached only by a break; getResourceName turns the numeric ID into its package-qualified
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
