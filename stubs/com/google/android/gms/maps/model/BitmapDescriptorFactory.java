// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Works at any time and keeps the bitmap as given, while the real factory needs the maps
     * library initialized first.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
