/*
 * Room DAO that reads every row of the stops cache, in no set order.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import entities.CachedStop;

@Dao
public interface StopDao {
    @Query("SELECT * FROM stops")
    List<CachedStop> getAll();
}
