/*
 * Represents one address suggestion from several sources: a Places prediction, a HERE result or
 * Photon GeoJSON feature, or an Amazon Location place, each with its own constructor. The object
 * crosses a Parcel as Gson JSON, so every field, location included, survives. Lists sort by
 * distance through compareTo. equals and hashCode deduplicate by name, street and position. Places
 * that arrive without a position get one from completePlaceDetails, which geocodes their text off
 * the caller's thread.
 */
package com.fenrevo.fenrevo.objects;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amplifyframework.geo.location.models.AmazonLocationPlace;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Objects;

/**
 * A place suggested while typing an address (Google, HERE, Photon, Amazon, saved places or history).
 * Kotlin callers use both the properties and the setters, so it is a Java bean. distance is in km
 * (-1 = unknown); location may be missing until completePlaceDetails.
 */
public class PlaceAutocomplete extends GsonParcelable implements Comparable<PlaceAutocomplete> {
    /**
     * The static CREATOR lets Android rebuild a place from the JSON string that GsonParcelable
     * writes.
     */
    public static final GsonCreator<PlaceAutocomplete> CREATOR = new GsonCreator<>(PlaceAutocomplete.class);

    private String name;
    private String street;
    private String housenumber;
    private String city;
    private String state;
    private String category;
    private String placeId;
    private String remoteId;
    private String provider;
    private LatLng location;
    /**
     * Starts at -1 so that places with no known distance sort before any measured one.
     */
    private float distance = -1f;
    private boolean fromHistory;
    private boolean moreButton;

    public PlaceAutocomplete() {
    }

    public PlaceAutocomplete(AutocompletePrediction prediction, String provider) {
        name = prediction.getPrimaryText(null).toString();
        street = prediction.getSecondaryText(null).toString();
        placeId = prediction.getPlaceId();
        this.provider = provider;
        // Converts metres to km, so 2500 m becomes 2.5. With no distance the value stays -1.
        if (prediction.getDistanceMeters() != null) distance = prediction.getDistanceMeters() / 1000f;
    }

    /** A HERE result (title, vicinity, position [lat, lng], distance in m) or a Photon GeoJSON feature. */
    public PlaceAutocomplete(JSONObject json, boolean isFirstRun, String provider) {
        this.provider = provider;
        JSONObject geometry = json.optJSONObject("geometry");
        // A geometry object marks a Photon feature. Anything else is read as a HERE result.
        if (geometry != null) {
            JSONObject props = json.optJSONObject("properties");
            // An empty object stands in for missing properties, so each optString below returns an
            // empty string, which emptyToNull turns into null.
            if (props == null) props = new JSONObject();
            name = emptyToNull(props.optString("name"));
            street = emptyToNull(props.optString("street"));
            housenumber = emptyToNull(props.optString("housenumber"));
            city = emptyToNull(props.optString("city"));
            state = emptyToNull(props.optString("state"));
            category = emptyToNull(props.optString("osm_value"));
            Object osmId = props.opt("osm_id");
            // opt keeps osm_id whether it arrives as a number or as text, and toString stores
            // either kind as a string.
            placeId = osmId == null ? null : osmId.toString();
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            // GeoJSON lists coordinates as [lng, lat], so index 1 is the latitude: [13.4, 52.5]
            // gives LatLng(52.5, 13.4).
            if (coordinates != null && coordinates.length() >= 2) location = new LatLng(coordinates.optDouble(1), coordinates.optDouble(0));
        } else {
            name = emptyToNull(json.optString("title"));
            // optString gives an empty string for a missing vicinity, so replace never sees null.
            // Each <br/> becomes a comma.
            street = emptyToNull(json.optString("vicinity").replace("<br/>", ", "));
            JSONArray position = json.optJSONArray("position");
            // HERE positions are [lat, lng], the reverse of the GeoJSON order above.
            if (position != null && position.length() >= 2) location = new LatLng(position.optDouble(0), position.optDouble(1));
            if (json.has("distance")) distance = (float) (json.optDouble("distance") / 1000);
        }
    }

    public PlaceAutocomplete(AmazonLocationPlace place) {
        name = place.getLabel();
        street = place.getStreet();
        provider = "amazon_location";
        location = new LatLng(place.getCoordinates().getLatitude(), place.getCoordinates().getLongitude());
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** Finds the position of a place that came without one (by its text, with the platform geocoder). */
    public Task<PlaceAutocomplete> completePlaceDetails(Context context) {
        // A place that already has a position completes at once with this same object and no
        // geocoding.
        if (location != null) return Tasks.forResult(this);
        // Runs the geocoder on the one-thread executor of ModelsSQLite, so the lookup waits behind
        // any cache work queued there.
        return Tasks.call(ModelsSQLite.Companion.getExecutor(), () -> {
            try {
                // The query is "name, street" when there is a street, otherwise the name alone.
                String text = street == null ? String.valueOf(name) : name + ", " + street;
                @SuppressWarnings("deprecation")
                List<Address> found = new Geocoder(context).getFromLocationName(text, 1);
                if (found != null && !found.isEmpty()) {
                    // Only the first match is used, because the request asks for one result.
                    location = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                }
            } catch (Exception ignored) {
                // no position found: the caller reports it
            }
            // Returns this object in every case. A location that is still null means no match was
            // found.
            return this;
        });
    }

    @Override
    public int compareTo(PlaceAutocomplete other) {
        // Orders by distance ascending. A distance of -1 (unknown) comes before 0.0 km.
        return Float.compare(distance, other.distance);
    }

    /** Same name, street and position; two providers' results stay apart (the place search swaps one's list for the other's). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaceAutocomplete)) return false;
        PlaceAutocomplete p = (PlaceAutocomplete) o;
        // The provider only separates two places when both have one; a null provider matches any
        // provider.
        return Objects.equals(name, p.name) && Objects.equals(street, p.street) && Objects.equals(location, p.location)
                && (provider == null || p.provider == null || provider.equals(p.provider));
    }

    @Override
    public int hashCode() {
        // The provider is left out of the hash because equals can ignore it, so equal places still
        // hash alike.
        return Objects.hash(name, street, location);
    }

    /** The name shown and kept in the search history. */
    @Override
    public String toString() {
        if (name != null) return name;
        // With no name, the text is the street plus the house number, for example "Main St 12".
        // When both are missing it is an empty string.
        return (street == null ? "" : street) + (housenumber == null ? "" : " " + housenumber);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHousenumber() { return housenumber; }
    public void setHousenumber(String housenumber) { this.housenumber = housenumber; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getPlaceId() { return placeId; }
    public void setPlaceId(String placeId) { this.placeId = placeId; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public LatLng getLocation() { return location; }
    public void setLocation(LatLng location) { this.location = location; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public boolean getFromHistory() { return fromHistory; }
    public void setFromHistory(boolean fromHistory) { this.fromHistory = fromHistory; }
    public boolean getMoreButton() { return moreButton; }
    public void setMoreButton(boolean moreButton) { this.moreButton = moreButton; }
}
