/*
 * Sends DELETE to the base URL plus "users/" with an empty JSON body, the version code and userId.
 * It returns the response's boolean "result"; any exception is logged and gives null.
 */
package com.fenrevo.fenrevo.activities

import android.util.Log
import app.styles.ApiClient
import app.styles.BuildConfig
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
* Sends the DELETE request for the user to the backend.
*/
internal class DeleteUserRequest(private val userId: String?) {

    suspend fun CoroutineScope.invokeSuspend(): Boolean? {
        val classname = javaClass.name
        val url = ApiClient.getBaseUrl() + "users/"
        return try {
            val data = JSONObject()
            val res = ApiClient.request(url, data, "DELETE", BuildConfig.VERSION_CODE.toInt(), userId)
            // optInt reads a boolean as 0, so true or false passes through. A nonzero number gives
            // false, and a missing key throws into the catch, giving null.
            if (res.optInt("result") == 0) res.getBoolean("result") else false
        } catch (e: Exception) {
            Log.e(classname, e.toString())
            null
        }
    }
}
