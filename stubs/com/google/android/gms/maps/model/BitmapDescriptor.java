// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the image the map draws. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
