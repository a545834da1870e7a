package analytics

import android.content.Context
import android.util.Log
import com.fenrevo.fenrevo.UalabeeApplication
import java.util.UUID

/**
 * The app's product-analytics client: a device id kept on this device, the signed-in user's id and
 * the user properties that each identify call sends. Kept locally (no analytics backend here).
 */
class AnalyticsClient private constructor() {

    private var userId: String? = null
    private val userProperties = LinkedHashMap<String, Any?>()

    /** The id of this install, made once and kept in preferences. */
    val deviceId: String by lazy {
        val prefs = UalabeeApplication.getContext().getSharedPreferences("analytics-client", Context.MODE_PRIVATE)
        prefs.getString("device-id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device-id", it).apply()
        }
    }

    /** The user the next events belong to; null for an anonymous session. */
    fun setUserId(userId: String?) {
        this.userId = userId
        Log.d(TAG, "user id: $userId")
    }

    /** Sets the user's properties ([Utils.bundleToIdentify] makes them from the properties bundle). */
    fun identify(properties: Map<String, Any?>) = setUserProperties(properties)

    fun setUserProperties(properties: Map<String, Any?>) {
        synchronized(userProperties) { userProperties.putAll(properties) }
        Log.d(TAG, "identify ${userId ?: deviceId}: $properties")
    }

    companion object {
        private const val TAG = "AnalyticsClient"
        private val client by lazy { AnalyticsClient() }

        @JvmStatic
        fun getInstance(): AnalyticsClient = client
    }
}
