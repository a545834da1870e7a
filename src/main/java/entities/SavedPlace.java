package entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A place the user saved (home, work, other), per city. */
@Entity(tableName = "saved_places")
public class SavedPlace {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String remoteId;
    public String name;
    public String street;
    public String city;
    public String category;
    public double lat;
    public double lng;
    public int cityId;
}
