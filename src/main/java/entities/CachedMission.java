package entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A mission kept on this device (its JSON). */
@Entity(tableName = "missions")
public class CachedMission {
    @PrimaryKey
    @NonNull
    public String missionId = "";
    public String json;
}
