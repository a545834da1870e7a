/*
 * Room DAO for the users table. getUser returns null when no row has that user_id. insert, with
 * Room's default conflict strategy, fails on a duplicate key. deleteAll empties the table.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenrevo.fenrevo.objects.UalabeeUser;

/** The signed-in user's profile row (table users). */
@Dao
public interface UserDao {
    @Query("SELECT * FROM users WHERE user_id = :userId LIMIT 1")
    UalabeeUser getUser(String userId);

    @Insert
    void insert(UalabeeUser user);

    @Update
    void update(UalabeeUser user);

    @Query("DELETE FROM users")
    void deleteAll();
}
