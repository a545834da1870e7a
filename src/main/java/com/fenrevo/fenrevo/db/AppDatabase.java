/*
 * Declares the Room database with eight entity tables and hands out its DAOs from one lazily built
 * instance per process. Room generates the abstract DAO methods. missionDao wraps the generated
 * CachedMissionDao in a new MissionDao on each call. The four favourites and cache DAOs are also
 * built on each call, around the application context that getDatabase stores when it builds the
 * instance.
 */
package com.fenrevo.fenrevo.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.fenrevo.fenrevo.objects.UalabeeUser;

import database.MissionDao;
import entities.CachedMission;
import entities.CachedRoutine;
import entities.CachedStop;
import entities.NotificationEntity;
import entities.SavedPlace;
import entities.SearchHistory;
import users.BlockedUser;

/** The app's local SQLite store. */
@Database(entities = {NotificationEntity.class, SearchHistory.class, SavedPlace.class, CachedMission.class, CachedRoutine.class,
        CachedStop.class, BlockedUser.class, UalabeeUser.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    // The field is volatile so that the unlocked first check in getDatabase sees a fully built
    // instance published by another thread.
    private static volatile AppDatabase instance;
    // This is the application context, so keeping it in a static field holds no activity.
    private static Context appContext;

    public abstract NotificationDao notificationDao();

    public abstract SearchHistoryDao searchHistoryDao();

    public abstract SavedPlaceDao savedPlaceDao();

    public abstract CachedMissionDao cachedMissionDao();

    public MissionDao missionDao() {
        // Each call returns a new wrapper around the generated DAO.
        return new MissionDao(cachedMissionDao());
    }

    public abstract RoutineDao routineDao();

    public abstract StopDao stopDao();

    public abstract BlockedUserDao blockedUserDao();

    public abstract UserDao userDao();

    // Favourites and the models' cache live in the models' own store (ModelsSQLite).
    public FavPlaceDao favPlaceDao() {
        return new FavPlaceDao(appContext);
    }

    public FavRouteDao favRouteDao() {
        return new FavRouteDao(appContext);
    }

    public FavoriteDao favoriteDao() {
        return new FavoriteDao(appContext);
    }

    public CacheDao cacheDao() {
        return new CacheDao(appContext);
    }

    // These two getters return the same DAOs as searchHistoryDao and savedPlaceDao.
    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao();
    }

    public SavedPlaceDao getSavedPlacesDao() {
        return savedPlaceDao();
    }

    /** The one database of the process. */
    public static AppDatabase getDatabase(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from building two databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    appContext = context.getApplicationContext();
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "fenrevo-db").build();
                }
            }
        }
        return instance;
    }
}
