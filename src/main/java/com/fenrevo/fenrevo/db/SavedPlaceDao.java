package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import entities.SavedPlace;

@Dao
public interface SavedPlaceDao {
    /** Saved places of the city whose name matches the LIKE pattern (backslash escapes). */
    @Query("SELECT * FROM saved_places WHERE name LIKE :pattern ESCAPE '\\' AND cityId = :cityId")
    List<SavedPlace> search(String pattern, int cityId);

    @Query("DELETE FROM saved_places WHERE name = :name")
    void deleteByName(String name);
}
