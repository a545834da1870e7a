/*
 * Declares the data-binding contract for a place_item row: five text and image views plus three
 * bindable variables (a place, a distance threshold and a selection listener). The setters are
 * abstract, so a concrete subclass decides how a change marks the row for rebinding. The inflate
 * overloads hand layout creation to ViewDataBinding.inflateInternal, using the default binding
 * component when none is given.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.adapters.PlaceAutocompleteAdapter2;

import com.fenrevo.fenrevo.objects.PlaceAutocomplete;
import com.fenrevo.fenrevo.R;

public abstract class PlaceItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView detailText;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView visibilityText;

  /**
   * Threshold that the implementation compares with the place's own distance to decide whether the
   * distance line shows; null is allowed.
   */
  @Bindable
  public Float mDistance;

  @Bindable
  public PlaceAutocompleteAdapter2.OnPlaceSelectedListener mListener;

  @Bindable
  public PlaceAutocomplete mPlace;

  /**
   * _localFieldCount sizes the observable-field tracking in ViewDataBinding; the views arrive
   * already resolved by the caller.
   */
  public PlaceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, TextView detailText, TextView visibilityText, ImageView imageView,
      ImageView iconView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.detailText = detailText;
    this.visibilityText = visibilityText;
    this.imageView = imageView;
    this.iconView = iconView;
  }

  public abstract void setDistance(@Nullable Float distance);

  public abstract void setListener(
      @Nullable PlaceAutocompleteAdapter2.OnPlaceSelectedListener listener);

  public abstract void setPlace(@Nullable PlaceAutocomplete place);

  @NonNull
  public static PlaceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PlaceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PlaceItemBinding>inflateInternal(inflater, R.layout.place_item, root, attachToRoot, component);
  }
}
