package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util.AppUtils
import app.util.AppUtils2
import com.fenrevo.fenrevo.db.AppDatabase
import com.fenrevo.fenrevo.objects.Mission
import com.google.firebase.firestore.FirebaseFirestore

// The helpers the missions screen calls by their bare names.

/** Where the caller is (for crash logs). */
fun currentSession(): String = AppUtils2.getRoute()

fun firestore(): FirebaseFirestore = AppUtils2.getFirestore()

fun isLoggedIn(context: Context?): Boolean = AppUtils2.isLoggedIn(context)

fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

fun processIntent(activity: Activity, intent: Intent?) = AppUtils.handleResumeIntent(activity, intent)

fun showLoginDialog(context: Context, finishOnDismiss: Boolean, cancelable: Boolean) = AppUtils.showLoginInvite(context, finishOnDismiss, cancelable)

fun getMissionRepository(context: Context) = MissionRepository(context.applicationContext)

/** The missions kept on this device. */
class MissionRepository(private val context: Context) {
    fun missionStore() = MissionStore(AppDatabase.getDatabase(context))
}

/** Reads and updates the device's missions; call off the main thread. */
class MissionStore(private val database: AppDatabase) {
    fun allMissions(): List<Mission> = database.missionDao().getAll()

    fun completedMissions(): List<Mission> = allMissions().filter { it.current_progress_value >= it.completed_value }

    fun claimedMissions(): List<Mission> = allMissions().filter { it.claimed }

    /** Marks the mission [missionId] as claimed on this device. */
    fun saveProgress(missionId: String) {
        val mission = allMissions().firstOrNull { it.mission_id == missionId } ?: return
        mission.claimed = true
        database.missionDao().insert(mission)
    }
}
