package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.google.android.material.button.MaterialButton;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public final class DialogPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final TextView titleTxt;

  @NonNull
  public final TextView mainTxt;

  @NonNull
  public final PulsatorLayout radarView;

  @NonNull
  public final MaterialButton goButton;

  @NonNull
  public final MaterialButton runInBackbroundBtn;

  @NonNull
  public final LinearLayout neutralContainer;

  @NonNull
  public final MaterialButton neutralButton;

  private DialogPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeBtn,
      @NonNull TextView titleTxt,
      @NonNull TextView mainTxt,
      @NonNull PulsatorLayout radarView,
      @NonNull MaterialButton goButton,
      @NonNull MaterialButton runInBackbroundBtn,
      @NonNull LinearLayout neutralContainer,
      @NonNull MaterialButton neutralButton) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.titleTxt = titleTxt;
    this.mainTxt = mainTxt;
    this.radarView = radarView;
    this.goButton = goButton;
    this.runInBackbroundBtn = runInBackbroundBtn;
    this.neutralContainer = neutralContainer;
    this.neutralButton = neutralButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent's layout params are applied to the root without attaching it. addView below
    // attaches only when asked, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionBinding bind(@NonNull View rootView) {
    int id;
    // The eight lookups run in field order. id is reassigned before each one, so a break leaves it
    // on the view that failed. For example, if run_in_backbround_btn is absent, id ends as
    // R.id.run_in_backbround_btn and neutral_container is never searched.
    missingId: {
      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.title_txt;
      TextView titleTxt = ViewBindings.findChildViewById(rootView, id);
      if (titleTxt == null) {
        break missingId;
      }

      id = R.id.main_txt;
      TextView mainTxt = ViewBindings.findChildViewById(rootView, id);
      if (mainTxt == null) {
        break missingId;
      }

      id = R.id.radar_view;
      PulsatorLayout radarView = ViewBindings.findChildViewById(rootView, id);
      if (radarView == null) {
        break missingId;
      }

      id = R.id.go_button;
      MaterialButton goButton = ViewBindings.findChildViewById(rootView, id);
      if (goButton == null) {
        break missingId;
      }

      id = R.id.run_in_backbround_btn;
      MaterialButton runInBackbroundBtn = ViewBindings.findChildViewById(rootView, id);
      if (runInBackbroundBtn == null) {
        break missingId;
      }

      // Both the container and the button are found by ID from the root, so neutral_button can be
      // found whether or not it sits inside neutral_container.
      id = R.id.neutral_container;
      LinearLayout neutralContainer = ViewBindings.findChildViewById(rootView, id);
      if (neutralContainer == null) {
        break missingId;
      }

      id = R.id.neutral_button;
      MaterialButton neutralButton = ViewBindings.findChildViewById(rootView, id);
      if (neutralButton == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The cast requires the layout's root to be
      // a LinearLayout.
      return new DialogPermissionBinding((LinearLayout) rootView, closeBtn, titleTxt, mainTxt, radarView, goButton, runInBackbroundBtn, neutralContainer, neutralButton);
    }
    // id here is whichever lookup failed first, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
