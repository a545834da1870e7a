/*
 * Room DAO for stored notifications, each query limited to one city. insert returns the new row
 * id, and getByCityId lists the highest id first. setRead and the lookup by id match both id and
 * city, so an id from another city finds nothing.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entities.NotificationEntity;

@Dao
public interface NotificationDao {
    @Insert
    long insert(NotificationEntity notification);

    @Query("SELECT * FROM notifications WHERE cityId = :cityId ORDER BY id DESC")
    List<NotificationEntity> getByCityId(String cityId);

    /** The message with the given row id (the push id). */
    @Query("SELECT * FROM notifications WHERE id = :id AND cityId = :cityId")
    NotificationEntity getByPage(int id, String cityId);

    @Query("UPDATE notifications SET read = :read WHERE id = :id AND cityId = :cityId")
    void setRead(int id, boolean read, String cityId);

    @Query("DELETE FROM notifications WHERE cityId = :cityId")
    void deleteByCityId(String cityId);
}
