package com.fenrevo.fenrevo.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import entities.NotificationEntity;
import entities.SavedPlace;
import entities.SearchHistory;

/** The app's local SQLite store. */
@Database(entities = {NotificationEntity.class, SearchHistory.class, SavedPlace.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public abstract NotificationDao notificationDao();

    public abstract SearchHistoryDao searchHistoryDao();

    public abstract SavedPlaceDao savedPlaceDao();

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao();
    }

    public SavedPlaceDao getSavedPlacesDao() {
        return savedPlaceDao();
    }

    /** The one database of the process. */
    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "fenrevo-db").build();
                }
            }
        }
        return instance;
    }
}
