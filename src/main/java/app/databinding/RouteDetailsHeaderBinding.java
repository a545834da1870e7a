/*
 * Binds the route_details_header layout: a LinearLayout root with a Toolbar, back and options
 * images, a title text and a SparkButton, all required. RouteDetailsBinding.bind builds one of
 * these from its included header view. The class can also be inflated alone through the inflate
 * methods, which end in the same bind. bind fills every field or throws a NullPointerException
 * naming the first id it could not find.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;
import com.varunest.sparkbutton.SparkButton;

public final class RouteDetailsHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final SparkButton favoriteButton;

  @NonNull
  public final ImageView optionsButton;

  private RouteDetailsHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar,
      @NonNull ImageView backButton,
      @NonNull TextView titleText,
      @NonNull SparkButton favoriteButton,
      @NonNull ImageView optionsButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.backButton = backButton;
    this.titleText = titleText;
    this.favoriteButton = favoriteButton;
    this.optionsButton = optionsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RouteDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps attaching under this method's control. A true flag
    // with a null parent fails at the addView call.
    View root = inflater.inflate(R.layout.route_details_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RouteDetailsHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing id, checked in field order. R.id.toolbar is also the id
    // RoutinesDaysAndTimesPickerBinding uses for its included toolbar, but the search covers only
    // views under this root, so the two do not clash.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      SparkButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.options_button;
      ImageView optionsButton = ViewBindings.findChildViewById(rootView, id);
      if (optionsButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast. When reached through RouteDetailsBinding,
      // it is the view found under R.id.header there.
      return new RouteDetailsHeaderBinding((LinearLayout) rootView, toolbar, backButton, titleText, favoriteButton, optionsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
