package app.geo

import android.os.Bundle
import androidx.core.os.bundleOf
import app.styles.ApiClient
import app.styles.BuildConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.Ad
import java.lang.reflect.Type
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background HTTP call that fetches the ads of a city off the main thread.
 */
object AdsByCityRequests {

    /**
     * Built once when the object is first initialised, so a base URL that changes later is not
     * picked up here.
     */
    private val adsByCityUrl: String = ApiClient.getBaseUrl() + "sda/getByCity"
    private val adListType: Type = TypeToken.getParameterized(ArrayList::class.java, Ad::class.java).type

    /**
     * Requests the ads of a city on a background Thread and delivers a Bundle with the ads
     * and their rotation times (or null) via a Task.
     */
    @JvmStatic
    fun requestAdsByCity(cityId: Int): Task<Bundle?> {
        // A fresh holder per call, so concurrent requests never share rotation times.
        val adsTiming = Ref.ObjectRef<JSONArray?>().apply { element = null }
        val taskCompletionSource = TaskCompletionSource<Bundle?>()

        Thread { runAdsByCityRequest(cityId, adsTiming, taskCompletionSource) }.start()

        return taskCompletionSource.task
    }

    /** Background worker for [requestAdsByCity]; mutates [adsTiming] with the parsed rotation times. */
    private fun runAdsByCityRequest(
        cityId: Int,
        adsTiming: Ref.ObjectRef<JSONArray?>,
        taskCompletionSource: TaskCompletionSource<Bundle?>
    ) {
        var result: ArrayList<Ad>? = null

        try {
            val json = JSONObject()
            json.put("city_id", cityId)
            val resultJson = ApiClient.sendRequest(adsByCityUrl, json, "POST", BuildConfig.VERSION_CODE, null)
            val resultData = JSONObject(resultJson["result"].toString())
            val ads = resultData.getString("ads")
            // Rotation times are stored before the ads are parsed, so a Gson failure can leave
            // timing set while the ads stay null. The check below then still yields null.
            adsTiming.element = resultData.getJSONArray("rotationTime")
            result = Gson().fromJson<ArrayList<Ad>>(ads, adListType)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The Bundle is delivered only when both parts parsed. Any other outcome completes the
        // task with null.
        if (adsTiming.element != null && result != null) {
            val bundle: Bundle = bundleOf(
                "ads" to result,
                "ads_timing" to adsTiming.element.toString()
            )
            taskCompletionSource.trySetResult(bundle)
        } else {
            taskCompletionSource.trySetResult(null)
        }
    }
}
