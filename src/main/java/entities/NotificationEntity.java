/*
 * A Room row for one push message. Room reads and writes the public fields directly. Every field
 * has a getter, and every field except the generated id has a setter.
 */
package entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A push message kept for the inbox, per city. */
@Entity(tableName = "notifications")
public class NotificationEntity {
    /**
     * Room assigns this on insert, so it is 0 on a new object. It has no setter.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    /**
     * This is separate from the generated key, and the entity declares no unique index on it, so
     * the table does not reject a second row for the same message.
     */
    public String notificationId;
    public String title;
    public String content;
    public String color;
    public String icon;
    public String image;
    /**
     * A flag that is stored with the message.
     */
    public boolean silent;
    /**
     * This starts false on a new object and is changed through setRead.
     */
    public boolean read;
    /**
     * City ids are strings here, while SavedPlace and SearchHistory store them as ints.
     */
    public String cityId;
    public String url;

    public long getId() { return id; }
    public String getNotificationId() { return notificationId; }
    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public String getCityId() { return cityId; }
    public void setCityId(String cityId) { this.cityId = cityId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
