// Stand-in for com.google.android.gms.maps.model.PatternItem (play-services-maps): one stroke of a polyline pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
