/*
 * Posts a city id and result limit to the ranking endpoint and parses the response's "result"
 * array with Gson into the caller-supplied type. Any exception is printed, recorded in Crashlytics
 * and turned into a null return.
 */
package com.fenrevo.fenrevo.activities

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.Ranking
import app.styles.ApiClient
import app.styles.BuildConfig
import org.json.JSONObject
import java.lang.reflect.Type

fun RankingFetcher(cityId: Int?, rankingsNumber: Int, type: Type): ArrayList<Ranking>? {
    try {
        val body = JSONObject()
        // A null cityId makes org.json drop the key instead of sending it.
        body.put("city_id", cityId)
        body.put("limit", rankingsNumber)
        return Gson().fromJson<ArrayList<Ranking>>(
            ApiClient.request(
                ApiClient.getBaseUrl() + "users/getRanking",
                body,
                "POST", BuildConfig.VERSION_CODE, null
            ).getJSONArray("result").toString(),
            type
        )
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        return null
    }
}
