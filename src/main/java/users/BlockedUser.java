package users;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A user whose content this user chose not to see, kept on this device. */
@Entity(tableName = "blocked_users")
public class BlockedUser {
    @PrimaryKey
    @NonNull
    public String userId = "";
}
