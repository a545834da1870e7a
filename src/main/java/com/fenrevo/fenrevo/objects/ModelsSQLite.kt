/*
 * Keeps one SQLite file with four tables of the same shape, where each row is a JSON text whose
 * primary key is key and grp together. get hands out a single instance per process, built on the
 * application context with double-checked locking on the Volatile field. executor has one thread,
 * so tasks submitted to it run one at a time. Reads and deletes filter only on whichever of group
 * and key is given.
 */
package com.fenrevo.fenrevo.objects

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The local cache behind the models' *SQLite helpers (countries, alerts, favourite routes and
 * places): each table keeps a key, a group (city) and the row as JSON text.
 */
class ModelsSQLite private constructor(context: Context) : SQLiteOpenHelper(context, "models.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in listOf("countries", "alerts", "fav_routes", "fav_places")) {
            db.execSQL("CREATE TABLE $table (key TEXT NOT NULL, grp TEXT, json TEXT, PRIMARY KEY (key, grp))")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** JSON texts of [table], of one group when [group] is given, in insertion order. */
    fun readJson(table: String, group: String?, key: String?): List<String> {
        // With both given, the filter is "grp = ? AND key = ?", and args keeps the same
        // group-then-key order. With neither, where is empty and becomes null, so every row
        // matches.
        val where = listOfNotNull(group?.let { "grp = ?" }, key?.let { "key = ?" }).joinToString(" AND ")
        val args = listOfNotNull(group, key).toTypedArray()
        readableDatabase.query(table, arrayOf("json"), where.ifEmpty { null }, args, null, null, "rowid").use { cursor ->
            val out = ArrayList<String>()
            while (cursor.moveToNext()) out.add(cursor.getString(0))
            return out
        }
    }

    fun insertJson(table: String, key: String, json: String?, group: String = "") {
        val values = ContentValues()
        values.put("key", key)
        values.put("grp", group)
        values.put("json", json)
        // CONFLICT_REPLACE makes a second insert with the same key and group overwrite the earlier
        // row instead of failing.
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(table: String, key: String?, group: String?) {
        val where = listOfNotNull(group?.let { "grp = ?" }, key?.let { "key = ?" }).joinToString(" AND ")
        writableDatabase.delete(table, where.ifEmpty { null }, listOfNotNull(group, key).toTypedArray())
    }

    companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        @Volatile private var instance: ModelsSQLite? = null

        fun get(context: Context): ModelsSQLite =
            instance ?: synchronized(this) { instance ?: ModelsSQLite(context.applicationContext).also { instance = it } }
    }
}
