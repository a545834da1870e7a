/*
 * Implements the place row binding. Setting the place, listener or distance stores the value,
 * raises a dirty bit and requests a rebind; executeBindings later turns the pending bits into text
 * and visibility updates. The title comes from the place's toString, the detail line from its
 * distance, and the third line from its city or state; the detail line shows only when the place
 * lies beyond the distance threshold. The root LinearLayout gets one click listener that forwards
 * the current place to the current listener. Dirty flags are shared by the setters and
 * executeBindings and are guarded by synchronizing on this.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.callbacks.ClickCallbackImpl;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.PlaceAutocomplete;

public class PlaceItemBindingImpl extends PlaceItemBinding implements ClickCallbackImpl.ClickCallback {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views 4 and 5 are found by id, while slots 0 to 3 are located through their binding
        // tags, which the constructor then clears.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iconView, 4);
        sViewsWithIds.put(R.id.imageView, 5);
    }
    /**
     * Bit 0x1 is place, 0x2 listener, 0x4 distance and 0x8 a full rebind. Higher bits appear only
     * in executeBindings' local copy, to record which branch of each conditional was taken.
     */
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;
    /**
     * Created once with source id 1 and attached to the root in executeBindings; it calls back
     * into _internalCallbackOnClick.
     */
    public final android.view.View.OnClickListener mCallback2;

    public PlaceItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    public PlaceItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order is not parameter order: the title is slot 2, the detail text slot 1, the
        // third text slot 3, imageView slot 5 and iconView slot 4. Changing the layout's tags or
        // the id map means updating these indices.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            );
        this.detailText.setTag(null);
        this.titleText.setTag(null);
        this.visibilityText.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new ClickCallbackImpl(this, 1);
        // Must run after mCallback2 is created, because the rebind it schedules installs that
        // listener on the root.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags rather than ORing into them, because 0x8 alone already makes
                // executeBindings recompute every view, including the click listener.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids return false, so the caller can tell the variable isn't part of this layout;
        // a value of the wrong type fails at the cast.
        if (4 == variableId) {
            setPlace((PlaceAutocomplete) variable);
        }
        else if (6 == variableId) {
            setListener((app.adapters.PlaceAutocompleteAdapter2.OnPlaceSelectedListener) variable);
        }
        else if (2 == variableId) {
            setDistance((java.lang.Float) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPlace(@Nullable PlaceAutocomplete Place) {
        // The field is written outside the lock; only the dirty bit is guarded, and
        // executeBindings reads the field after taking its snapshot of the bits.
        this.mPlace = Place;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setListener(@Nullable app.adapters.PlaceAutocompleteAdapter2.OnPlaceSelectedListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setDistance(@Nullable java.lang.Float Distance) {
        this.mDistance = Distance;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the local field count is 0), so there is nothing to
        // react to here.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the bits under one lock means a setter that runs during this pass
        // raises a fresh bit and schedules another rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // stays true only while both place.city and place.state are null
        boolean placeCityAndStateNull = true;
        PlaceAutocomplete place = mPlace;
        java.lang.Float distance = mDistance;
        java.lang.String placeCity = null;
        java.lang.String placeString = null;
        boolean placeCityNotNull = false;
        boolean placeCityNull = false;
        boolean placeStringEmpty = false;
        java.lang.String placeDetailTextAndroidStringStringDistancePlaceGetDistance = null;
        int placeDetailVisibilityVISIBLEGONE = 0;

        // 0xd covers place, distance and full rebind. The detail line's visibility depends on both
        // values, while its text and the other two lines depend only on the place.
        if ((dirtyFlags & 0xdL) != 0) {
            if ((dirtyFlags & 0x9L) != 0) {
                if (place != null) {
                    // read place.city
                    placeCity = place.getCity();
                    // read place.toString()
                    placeString = place.toString();
                }
                // read place.city != null
                placeCityNotNull = (placeCity) != (null);
                // read place.city == null
                placeCityNull = (placeCity) == (null);
                if((dirtyFlags & 0x9L) != 0) {
                    if(placeCityNotNull) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
                if((dirtyFlags & 0x9L) != 0) {
                    if(placeCityNull) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                // With a null place, placeString stays null and placeStringEmpty stays false, so
                // the title is set to null rather than to the unnamed_place text.
                if (placeString != null) {
                    // read place.toString().isEmpty()
                    placeStringEmpty = placeString.isEmpty();
                }
                if((dirtyFlags & 0x9L) != 0) {
                    if(placeStringEmpty) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
            }

            float placeDistance = 0f;
            if (place != null) {
                // read place.distance
                placeDistance = place.getDistance();
            }
            // read safeUnbox(distance)
            float distanceUnboxed = ViewDataBinding.safeUnbox(distance);

            if((dirtyFlags & 0x9L) != 0) {
                        // Formats the place's distance with the place_distance_km resource. It is
                        // recomputed only when the place changes, so a distance-only change
                        // updates the visibility but keeps the text.
                        placeDetailTextAndroidStringStringDistancePlaceGetDistance = detailText.getResources().getString(R.string.place_distance_km, placeDistance);
            }

                // read (place.distance > safeUnbox(distance))
                boolean placeDetailboxPlaceGetDistance = (placeDistance) > (distanceUnboxed);
            if((dirtyFlags & 0xdL) != 0) {
                if(placeDetailboxPlaceGetDistance) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
                // read (place.distance > safeUnbox(distance)) ? View.VISIBLE : View.GONE
                placeDetailVisibilityVISIBLEGONE = ((placeDetailboxPlaceGetDistance) ? (View.VISIBLE) : (View.GONE));
        }
        java.lang.String placeState = null;
        boolean placeStateNotNull = false;
        // 0x420 is set only when the city is null, so the state is read only when it may stand in
        // for the city.
        if ((dirtyFlags & 0x420L) != 0) {
                if (place != null) {
                    // read place.state
                    placeState = place.getState();
                }

            if((dirtyFlags & 0x400L) != 0) {
                // read place.state != null
                placeStateNotNull = (placeState) != (null);
                if((dirtyFlags & 0x400L) != 0) {
                    if(placeStateNotNull) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
            }

            if ((dirtyFlags & 0x20L) == 0 || placeState != null) {
                placeCityAndStateNull = false;
            }
        } else {
            placeCityAndStateNull = false;
        }
        java.lang.String placeCity1 = null;
        if ((dirtyFlags & 0x800L) != 0) {
                // read String.valueOf(Html.fromHtml(place.city))
                placeCity1 = java.lang.String.valueOf(android.text.Html.fromHtml(placeCity));
        }
        java.lang.String titleTextString = null;
        int placeCityVisibilityGONEVisible = 0;
        if ((dirtyFlags & 0x9L) != 0) {
            // When toString returns an empty string, the unnamed_place resource is shown instead.
            titleTextString = (placeStringEmpty) ? (titleText.getResources().getString(R.string.unnamed_place)) : (placeString);
            if (!placeCityNull) {
                placeCityAndStateNull = false;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(placeCityAndStateNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // read (place.city == null && place.state == null) ? View.GONE : View.VISIBLE
            placeCityVisibilityGONEVisible = ((placeCityAndStateNull) ? (View.GONE) : (View.VISIBLE));
        }
        if ((dirtyFlags & 0x2000L) == 0 || placeState == null) {
            placeState = null;
        }
        if ((dirtyFlags & 0x400L) != 0) {
            if (!placeStateNotNull) {
                placeState = visibilityText.getResources().getString(R.string.place_distance_km);
            }
        } else {
            placeState = null;
        }
        java.lang.String placeGetCityPlaceStateCommaPlaceState = null;
        if ((dirtyFlags & 0x9L) != 0) {
                // read (place.city != null) ? String.valueOf(Html.fromHtml(place.city)) : placeState
                placeGetCityPlaceStateCommaPlaceState = (placeCityNotNull) ? (placeCity1) : (placeState);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleTextString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.detailText, placeDetailTextAndroidStringStringDistancePlaceGetDistance);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.visibilityText, placeGetCityPlaceStateCommaPlaceState);
            this.visibilityText.setVisibility(placeCityVisibilityGONEVisible);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.detailText.setVisibility(placeDetailVisibilityVISIBLEGONE);
        }
        // The click listener is set only on a full rebind. It reads mListener and mPlace at click
        // time, so later setListener calls need no reattachment.
        if ((dirtyFlags & 0x8L) != 0) {
            this.mboundView0.setOnClickListener(mCallback2);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        app.adapters.PlaceAutocompleteAdapter2.OnPlaceSelectedListener listener = mListener;
        PlaceAutocomplete place = mPlace;
        // listener != null
        boolean listenerJavaLangObjectNull = false;



        listenerJavaLangObjectNull = (listener) != (null);
        if (listenerJavaLangObjectNull) {




            listener.onItemSelected(place);
        }
    }
}
