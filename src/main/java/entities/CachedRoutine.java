package entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A routine kept on this device (its JSON), per city. */
@Entity(tableName = "routines")
public class CachedRoutine {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String cityId;
    public boolean deleted;
    public String json;
}
