package app.geo

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.UalabeeUser

/**
 * Fetches the Google advertising ID off the main thread and reports it through [UalabeeUser].
 */
object AdvertisingIdReporter {

    /**
     * Resolves the advertising id on a background Thread and, when one is available,
     * reports it to [UalabeeUser] from that thread.
     */
    @JvmStatic
    fun report(context: Context) {
        Thread { fetchAdvertisingId(context) }.start()
    }

    /** Background worker for [report]. */
    private fun fetchAdvertisingId(context: Context) {
        var adId: String? = null

        try {
            // getAdvertisingIdInfo blocks, which is why it runs on this worker thread rather than
            // the main thread.
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // An empty id is treated like a missing one, and nothing is reported.
        if (adId != null && adId.isNotEmpty()) {
            UalabeeUser.getInstance().setAdvertisingId(context, adId)
        }
    }
}
