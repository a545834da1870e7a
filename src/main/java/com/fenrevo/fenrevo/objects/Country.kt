/*
 * Holds one country and caches the list as Gson JSON rows in the "countries" store of
 * ModelsSQLite, keyed by the country id as text. The load, delete and insert helpers run on
 * ModelsSQLite.executor and return Play Services Tasks that resolve to the parsed list or to true.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A country from `countries/getAll`; the list is cached in SQLite (adapters destructure components 3 and 5). */
data class Country(
    var id: Int = 0,
    var name: String? = null,
    @SerializedName(value = "nameEs", alternate = ["name_es"]) var nameEs: String? = null,
    @SerializedName(value = "coinSymbol", alternate = ["coin_symbol"]) var coinSymbol: String? = null,
    @SerializedName(value = "emblemUrl", alternate = ["emblem_url"]) var emblemUrl: String? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(Country::class.java)

        @JvmStatic
        fun loadCountriesSQLite(context: Context): Task<List<Country>> = Tasks.call(ModelsSQLite.executor) {
            ModelsSQLite.get(context).readJson("countries", null, null).map { Gson().fromJson(it, Country::class.java) }
        }

        @JvmStatic
        fun deleteCountriesSQLite(context: Context): Task<Boolean> = Tasks.call(ModelsSQLite.executor) {
            // A null where clause makes SQLiteDatabase.delete remove every row of the table, not
            // one country.
            ModelsSQLite.get(context).writableDatabase.delete("countries", null, null)
            true
        }

        @JvmStatic
        fun insertCountriesSQLite(context: Context, countries: List<Country?>): Task<Boolean> = Tasks.call(ModelsSQLite.executor) {
            // Null entries are skipped, so callers may pass a list with gaps; each row's key is
            // the id, for example 54 becomes "54".
            for (c in countries) if (c != null) ModelsSQLite.get(context).insertJson("countries", c.id.toString(), Gson().toJson(c))
            true
        }
    }
}
