package util

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.util.AppUtils
import com.fenrevo.fenrevo.R

/** Asks for the notification permission (Android 13 and later), with a word on why first. */
object NotificationPermissionHelper {

    const val REQUEST_CODE_NOTIFICATIONS = 31

    /** Explains why the app notifies; on accept the system asks, on cancel [listener] is told. */
    @JvmStatic
    fun showNotificationPermissionDialog(activity: Activity, listener: AppUtils.OnCancelListener) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.permission_request_notificationMainText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_NOTIFICATIONS)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> listener.onCancel() }
            .setOnCancelListener { listener.onCancel() }
            .show()
    }
}
