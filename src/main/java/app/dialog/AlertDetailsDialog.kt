/*
 * Builds and shows a modal that describes one Alert, with its picture, icon, title, text, address,
 * route, affected lines and date range, plus buttons to open the alert's link and to share it. All
 * of the setup runs in init: the layout is set, each optional field is either filled or hidden,
 * the click listeners are wired and show() is called unless the host activity is finishing. The
 * private companion functions are the click targets. A picture tap opens a zoomable viewer with a
 * caption overlay. The more-info button logs an event and opens the link in WebViewActivity or in
 * an outside app. Share logs an event, builds a referral URL and passes it to
 * AppUtils2.shareContent, and both of these last two dismiss the dialog.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.stfalcon.frescoimageviewer.ImageViewer
import app.util.AppUtils2
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * The context must be an Activity, because init casts it twice and a plain Context would throw
 * ClassCastException; from and cityId only go into the link-click event bundle.
 */
class AlertDetailsDialog(context: Context, alert: Alert, from: String?, cityId: String?) :
    Dialog(context) {
    /**
     * This bar is looked up in the host activity's layout, not in the dialog's, and shareAlert
     * makes it visible.
     */
    private var progressBar: ProgressBar? = null

    companion object {
        @JvmStatic
        private fun openPictureViewer(alert: Alert, context: Context, view: View) {
            // The picture counts as missing when the URI is null, its text is empty, or its text
            // is the literal "null"; in those cases a tap does nothing.
            if (alert.pictureUri != null && alert.pictureUri.toString().isNotEmpty() && alert.pictureUri.toString() != "null") {
                // The viewer takes a list of images, so the single picture goes in as a
                // one-element list shown from position 0.
                val images = ArrayList<Any>()
                images.add(alert.pictureUri.toString())
                // The overlay is inflated with no parent and handed to the viewer, and it shows
                // the alert type name above the alert content.
                val popupView = LayoutInflater.from(context)
                    .inflate(R.layout.picture_viewer_overlay_alert, null)
                val title = popupView.findViewById<TextView>(R.id.title)
                val text = popupView.findViewById<TextView>(R.id.text)
                title.text = alert.alertTypeName
                text.text = alert.content
                val viewer = ImageViewer.Builder(context, images)
                    .setStartPosition(0)
                    .hideStatusBar(false)
                    .allowZooming(true)
                    .setBackgroundColorRes(R.color.gray_dark)
                    .allowSwipeToDismiss(true)
                    .setOverlayView(popupView)
                    .show()
                // The close button is wired after show() so that its listener can capture the
                // viewer that was built.
                val close = popupView.findViewById<View>(R.id.close)
                close.setOnClickListener { v: View? -> dismissPictureViewer(viewer, v!!) }
            }
        }

        @JvmStatic
        private fun dismissPictureViewer(viewer: ImageViewer, v: View) {
            viewer.onDismiss()
        }

        @JvmStatic
        private fun openAlertLink(
            alert: Alert, from: String?, cityId: String?,
            context: Context, dialog: AlertDetailsDialog, view: View
        ) {
            // Event parameters: the user's lat/lng are added only when a location is known, while
            // the alert's marker coordinates are always added.
            val bundle = Bundle()
            bundle.putString("alert_id", alert.alertId)
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putDouble("marker_lat", alert.location.latitude)
            bundle.putDouble("marker_lng", alert.location.longitude)
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("from", from)
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("city_id", cityId)
            AppUtils2.logEvent(context, "alert_link_clicked", bundle)
            if (alert.link != null && (alert.link!!.startsWith("http://") ||
                        alert.link!!.startsWith("https://"))
            ) {
                // By default the link opens in WebViewActivity, with the URL and the alert type
                // name as its title.
                var intent = Intent(context, WebViewActivity::class.java)
                if (alert.link != null && alert.link.toString().isNotEmpty()) {
                    intent.putExtra("url", alert.link)
                    intent.putExtra("title", alert.alertTypeName)
                    // Blacklisted links are opened outside the in-app web view
                    for (deeplinkBlacklist in AppUtils2.deeplinksBlacklist) {
                        // This is a substring match anywhere in the link, including its query. The
                        // first hit replaces the intent with a bare ACTION_VIEW, which drops the
                        // url/title extras, and the loop stops.
                        if (alert.link!!.contains(deeplinkBlacklist)) {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(alert.link))
                            break
                        }
                    }
                }
                context.startActivity(intent)
            }
            // The dialog closes whether or not a link was opened.
            dialog.dismiss()
        }

        @JvmStatic
        private fun shareAlert(
            dialog: AlertDetailsDialog, alert: Alert,
            context: Context, view: View
        ) {
            // This shows the activity-level progress bar, which stays null if the activity layout
            // lacks that id.
            dialog.progressBar?.visibility = View.VISIBLE
            val bundle = Bundle()
            bundle.putString("alert_id", alert.alertId)
            bundle.putString("alert_type_id", alert.alertType)
            bundle.putString("city_id", alert.cityId.toString())
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            AppUtils2.logEvent(context, "alert_share_clicked", bundle)
            val auth = FirebaseAuth.getInstance()
            val firebaseUser = auth.currentUser
            // The name stays null when no Firebase user is signed in. Uri.encode(null) returns
            // null, which string concatenation turns into the text "null".
            var name: String? = null
            if (firebaseUser != null) {
                name = firebaseUser.displayName
            }
            val extraParams = "?invitedby=" + Uri.encode(UalabeeUser.getInstance().userId) +
                    "&referrerName=" + Uri.encode(name) +
                    "&logEvent=alert_share_clicked"
            val url = "https://" + context.getString(R.string.afl_domain) + "/news/" + alert.alertId + extraParams
            val headline = context.getString(R.string.alert_share_headline, alert.alertTypeName)
            AppUtils2.shareContent(
                url,
                headline,
                alert.content,
                context.getString(R.string.share),
                context.getString(R.string.share_via, context.getString(R.string.app_name_full)),
                alert.pictureUri,
                context,
                true,
                true
            )
            // The dialog is dismissed right after shareContent is called.
            dialog.dismiss()
        }
    }

    init {
        // The content view must be set before any findViewById below, since those lookups search
        // this layout.
        setContentView(R.layout.alert_details)
        progressBar = (context as Activity).findViewById(R.id.progress_bar)
        val colorDrawable = ColorDrawable(context.getResources().getColor(R.color.modal_bg))
        getWindow()?.setBackgroundDrawable(colorDrawable)
        val pictureView = findViewById<SimpleDraweeView>(R.id.picture)
        // The picture and the icon each get their own Fresco controller, and animated images play
        // automatically.
        val request: ImageRequest? = ImageRequest.fromUri(alert.pictureUri)
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setAutoPlayAnimations(true)
            .build()
        pictureView.setController(controller)
        val title = findViewById<TextView>(R.id.title)
        title.text = alert.title
        title.contentDescription =
            context.getString(R.string.accessibility_advice_text) + alert.alertTypeName
        // A tap always calls openPictureViewer, which does nothing itself when the alert has no
        // usable picture URI.
        pictureView.setOnClickListener { v: View? ->
            openPictureViewer(
                alert,
                context,
                v!!
            )
        }
        val text = findViewById<TextView>(R.id.description)
        // The text is shown only when it is non-null and non-empty; an empty string fails both
        // inner tests and hides the view.
        if (alert.content != null && (alert.content!!.isNotEmpty() || alert.content != "")) {
            text.text = alert.content
        } else {
            text.visibility = View.GONE
        }
        val iconView = findViewById<SimpleDraweeView>(R.id.icon)
        val iconRequest = ImageRequest.fromUri(alert.icon)
        val iconController = Fresco.newDraweeControllerBuilder()
            .setImageRequest(iconRequest)
            .setAutoPlayAnimations(true)
            .build()
        iconView.setController(iconController)
        val addressView = findViewById<TextView>(R.id.address)
        // Address, route and affected lines all follow one pattern: a bold label from resources
        // and then the value, with the whole row hidden when the value is null or empty.
        if (alert.address != null && alert.address!!.isNotEmpty()) {
            addressView.text = Html.fromHtml(
                "<b>" + context.getString(R.string.address) + "</b> " + alert.address
            )
        } else {
            addressView.visibility = View.GONE
        }
        val routeView = findViewById<TextView>(R.id.route)
        if (alert.provisionalRoute != null && alert.provisionalRoute!!.isNotEmpty()) {
            routeView.text = Html.fromHtml(
                "<b>" + context.getString(R.string.route) + "</b> " + alert.provisionalRoute
            )
            routeView.contentDescription =
                context.getString(R.string.route_accessibility_advice_text) + alert.provisionalRoute
        } else {
            routeView.visibility = View.GONE
        }
        val affectedLinesView = findViewById<TextView>(R.id.affectedLines)
        val affectedLinesTextBuilder = StringBuilder()
        // This joins the "name" entry of each affected-line map with ", ". For example, names A, B
        // and C give "A, B, C". A map without a name appends "null".
        val affectedLines = alert.affectedLines
        if (affectedLines != null && !affectedLines.isEmpty()) {
            val indices = alert.affectedLines?.indices!!
            val first = indices.first
            val last = indices.last
            // For a non-empty list the indices run from 0 to size-1, so this test always passes
            // here; the comma is skipped only for index 0.
            if (first <= last) {
                var i = first
                while (true) {
                    val affectedLine = alert.affectedLines?.get(i)
                    if (i > 0) {
                        affectedLinesTextBuilder.append(", ")
                    }
                    affectedLinesTextBuilder.append(affectedLine?.get("name"))
                    if (i == last) {
                        break
                    }
                    i++
                }
            }
            affectedLinesView.text = Html.fromHtml(
                "<b>" + context.getString(R.string.affectedLines) + "</b> " + affectedLinesTextBuilder
            )
            // The accessibility text uses the same joined names, after its own prefix string.
            affectedLinesView.contentDescription =
                context.getString(R.string.affected_lines_accessibility_advice_text) + affectedLinesTextBuilder
        } else {
            affectedLinesView.visibility = View.GONE
        }
        // Only day and month are shown, with no year, so 5 March is written as "05/03".
        val dateFormat = SimpleDateFormat("dd/MM", Locale.getDefault())
        val dateFromView = findViewById<TextView>(R.id.dateFrom)
        // A Date at time 0 (the epoch) is treated as unset, and its row is hidden; the same rule
        // applies to dateTo.
        if (alert.dateFrom.time != 0L) {
            dateFromView.visibility = View.VISIBLE
            dateFromView.text =
                Html.fromHtml("<b>" + context.getString(R.string.from_day) + "</b> " + dateFormat.format(
                    alert.dateFrom
                ))
        } else {
            dateFromView.visibility = View.GONE
        }
        val dateToView = findViewById<TextView>(R.id.dateTo)
        if (alert.dateTo.time != 0L) {
            dateToView.visibility = View.VISIBLE
            dateToView.text =
                Html.fromHtml("<b>" + context.getString(R.string.to_day) + "</b> " + dateFormat.format(
                    alert.dateTo
                ))
        } else {
            dateToView.visibility = View.GONE
        }
        val moreInfoButton = findViewById<MaterialButton>(R.id.more_info)
        // An empty or null link hides more-info. Any non-empty link gets the listener, even though
        // openAlertLink only navigates for http/https links.
        if (alert.link == null || alert.link!!.isEmpty()) {
            moreInfoButton.visibility = View.GONE
        } else if (alert.link!!.isNotEmpty()) {
            moreInfoButton.setOnClickListener { v: View? ->
                openAlertLink(
                    alert, from, cityId,
                    context, this, v!!
                )
            }
        }
        val shareButton = findViewById<MaterialButton>(R.id.shareButton)
        val activity = context as Activity
        val sharingEnabled = activity.resources.getBoolean(R.bool.share_options_enabled)
        // With sharing disabled, the share button is hidden and more-info gets new LinearLayout
        // params: match-parent width, weight 2, and margins of 5dp left, 20dp top, 0 right and
        // 20dp bottom.
        if (!sharingEnabled) {
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.weight = 2f
            params.setMargins(
                AppUtils2.dpToPx(5f, context).toInt(),
                AppUtils2.dpToPx(20f, context).toInt(),
                AppUtils2.dpToPx(0f, context).toInt(),
                AppUtils2.dpToPx(20f, context).toInt()
            )
            moreInfoButton.layoutParams = params
            shareButton.visibility = View.GONE
        }
        // This listener is attached even when the share button is GONE, in which case it cannot be
        // tapped.
        shareButton.setOnClickListener { v: View? -> shareAlert(this, alert, context, v!!) }
        // This check keeps the dialog from attaching a window to an activity that is already
        // finishing.
        if (!activity.isFinishing) {
            show()
        }
    }
}
