/*
 * A Room row for one past place search, holding its coordinates, address parts, provider and
 * original query.
 */
package entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A place the user searched for, per city; the autocomplete offers it again. */
@Entity(tableName = "search_history")
public class SearchHistory {
    /**
     * Room generates this on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    /**
     * A count kept alongside timestamp.
     */
    public int frequency;
    public long timestamp;
    public double latitude;
    public double longitude;
    public String category;
    public String city;
    public int cityId;
    public String state;
    public String street;
    public String housenumber;
    public String placeId;
    public String provider;
    public String query;

    /**
     * These expose latitude and longitude under shorter names.
     */
    public double getLat() { return latitude; }
    public double getLng() { return longitude; }
}
