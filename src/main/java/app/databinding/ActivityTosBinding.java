/*
 * Gives typed access to the five required children of the activity_tos layout, whose root is a
 * LinearLayout. inflate builds the layout and passes the root to bind. bind resolves the children
 * in a fixed order and throws on the first one missing, so every field of a returned instance is
 * set.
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
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityTosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainText;

  @NonNull
  public final TextView tosLabel;

  @NonNull
  public final MaterialButton acceptButton;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView loadingTxt;

  /**
   * Only bind calls this, once all five children are found; the final fields never change
   * afterwards.
   */
  private ActivityTosBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mainText,
      @NonNull TextView tosLabel,
      @NonNull MaterialButton acceptButton,
      @NonNull ProgressBar loadingBar,
      @NonNull TextView loadingTxt) {
    this.rootView = rootView;
    this.mainText = mainText;
    this.tosLabel = tosLabel;
    this.acceptButton = acceptButton;
    this.loadingBar = loadingBar;
    this.loadingTxt = loadingTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTosBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any parent given here only shapes the root's layout params. Attaching is done below, so that
    // inflate returns the root itself.
    View root = inflater.inflate(R.layout.activity_tos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTosBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; on a break it names the view that was not found. For example,
    // it is R.id.accept_button when both text views exist but the button does not.
    int id;
    missingId: {
      id = R.id.main_text;
      TextView mainText = ViewBindings.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      id = R.id.tos_label;
      TextView tosLabel = ViewBindings.findChildViewById(rootView, id);
      if (tosLabel == null) {
        break missingId;
      }

      id = R.id.accept_button;
      MaterialButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.loading_bar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.loading_txt;
      TextView loadingTxt = ViewBindings.findChildViewById(rootView, id);
      if (loadingTxt == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityTosBinding((LinearLayout) rootView, mainText, tosLabel, acceptButton, loadingBar, loadingTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
