// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Places SDK): one place that
// matches the typed text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final Integer distanceMeters;

    /** Stand-in only: made by PlacesClient. */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, Integer distanceMeters) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.distanceMeters = distanceMeters;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The place's name; the style (may be null) is not applied, as there is no matched range to mark. */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText);
    }

    /** Straight-line metres from the request's origin, or null when it had none. */
    public Integer getDistanceMeters() {
        return distanceMeters;
    }
}
