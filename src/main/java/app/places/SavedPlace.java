package app.places;

/** A favourite place kept on this device (no signed-in account), as the local favourites load returns it. */
public class SavedPlace {
    public String id;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public String placeId;
    public String type;
    public long timestamp;
}
