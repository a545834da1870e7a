package util

import android.content.Context
import android.os.Bundle
import app.util.AppUtils2
import com.fenrevo.fenrevo.db.AppDatabase

/** Helpers of the user session and notifications; the shared ones are [AppUtils2]'s. */
object Utils {

    /** When UalabeeUser.initialize last ran (ms). */
    @JvmField
    var lastInitializeTime = 0L

    var deeplinksBlacklist: Array<String>
        get() = AppUtils2.deeplinksBlacklist
        set(value) {
            AppUtils2.deeplinksBlacklist = value
        }

    @JvmStatic
    fun getDatabase(context: Context): AppDatabase = AppDatabase.getDatabase(context)

    @JvmStatic
    fun getLogInfo(): String = AppUtils2.getRoute()

    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)
}
