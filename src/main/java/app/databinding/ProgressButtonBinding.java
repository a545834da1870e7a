/*
 * Wraps progress_button, a LinearLayout root holding a button, a progress bar, several text views
 * and an inner LinearLayout. inflate creates the tree and hands it to bind. bind looks up the
 * seven children in a fixed order and stops with a NullPointerException naming the first one
 * absent. The root is cast to LinearLayout only when the binding is built. Fields are final and
 * public, so callers read the views directly after one bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrevo.fenrevo.R;

public final class ProgressButtonBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView btnActivity;

  @NonNull
  public final ProgressBar btnLoading;

  @NonNull
  public final TextView btnMessage;

  @NonNull
  public final TextView btnText;

  @NonNull
  public final MaterialButton btnulbuttom;

  @NonNull
  public final TextView btnulspace;

  @NonNull
  public final LinearLayout btnulwidth;

  public ProgressButtonBinding(@NonNull LinearLayout rootView, @NonNull TextView btnActivity,
      @NonNull ProgressBar btnLoading, @NonNull TextView btnMessage, @NonNull TextView btnText,
      @NonNull MaterialButton btnulbuttom, @NonNull TextView btnulspace,
      @NonNull LinearLayout btnulwidth) {
    this.rootView = rootView;
    this.btnActivity = btnActivity;
    this.btnLoading = btnLoading;
    this.btnMessage = btnMessage;
    this.btnText = btnText;
    this.btnulbuttom = btnulbuttom;
    this.btnulspace = btnulspace;
    this.btnulwidth = btnulwidth;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false here lets parent's layout params apply without adding the view. The
    // view is added below only when asked, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressButtonBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, then breaks out of this labeled block on null. The code after the
    // block reads id, so if btn_activity resolves but btn_loading does not, the message names
    // btn_loading.
    missingId: {
      id = R.id.btn_activity;
      TextView btnActivity = ViewBindings.findChildViewById(rootView, id);
      if (btnActivity == null) {
        break missingId;
      }

      id = R.id.btn_loading;
      ProgressBar btnLoading = ViewBindings.findChildViewById(rootView, id);
      if (btnLoading == null) {
        break missingId;
      }

      id = R.id.btn_message;
      TextView btnMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnMessage == null) {
        break missingId;
      }

      id = R.id.btn_text;
      TextView btnText = ViewBindings.findChildViewById(rootView, id);
      if (btnText == null) {
        break missingId;
      }

      id = R.id.btnulbuttom;
      // The result is narrowed to MaterialButton at this assignment, so an element of another
      // class at this id throws ClassCastException here instead of taking the missing-id path.
      MaterialButton btnulbuttom = ViewBindings.findChildViewById(rootView, id);
      if (btnulbuttom == null) {
        break missingId;
      }

      id = R.id.btnulspace;
      TextView btnulspace = ViewBindings.findChildViewById(rootView, id);
      if (btnulspace == null) {
        break missingId;
      }

      id = R.id.btnulwidth;
      LinearLayout btnulwidth = ViewBindings.findChildViewById(rootView, id);
      if (btnulwidth == null) {
        break missingId;
      }

      // The cast runs only after every child is found, so a root that is not a LinearLayout throws
      // ClassCastException rather than the missing-id error.
      return new ProgressButtonBinding((LinearLayout) rootView, btnActivity, btnLoading,
          btnMessage, btnText, btnulbuttom, btnulspace, btnulwidth);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
