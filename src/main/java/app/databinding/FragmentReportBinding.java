/*
 * Holds references to the views of the fragment_report layout. Its LinearLayout root contains
 * TextViews, two RecyclerViews, an EditText, two LinearLayouts, an ImageView, a SimpleDraweeView,
 * a ProgressBar and a MaterialButton. inflate loads the layout and hands the root to bind, which
 * looks up all eleven children by ID and fails on the first one it cannot find. The binding only
 * gathers references; it sets no text, adapters or listeners, so the code that holds it must do
 * that. Because the fields are final, each keeps the same view for the life of the binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView optionNameText;

  @NonNull
  public final RecyclerView optionsList;

  @NonNull
  public final TextView durationsTitle;

  @NonNull
  public final RecyclerView durationsList;

  @NonNull
  public final EditText commentInput;

  /**
   * attachPictureContainer and attachPictureButton are both LinearLayouts found by separate IDs.
   * bind checks that each exists, not that one lies inside the other.
   */
  @NonNull
  public final LinearLayout attachPictureContainer;

  @NonNull
  public final LinearLayout attachPictureButton;

  @NonNull
  public final ImageView attachPictureIcon;

  @NonNull
  public final SimpleDraweeView picturePreview;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton submitButton;

  private FragmentReportBinding(@NonNull LinearLayout rootView,
      @NonNull TextView optionNameText,
      @NonNull RecyclerView optionsList,
      @NonNull TextView durationsTitle,
      @NonNull RecyclerView durationsList,
      @NonNull EditText commentInput,
      @NonNull LinearLayout attachPictureContainer,
      @NonNull LinearLayout attachPictureButton,
      @NonNull ImageView attachPictureIcon,
      @NonNull SimpleDraweeView picturePreview,
      @NonNull ProgressBar progress,
      @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.optionNameText = optionNameText;
    this.optionsList = optionsList;
    this.durationsTitle = durationsTitle;
    this.durationsList = durationsList;
    this.commentInput = commentInput;
    this.attachPictureContainer = attachPictureContainer;
    this.attachPictureButton = attachPictureButton;
    this.attachPictureIcon = attachPictureIcon;
    this.picturePreview = picturePreview;
    this.progress = progress;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent. The root then lacks the layout parameters a parent
    // would supply until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here so that the add below stays explicit. A true flag
    // with a null parent throws NullPointerException from addView.
    View root = inflater.inflate(R.layout.fragment_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReportBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order from option_name_text to submit_button, and id is updated
    // before each one. If the first six views are present but attach_picture_button is absent, the
    // break leaves id set to R.id.attach_picture_button, and that is the name the exception
    // reports.
    missingId: {
      id = R.id.option_name_text;
      TextView optionNameText = ViewBindings.findChildViewById(rootView, id);
      if (optionNameText == null) {
        break missingId;
      }

      id = R.id.options_list;
      RecyclerView optionsList = ViewBindings.findChildViewById(rootView, id);
      if (optionsList == null) {
        break missingId;
      }

      id = R.id.durations_title;
      TextView durationsTitle = ViewBindings.findChildViewById(rootView, id);
      if (durationsTitle == null) {
        break missingId;
      }

      id = R.id.durations_list;
      RecyclerView durationsList = ViewBindings.findChildViewById(rootView, id);
      if (durationsList == null) {
        break missingId;
      }

      id = R.id.comment_input;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.attach_picture_container;
      LinearLayout attachPictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachPictureContainer == null) {
        break missingId;
      }

      id = R.id.attach_picture_button;
      LinearLayout attachPictureButton = ViewBindings.findChildViewById(rootView, id);
      if (attachPictureButton == null) {
        break missingId;
      }

      id = R.id.attach_picture_icon;
      ImageView attachPictureIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachPictureIcon == null) {
        break missingId;
      }

      id = R.id.picture_preview;
      SimpleDraweeView picturePreview = ViewBindings.findChildViewById(rootView, id);
      if (picturePreview == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.submit_button;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Any other root type fails here with
      // ClassCastException, even after every child was found.
      return new FragmentReportBinding((LinearLayout) rootView, optionNameText, optionsList, durationsTitle, durationsList, commentInput, attachPictureContainer, attachPictureButton, attachPictureIcon, picturePreview, progress, submitButton);
    }
    // getResourceName only builds the message text. Throwing the NullPointerException stops the
    // caller from receiving a partly filled binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
