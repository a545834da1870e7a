// Stand-in for com.amplifyframework.core.Amplify (Amplify core; aws-geo-location is not served and AWS can't be
// had): only the Geo category, whose searches answer from the backend stand-in's place data.
package com.amplifyframework.core;

import com.amplifyframework.geo.GeoCategory;

public final class Amplify {
    public static final GeoCategory Geo = new GeoCategory();

    private Amplify() {
    }
}
