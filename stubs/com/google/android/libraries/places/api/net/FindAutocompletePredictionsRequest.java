// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest (Places SDK).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final AutocompleteSessionToken sessionToken;
    private final RectangularBounds locationBias;
    private final LatLng origin;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        sessionToken = b.sessionToken;
        locationBias = b.locationBias;
        origin = b.origin;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public AutocompleteSessionToken getSessionToken() {
        return sessionToken;
    }

    public RectangularBounds getLocationBias() {
        return locationBias;
    }

    public LatLng getOrigin() {
        return origin;
    }

    /**
     * This covers only query, session token, location bias and origin; the library's builder also
     * has setLocationRestriction, setCountries and setCancellationToken.
     */
    public static final class Builder {
        private String query = "";
        private AutocompleteSessionToken sessionToken;
        private RectangularBounds locationBias;
        private LatLng origin;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Builder setOrigin(LatLng origin) {
            this.origin = origin;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
