/*
 * Typed access to the views of the activity layout: fourteen children under a LinearLayout root,
 * one of them the included toolbar wrapped in its own OptionsToolbarBinding. bind looks each view
 * up in a fixed order and throws naming the first id it cannot find. The inflate overloads build
 * the tree and route through bind. Every field is final and non-null once constructed.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Built by OptionsToolbarBinding.bind from the view found at toolbar_container, so its fields
   * point inside that included layout.
   */
  @NonNull
  public final OptionsToolbarBinding toolbarContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SimpleDraweeView avatarImage;

  @NonNull
  public final TextView nicknameText;

  @NonNull
  public final ImageView nicknameEditButton;

  @NonNull
  public final EditText displayNameInput;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final MaterialButton verifyEmailButton;

  @NonNull
  public final LinearLayout phoneRow;

  /**
   * findChildViewById searches every descendant of the root but not the root itself, so phoneText
   * is found whether or not it sits inside phoneRow.
   */
  @NonNull
  public final TextView phoneText;

  @NonNull
  public final LinearLayout changePasswordRow;

  @NonNull
  public final SwitchMaterial newsletterSwitch;

  @NonNull
  public final LinearLayout deleteAccountRow;

  @NonNull
  public final MaterialButton logoutButton;

  /**
   * Private; only bind calls it, after every lookup has succeeded.
   */
  private ActivityBinding(@NonNull LinearLayout rootView,
      @NonNull OptionsToolbarBinding toolbarContainer,
      @NonNull ProgressBar progressBar,
      @NonNull SimpleDraweeView avatarImage,
      @NonNull TextView nicknameText,
      @NonNull ImageView nicknameEditButton,
      @NonNull EditText displayNameInput,
      @NonNull TextView emailText,
      @NonNull MaterialButton verifyEmailButton,
      @NonNull LinearLayout phoneRow,
      @NonNull TextView phoneText,
      @NonNull LinearLayout changePasswordRow,
      @NonNull SwitchMaterial newsletterSwitch,
      @NonNull LinearLayout deleteAccountRow,
      @NonNull MaterialButton logoutButton) {
    this.rootView = rootView;
    this.toolbarContainer = toolbarContainer;
    this.progressBar = progressBar;
    this.avatarImage = avatarImage;
    this.nicknameText = nicknameText;
    this.nicknameEditButton = nicknameEditButton;
    this.displayNameInput = displayNameInput;
    this.emailText = emailText;
    this.verifyEmailButton = verifyEmailButton;
    this.phoneRow = phoneRow;
    this.phoneText = phoneText;
    this.changePasswordRow = changePasswordRow;
    this.newsletterSwitch = newsletterSwitch;
    this.deleteAccountRow = deleteAccountRow;
    this.logoutButton = logoutButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): nothing is attached, and without a parent the root's
    // layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is this layout's root rather than
    // parent.
    View root = inflater.inflate(R.layout.activity, parent, false);
    if (attachToParent) {
      // Added before bind, so a failing bind leaves the root already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id holding the id that was not found.
    missingId: {
      id = R.id.toolbar_container;
      // Taken as a plain View and only then bound as a toolbar, since the included layout is
      // handled by its own binding.
      View toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }
      // Bound at once, before the remaining lookups run.
      OptionsToolbarBinding binding_toolbarContainer = OptionsToolbarBinding.bind(toolbarContainer);

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.avatar_image;
      // If the view at avatar_image is of another class, this assignment throws ClassCastException
      // instead of taking the missing-id path.
      SimpleDraweeView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.nickname_text;
      TextView nicknameText = ViewBindings.findChildViewById(rootView, id);
      if (nicknameText == null) {
        break missingId;
      }

      id = R.id.nickname_edit_button;
      ImageView nicknameEditButton = ViewBindings.findChildViewById(rootView, id);
      if (nicknameEditButton == null) {
        break missingId;
      }

      id = R.id.display_name_input;
      EditText displayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (displayNameInput == null) {
        break missingId;
      }

      id = R.id.email_text;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.verify_email_button;
      MaterialButton verifyEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyEmailButton == null) {
        break missingId;
      }

      id = R.id.phone_row;
      LinearLayout phoneRow = ViewBindings.findChildViewById(rootView, id);
      if (phoneRow == null) {
        break missingId;
      }

      id = R.id.phone_text;
      TextView phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      id = R.id.change_password_row;
      LinearLayout changePasswordRow = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordRow == null) {
        break missingId;
      }

      id = R.id.newsletter_switch;
      SwitchMaterial newsletterSwitch = ViewBindings.findChildViewById(rootView, id);
      if (newsletterSwitch == null) {
        break missingId;
      }

      id = R.id.delete_account_row;
      LinearLayout deleteAccountRow = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountRow == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all fourteen children were found.
      id = R.id.logout_button;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ActivityBinding((LinearLayout) rootView, binding_toolbarContainer, progressBar, avatarImage, nicknameText, nicknameEditButton, displayNameInput, emailText, verifyEmailButton, phoneRow, phoneText, changePasswordRow, newsletterSwitch, deleteAccountRow, logoutButton);
    }
    // For example, if delete_account_row is absent, id still holds R.id.delete_account_row and the
    // message ends with id/delete_account_row; later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
