/*
 * Gathers the helpers that the map and web screens call, most of them one-line forwards to
 * AppUtils2 or AppUtils. They carry @JvmStatic so Java callers reach them as static methods. The
 * one piece of state, the deeplink blacklist, lives in AppUtils2 and is read and written through
 * here. The transport-type filter dialog is the only logic of its own.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.util.AppUtils
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.TransportType
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FirebaseFirestore

/** Shared helpers of the map and web screens; most are [AppUtils]'s and [AppUtils2]'s under the names these screens use. */
object CommonUtils {

    /**
     * There is no backing field: reads and writes go straight to AppUtils2.deeplinksBlacklist, so
     * a value set here is the one Utils.deeplinksBlacklist also sees.
     */
    var deeplinksBlacklist: Array<String>
        get() = AppUtils2.deeplinksBlacklist
        set(value) {
            AppUtils2.deeplinksBlacklist = value
        }

    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

    /**
     * This is the same call as logEvent: both names forward to AppUtils2.logEvent with identical
     * arguments.
     */
    @JvmStatic
    fun logFirebaseEvent(context: Context?, name: String, params: Bundle?) = AppUtils2.logEvent(context, name, params)

    @JvmStatic
    fun isLoggedIn(context: Context?): Boolean = AppUtils2.isLoggedIn(context)

    @JvmStatic
    fun getFirestore(): FirebaseFirestore = AppUtils2.getFirestore()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = AppUtils2.dpToPx(dp, context)

    @JvmStatic
    fun dpToPxFloat(dp: Float, context: Context): Float = AppUtils2.dpToPxFloat(dp, context)

    @JvmStatic
    fun makeSnackbar(view: View, text: CharSequence, duration: Int): Snackbar = Snackbar.make(view, text, duration)

    @JvmStatic
    fun openSignIn(context: Context, isFinished: Boolean, forTab: Boolean) = AppUtils2.showLoginDialog(context, isFinished, forTab)

    @JvmStatic
    fun getCurrentLocation(activity: Activity): Task<Location> = AppUtils2.getLastLocation(activity)

    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap = AppUtils2.resizeBitmap(bitmap, width, height)

    @JvmStatic
    fun createDotBitmap(context: Context, color: Int, width: Int, height: Int, stroke: Int): Bitmap =
        AppUtils.createColoredBitmap(context, color, width, height, stroke)

    @JvmStatic
    fun bitmapFromDrawable(context: Context, resId: Int): Bitmap = AppUtils2.drawableToBitmap(context, resId)

    @JvmStatic
    fun bundleToMap(bundle: Bundle): Map<String, Any?> = Utils.bundleToIdentify(bundle)

    /**
     * Deeplink handling is left to AppUtils2.handleIntent, and a null intent is passed on as is.
     */
    @JvmStatic
    fun checkDeeplink(activity: Activity, intent: Intent?) = AppUtils2.handleIntent(activity, intent)

    @JvmStatic
    fun shareDeeplink(
        link: String, title: String?, description: String?, subject: String?, message: String?, imageUrl: String?,
        context: Context, isPreviewMode: Boolean, openShare: Boolean
    ) = AppUtils2.shareContent(link, title, description, subject, message, imageUrl, context, isPreviewMode, openShare)

    /** Lets the user pick which of [types] the map shows; [selected] holds the picked ones. */
    @JvmStatic
    fun showTransportTypesFilter(activity: Activity, selected: ArrayList<Any?>, types: ArrayList<TransportType>) {
        // A type is ticked when some entry of selected has its transportTypeId, and entries that
        // are not TransportType tick nothing. For example, types [bus id 1, train id 2] with
        // selected [bus] give [true, false].
        val checked = BooleanArray(types.size) { i -> selected.any { (it as? TransportType)?.transportTypeId == types[i].transportTypeId } }
        // Ticking a box only edits checked, and selected is untouched until OK, so Cancel or
        // dismissing the dialog keeps the caller's list as it was.
        AlertDialog.Builder(activity)
            .setMultiChoiceItems(types.map { it.name }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                selected.clear()
                // This rebuilds selected in the order of types, so also ticking train in the
                // example yields [bus, train]. The clear() also drops any non-TransportType
                // entries.
                types.filterIndexed { i, _ -> checked[i] }.forEach { selected.add(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
