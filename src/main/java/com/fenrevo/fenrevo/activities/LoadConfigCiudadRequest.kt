/*
 * Posts a city id to the cities/getConfig endpoint and maps the result field to a ConfigCiudad
 * with Gson. Any failure, including a missing result key that makes get throw, is printed and
 * leaves the returned value null.
 */
package com.fenrevo.fenrevo.activities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class LoadConfigCiudadRequest(private val cityId: Int) {
    suspend fun run(): com.fenrevo.fenrevo.objects.ConfigCiudad? {
        val url = app.styles.ApiClient.getBaseUrl() + "/cities/getConfig"
        // The TypeToken supplies the runtime type that Gson needs for the target class.
        val type = object : TypeToken<com.fenrevo.fenrevo.objects.ConfigCiudad>() {}.type
        var config: com.fenrevo.fenrevo.objects.ConfigCiudad? = null

        try {
            val body = JSONObject()
            body.put("city_id", cityId)
            val result = app.styles.ApiClient.sendRequest(url, body, "POST", app.styles.BuildConfig.VERSION_CODE, null).get("result")
            config = Gson().fromJson<com.fenrevo.fenrevo.objects.ConfigCiudad>(result.toString(), type)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return config
    }
}
