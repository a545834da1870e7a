// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (play-services-maps): a JSON map style.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure throws IllegalStateException here, where the library throws
            // Resources.NotFoundException.
            throw new IllegalStateException("Failed to read resource " + resourceId + ": " + e);
        }
    }

    /** Stand-in only: the style text. */
    public String getJson() {
        return json;
    }
}
