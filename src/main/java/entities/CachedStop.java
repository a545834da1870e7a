package entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A stop kept on this device (its JSON). */
@Entity(tableName = "stops")
public class CachedStop {
    @PrimaryKey
    @NonNull
    public String stopId = "";
    public String cityId;
    public String json;
}
