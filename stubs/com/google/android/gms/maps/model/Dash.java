// Stand-in for com.google.android.gms.maps.model.Dash (play-services-maps): a drawn stroke of a pattern, in px.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0f);
    }
}
