/*
 * Room DAO that reads every row of blocked_users, in no set order.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import users.BlockedUser;

@Dao
public interface BlockedUserDao {
    @Query("SELECT * FROM blocked_users")
    List<BlockedUser> getAll();
}
