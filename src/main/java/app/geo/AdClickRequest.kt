/*
 * Sends an ad click to the server as soon as an instance is built, then records an analytics event
 * only if the server confirms the click. The init block builds the endpoint URL and then launches
 * a coroutine on the main dispatcher. That coroutine suspends while sendClickRequest runs the PUT
 * on the IO dispatcher. It then resumes on the main thread and passes the boolean outcome to
 * logCustomAdClick. The url field has to be set before the launch, and the order of statements in
 * init ensures this.
 */
package app.geo

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.styles.ApiClient
import app.styles.BuildConfig
import app.util.AppUtils2
import com.fenrevo.fenrevo.objects.Ad
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * Comando para registrar en el servidor el evento de click en una SDA. El registro se lanza
 * al construir la instancia.
 *
 * Se utiliza asi: AdClickRequest(context, cityId, ad)
 */
internal class AdClickRequest(private val context: Context, private val city_id: String, private val ad: Ad?): CoroutineScope {


    /**
     * Holds the ad that is being sent; it is written from the IO thread inside sendClickRequest.
     */
    private var pendingAd: Ad? = null
    private val logTag: String = AdClickRequest::class.java.name
    private var url: String? = null

    /**
     * Only the main dispatcher is given, so code after the network call in the launched coroutine
     * runs on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    init {
        url = ApiClient.baseUrl() + "sda/registerClick"
        launchRegisterClick()
    }

    private suspend fun sendClickRequest(ad: Ad?): Boolean {
        return withContext(Dispatchers.IO) {
            pendingAd = ad

            var result = false

            try {
                val sendPayload = JSONObject()
                // When the ad is null the value is null, and JSONObject.put then drops the key, so
                // the body is sent without ads_id.
                try { sendPayload.put("ads_id", pendingAd?.ad_id) } catch (exception: Exception) { exception.printStackTrace() }
                val response = ApiClient.request(url, sendPayload, "PUT", BuildConfig.VERSION_CODE, null)
                // A missing result key, a value that cannot be read as a boolean, or any failure
                // of the request lands in the catch and leaves result false.
                result = response.getBoolean("result")

            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return@withContext result
        }
    }

    fun logCustomAdClick(clickRegistered: Boolean) {

        // Nothing is logged when the server did not confirm the click; location fields are added
        // only when the user has a location.
        if (clickRegistered) {
            Log.d(logTag, "Reg. de click: $clickRegistered")

            val bundle = Bundle()

            if (ad != null) {
                bundle.putInt("ad_id", ad.ad_id)
                bundle.putString("ad_category", ad.categories_key)
                bundle.putString("ad_subcategory", ad.subcategories_key)
                bundle.putString("ad_type_id", ad.ad_type_id.toString())
            }

            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")

            if (  UalabeeUser.getInstance().location != null ) {
                bundle.putDouble("lat",  UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng",  UalabeeUser.getInstance().location.longitude)
            }

            bundle.putLong("user_birthday_timestamp",  UalabeeUser.getInstance().birthdayTimestamp)
            bundle.putString("user_gender",  UalabeeUser.getInstance().gender)
            bundle.putString("city_id", city_id)

            AppUtils2.logEvent(context, "custom_ad_clicked", bundle)
        }
    }

    private fun launchRegisterClick(): Job {
        return launch {

            val clickRegistered = sendClickRequest(ad)
            logCustomAdClick(clickRegistered)
        }
    }
}
