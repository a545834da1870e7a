/*
 * Gives typed access to the card_item2 layout: a LinearLayout root with a logo image, four text
 * views and three MaterialButtons. inflate builds the layout and passes its root to bind. bind
 * checks eight ids in field order and throws on the first missing one, so a returned binding has
 * all eight views.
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
import com.google.android.material.button.MaterialButton;

public final class CardItemBinding2 implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardLogoImage;

  @NonNull
  public final TextView cardNameText;

  @NonNull
  public final TextView cardNumberText;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final TextView lastUpdateText;

  /**
   * Each of the three buttons is found by its own id; bind looks them up in first, second, third
   * order after the texts.
   */
  @NonNull
  public final MaterialButton firstActionView;

  @NonNull
  public final MaterialButton secondActionView;

  @NonNull
  public final MaterialButton thirdActionView;

  /**
   * Only bind constructs instances, with every argument already checked against null.
   */
  private CardItemBinding2(@NonNull LinearLayout rootView,
      @NonNull ImageView cardLogoImage,
      @NonNull TextView cardNameText,
      @NonNull TextView cardNumberText,
      @NonNull TextView balanceText,
      @NonNull TextView lastUpdateText,
      @NonNull MaterialButton firstActionView,
      @NonNull MaterialButton secondActionView,
      @NonNull MaterialButton thirdActionView) {
    this.rootView = rootView;
    this.cardLogoImage = cardLogoImage;
    this.cardNameText = cardNameText;
    this.cardNumberText = cardNumberText;
    this.balanceText = balanceText;
    this.lastUpdateText = lastUpdateText;
    this.firstActionView = firstActionView;
    this.secondActionView = secondActionView;
    this.thirdActionView = thirdActionView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemBinding2 inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument inflate with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardItemBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value as the item root, which bind
    // requires; any parent given only supplies layout params for it.
    View root = inflater.inflate(R.layout.card_item2, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true with a null parent throws NullPointerException on this
      // call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding2 bind(@NonNull View rootView) {
    // Records the id being looked up. For example, if the logo and name exist but card_number_text
    // does not, the exception names card_number_text, and the remaining five ids are never looked
    // up.
    int id;
    missingId: {
      id = R.id.card_logo_image;
      // Only the views below rootView are searched; rootView itself is not matched.
      ImageView cardLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (cardLogoImage == null) {
        break missingId;
      }

      id = R.id.card_name_text;
      TextView cardNameText = ViewBindings.findChildViewById(rootView, id);
      if (cardNameText == null) {
        break missingId;
      }

      id = R.id.card_number_text;
      TextView cardNumberText = ViewBindings.findChildViewById(rootView, id);
      if (cardNumberText == null) {
        break missingId;
      }

      id = R.id.balance_text;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.last_update_text;
      TextView lastUpdateText = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdateText == null) {
        break missingId;
      }

      id = R.id.first_action_view;
      MaterialButton firstActionView = ViewBindings.findChildViewById(rootView, id);
      if (firstActionView == null) {
        break missingId;
      }

      id = R.id.second_action_view;
      MaterialButton secondActionView = ViewBindings.findChildViewById(rootView, id);
      if (secondActionView == null) {
        break missingId;
      }

      id = R.id.third_action_view;
      MaterialButton thirdActionView = ViewBindings.findChildViewById(rootView, id);
      if (thirdActionView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a LinearLayout, even after all
      // eight lookups succeed.
      return new CardItemBinding2((LinearLayout) rootView, cardLogoImage, cardNameText, cardNumberText, balanceText, lastUpdateText, firstActionView, secondActionView, thirdActionView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
