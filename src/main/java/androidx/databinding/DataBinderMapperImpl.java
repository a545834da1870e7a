/*
 * Maps data-binding layouts to binding classes for its single layout, place_item. getDataBinder
 * checks the root view's tag and builds a PlaceItemBindingImpl, getLayoutId maps the same tag back
 * to the layout id, and convertBrIdToString turns BR variable ids into their names. Any other
 * layout, tag or id yields null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.fenrevo.fenrevo.R;

import app.BR;
import app.databinding.PlaceItemBindingImpl;

/**
 * The mapper that DataBindingUtil loads by this name: it makes the binding of each data-binding
 * layout of the app (only place_item) from its root view's tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.place_item) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The tag must be exactly layout/place_item_0; any other tag throws instead of
            // returning null, just as a missing tag does above.
            if ("layout/place_item_0".equals(tag)) {
                return new PlaceItemBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for place_item is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/place_item_0".equals(tag)) {
            return R.layout.place_item;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        switch (localId) {
            case BR._all: return "_all";
            case BR.distance: return "distance";
            case BR.listener: return "listener";
            case BR.place: return "place";
            default: return null;
        }
    }
}
