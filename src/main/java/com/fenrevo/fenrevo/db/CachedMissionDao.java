/*
 * Room DAO for the missions cache. It reads every row, and insert overwrites any row with the same
 * primary key instead of failing.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import entities.CachedMission;

@Dao
public interface CachedMissionDao {
    @Query("SELECT * FROM missions")
    List<CachedMission> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CachedMission mission);
}
