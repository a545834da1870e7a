/*
 * Sends the given body as a POST together with the app's version code and returns the response
 * object.
 */
package com.fenrevo.fenrevo.activities

internal class PostArrivalsRequest(private val url: String, private val body: org.json.JSONObject) {
    suspend fun run(): org.json.JSONObject? {
        return app.styles.ApiClient.sendRequest(url, body, "POST", app.styles.BuildConfig.VERSION_CODE, null)
    }
}
