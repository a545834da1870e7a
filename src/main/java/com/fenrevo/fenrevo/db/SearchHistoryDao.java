/*
 * Room DAO for the search history. The LIKE search and the recent list are per city, with the
 * newest timestamp first. deleteByName and clear act on every city.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entities.SearchHistory;

@Dao
public interface SearchHistoryDao {
    /** Entries of the city whose name matches the LIKE pattern (backslash escapes). */
    @Query("SELECT * FROM search_history WHERE name LIKE :pattern ESCAPE '\\' AND cityId = :cityId ORDER BY timestamp DESC")
    List<SearchHistory> search(String pattern, String cityId);

    /**
     * Returns null when no entry has that name in the city.
     */
    @Query("SELECT * FROM search_history WHERE name = :name AND cityId = :cityId LIMIT 1")
    SearchHistory findByNameAndCity(String name, String cityId);

    /**
     * limit caps the number of rows. For example, a limit of 5 gives the city's five newest
     * entries.
     */
    @Query("SELECT * FROM search_history WHERE cityId = :cityId ORDER BY timestamp DESC LIMIT :limit")
    List<SearchHistory> queryRecent(String cityId, int limit);

    @Insert
    void insert(SearchHistory searchHistory);

    @Query("DELETE FROM search_history WHERE name = :name")
    void deleteByName(String name);

    @Query("DELETE FROM search_history")
    void clear();
}
