package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class CityItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView cityImage;

  @NonNull
  public final TextView cityName;

  @NonNull
  public final TextView cityDistance;

  private CityItemBinding(@NonNull LinearLayout rootView,
      @NonNull SimpleDraweeView cityImage,
      @NonNull TextView cityName,
      @NonNull TextView cityDistance) {
    this.rootView = rootView;
    this.cityImage = cityImage;
    this.cityName = cityName;
    this.cityDistance = cityDistance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CityItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CityItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent's layout params are applied to the root even when it is not attached. A null
    // parent, as in the one-argument overload, leaves the root without them.
    View root = inflater.inflate(R.layout.city_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CityItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order: city_image, then city_name, then city_distance. If
    // city_image is absent, the later IDs are never searched and the error names city_image.
    missingId: {
      id = R.id.city_image;
      SimpleDraweeView cityImage = ViewBindings.findChildViewById(rootView, id);
      if (cityImage == null) {
        break missingId;
      }

      id = R.id.city_name;
      TextView cityName = ViewBindings.findChildViewById(rootView, id);
      if (cityName == null) {
        break missingId;
      }

      id = R.id.city_distance;
      TextView cityDistance = ViewBindings.findChildViewById(rootView, id);
      if (cityDistance == null) {
        break missingId;
      }

      // The cast needs city_item's root to be a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new CityItemBinding((LinearLayout) rootView, cityImage, cityName, cityDistance);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
