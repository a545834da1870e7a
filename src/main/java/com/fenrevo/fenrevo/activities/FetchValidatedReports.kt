/*
 * Fetches a stop's validated reports from the fixed getValidatedStopReports endpoint and decodes
 * each entry into a UserReport with Gson. Entries whose id was already seen are skipped, so the
 * first occurrence wins. The method returns null when the response has no result array or when any
 * step throws. Otherwise it returns the deduplicated list, which may be empty.
 */
package com.fenrevo.fenrevo.activities

import com.google.gson.Gson
import org.json.JSONObject

internal class FetchValidatedReports(private val cityId: Int?, private val stop: com.fenrevo.fenrevo.objects.Stop) {
    suspend fun run(): List<com.fenrevo.fenrevo.objects.UserReport>? {
        // This stays null unless a result array is present and the whole loop finishes without
        // throwing, because the list is assigned only after the loop.
        var validatedReports: MutableList<com.fenrevo.fenrevo.objects.UserReport>? = null

        try {
            val body = JSONObject()
            body.put("city_id", cityId)
            body.put("stop_id", stop.stopId)
            body.put("transport_type_id", stop.transportType?.transportTypeId)

            val url = app.styles.ApiClient.getBaseUrl() + "userReports/getValidatedStopReports"
            val json = app.styles.ApiClient.sendRequest(url, body, "POST", app.styles.BuildConfig.VERSION_CODE, null)
            val result = json.optJSONArray("result")

            if (result != null) {
                val reports = java.util.ArrayList<com.fenrevo.fenrevo.objects.UserReport>()
                if (result.toString() != "403") {
                    val count = result.length()
                    for (index in 0 until count) {
                        val reportObject = result.getJSONObject(index)
                        val report = Gson().fromJson(reportObject.toString(), com.fenrevo.fenrevo.objects.UserReport::class.java)

                        var alreadyExists = false
                        // The break stops at the first match; for ids 3, 3, 4 the second 3 is
                        // skipped and the list is 3, 4.
                        for (existing in reports) {
                            if (existing.id == report.id) {
                                alreadyExists = true
                                break
                            }
                        }

                        if (alreadyExists) {
                            continue
                        }

                        reports.add(report)
                    }
                }
                validatedReports = reports
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return validatedReports
    }
}
