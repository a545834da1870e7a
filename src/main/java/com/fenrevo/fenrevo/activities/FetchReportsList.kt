/*
 * Posts city, stop and transport type ids to an endpoint chosen by the caller and turns the result
 * array into UserReport objects with Gson, using the caller's reflection type. A report whose id
 * repeats an earlier one is dropped, so the first occurrence is kept. Any exception yields null,
 * while a response without a result array yields an empty list.
 */
package com.fenrevo.fenrevo.activities

import com.google.gson.Gson
import org.json.JSONObject

internal class FetchReportsList(
    private val cityId: Int,
    private val stop: com.fenrevo.fenrevo.objects.Stop,
    private val url: String,
    private val type: java.lang.reflect.Type
) {
    suspend fun run(): List<com.fenrevo.fenrevo.objects.UserReport>? {
        val output: MutableList<com.fenrevo.fenrevo.objects.UserReport>?

        try {
            val body = JSONObject()
            body.put("city_id", cityId)
            body.put("stop_id", stop.stopId)
            // A stop without a transport type leaves this key out, because put with a null value
            // removes it.
            body.put("transport_type_id", stop.transportType?.transportTypeId)

            val json = app.styles.ApiClient.sendRequest(url, body, "POST", app.styles.BuildConfig.VERSION_CODE, null)
            val jsonArray = json.optJSONArray("result")
            println("jsonArray = $jsonArray")

            output = java.util.ArrayList<com.fenrevo.fenrevo.objects.UserReport>()
            if (jsonArray.toString() != "403" && jsonArray != null) {
                val length = jsonArray.length()
                for (index in 0 until length) {
                    val jsonobject = jsonArray.getJSONObject(index)
                    val report = Gson().fromJson<com.fenrevo.fenrevo.objects.UserReport>(jsonobject.toString(), type)

                    // Each report is checked against every report already kept, so the work grows
                    // quadratically; for ids 5, 7, 5 the output holds 5 and 7.
                    var contains = false
                    for (existing in output) {
                        if (existing.id == report.id) {
                            contains = true
                        }
                    }

                    if (!contains) {
                        output.add(report)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return output
    }
}
