/*
 * Binds the routines_setup layout: a LinearLayout root with seven required children found by id.
 * They are a main image, title and message texts, two LinearLayouts named extraLayout and
 * secondaryLayout, and two further images. The inflate methods inflate detached, attach by hand
 * when asked, then call bind. bind fills all fields or throws a NullPointerException naming the
 * first id it cannot find.
 */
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

public final class RoutinesSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView messageText;

  /**
   * No field is optional. Removing extra_layout, secondary_layout or any other of the seven ids
   * from the layout makes every bind call throw.
   */
  @NonNull
  public final LinearLayout extraLayout;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final LinearLayout secondaryLayout;

  @NonNull
  public final ImageView secondImage;

  private RoutinesSetupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView,
      @NonNull TextView titleText,
      @NonNull TextView messageText,
      @NonNull LinearLayout extraLayout,
      @NonNull ImageView firstImage,
      @NonNull LinearLayout secondaryLayout,
      @NonNull ImageView secondImage) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.titleText = titleText;
    this.messageText = messageText;
    this.extraLayout = extraLayout;
    this.firstImage = firstImage;
    this.secondaryLayout = secondaryLayout;
    this.secondImage = secondImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoutinesSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoutinesSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. addView below does, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.routines_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoutinesSetupBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked in field order and the first missing one ends the search. R.id.title_text is
    // shared with route_details_header, but the lookup covers only views under this root.
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.extra_layout;
      LinearLayout extraLayout = ViewBindings.findChildViewById(rootView, id);
      if (extraLayout == null) {
        break missingId;
      }

      id = R.id.first_image;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.secondary_layout;
      LinearLayout secondaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondaryLayout == null) {
        break missingId;
      }

      id = R.id.second_image;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other type throws a
      // ClassCastException after all seven lookups pass.
      return new RoutinesSetupBinding((LinearLayout) rootView, imageView, titleText, messageText, extraLayout, firstImage, secondaryLayout, secondImage);
    }
    // Reached only through a break, so id names the failed lookup. getResourceName renders it as
    // package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
