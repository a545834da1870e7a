/*
 * Room DAO that returns a city's cached routines, either the deleted ones or the live ones, as the
 * flag selects.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import entities.CachedRoutine;

@Dao
public interface RoutineDao {
    @Query("SELECT * FROM routines WHERE deleted = :deleted AND cityId = :cityId")
    List<CachedRoutine> findByCity(boolean deleted, String cityId);
}
