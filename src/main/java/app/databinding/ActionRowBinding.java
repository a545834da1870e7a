/*
 * Gives typed access to the views of the action_row layout, so callers need no lookups of their
 * own. inflate builds the tree from R.layout.action_row, attaches it if asked, then passes it to
 * bind. bind looks up each required child by ID in a fixed order and wraps the two included
 * layouts in their own binding types. It returns an instance only when every lookup succeeds;
 * otherwise it throws with the name of the missing ID. All fields are final and set once, so the
 * binding always points at the tree it was built from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrevo.fenrevo.R;

public final class ActionRowBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LinearLayout firstRow;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final LinearLayout secondRow;

  /**
   * Holds a binding object, not a raw View. The included layout's children are reached through
   * that binding's own fields.
   */
  @NonNull
  public final ActionBarBinding firstInclude;

  @NonNull
  public final LinearLayout thirdRow;

  @NonNull
  public final FooterBinding secondInclude;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView label;

  @NonNull
  public final AppCompatButton secondaryButton;

  public ActionRowBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout firstRow,
      @NonNull AppCompatButton primaryButton, @NonNull LinearLayout secondRow,
      @NonNull ActionBarBinding firstInclude, @NonNull LinearLayout thirdRow,
      @NonNull FooterBinding secondInclude, @NonNull View divider, @NonNull TextView label,
      @NonNull AppCompatButton secondaryButton) {
    this.rootView = rootView;
    this.firstRow = firstRow;
    this.primaryButton = primaryButton;
    this.secondRow = secondRow;
    this.firstInclude = firstInclude;
    this.thirdRow = thirdRow;
    this.secondInclude = secondInclude;
    this.divider = divider;
    this.label = label;
    this.secondaryButton = secondaryButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and any attaching is done by addView below. Passing
    // parent still lets the inflater build layout params for the root. When attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.action_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionRowBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the search. Breaking out of this labelled block
    // therefore leaves id holding the first missing ID, so the lookup order decides which one is
    // reported when several are absent.
    missingId: {
      // The firstRow field is filled from the primary_row ID.
      id = R.id.primary_row;
      LinearLayout firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.primary_action_button;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.second_action_row;
      LinearLayout secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.firstInclude;
      View firstInclude = ViewBindings.findChildViewById(rootView, id);
      if (firstInclude == null) {
        break missingId;
      }
      // The include's root view is handed to ActionBarBinding.bind, and the returned binding is
      // what the firstInclude field holds.
      ActionBarBinding binding_firstInclude = ActionBarBinding.bind(firstInclude);

      id = R.id.third_action_row;
      LinearLayout thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      id = R.id.second_include;
      View secondInclude = ViewBindings.findChildViewById(rootView, id);
      if (secondInclude == null) {
        break missingId;
      }
      FooterBinding binding_secondInclude = FooterBinding.bind(secondInclude);

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.secondary_action_button;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast throws ClassCastException if the root
      // passed in is not a FrameLayout.
      return new ActionRowBinding((FrameLayout) rootView, firstRow, primaryButton, secondRow,
          binding_firstInclude, thirdRow, binding_secondInclude, divider, label,
          secondaryButton);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so a missing label view gives a message ending in id/label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
