/*
 * Checks the app's entry points from outside: deep links resolved through the manifest, the card
 * recharge page, the invite link that sharing produces, the feedback form, the NPS survey reached
 * from a reminder notification, and pushes without an image. openLink first asserts that the
 * package manager resolves a link to MapsActivity and nothing else. It then builds the map with
 * that intent, so every link test goes through the map's own link handling. Each test starts with
 * startedApp for a signed-in rider and a saved city. Results are read back from Firestore, started
 * intents, toasts, dialogs and notifications through Robolectric shadows.
 */
package com.fenrevo.fenrevo.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.dialog.AlertDetailsDialog
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.AlertsActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.BocaExpendio
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.FcmMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Links that open the app, sharing the app and inviting, feedback and the NPS survey, pushes without an image. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    /** The app opened with [link], as Android resolves it through the manifest's filters. */
    private fun openLink(link: String): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        // Fails, with the link as message, unless the manifest's filters map it to MapsActivity
        // alone.
        assertEquals(link, listOf(MapsActivity::class.java.name), app.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name })
        val map = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        // Any marker is enough here, unlike openMap, which waits for a stop marker.
        waitFor { MapsActivity.getMap(map)?.markers?.isNotEmpty() == true }
        return map
    }

    /**
     * Pops the next started intent and names it by its component's class, or by its action when it
     * has none; this is how the share chooser shows up as ACTION_CHOOSER.
     */
    private fun MapsActivity.started(): String? = shadowOf(this).nextStartedActivity?.let { it.component?.className ?: it.action }

    @Test
    fun eachLinkOpensWhatItNames() {
        startedApp("links-rider@fenrevo.test")
        // the links of other screens reach that screen alone
        val app = RuntimeEnvironment.getApplication()
        // These three links must resolve to their own screen instead of MapsActivity.
        for ((link, screen) in listOf("https://fenrevo.test:8089/routes/1/R121" to RouteDetailsActivity::class.java,
                "ualabee://card_recharge" to WebViewActivity::class.java, "ualabee://city_info/1" to WebViewActivity::class.java))
            assertEquals(link, listOf(screen.name), app.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName), 0).map { it.activityInfo.name })
        // a line's link without the line says so and closes
        val noLine = Robolectric.buildActivity(RouteDetailsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://fenrevo.test:8089/routes/1"))).setup().get()
        // Built straight from a link that has no line id: the screen finishes at once and shows
        // error_deep_link as a toast.
        assertTrue(noLine.isFinishing)
        assertEquals(noLine.getString(R.string.error_deep_link), ShadowToast.getTextOfLatestToast())
        // a news link opened while the map shows the city's alerts
        var map = openMap()
        // The news link goes through onNewIntent on a map that is already open, so at least two
        // alerts are awaited before it is sent.
        waitFor { map.alerts.size >= 2 }
        map.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://fenrevo.test:8089/news/paro-parcial")))
        // The alert opens in an AlertDetailsDialog rather than on a new screen.
        assertTrue(ShadowDialog.getLatestDialog() is AlertDetailsDialog)
        map = openLink("ualabee://news")
        assertTrue(waitFor { map.started() == AlertsActivity::class.java.name })
        map = openLink("ualabee://share_app")
        assertTrue(waitFor { map.started() == Intent.ACTION_CHOOSER })
        map = openLink("ualabee://new_map_report")
        // the city is loaded again and report mode is on its way
        assertTrue(waitFor { !map.awaitingAppReview })
        map = openLink("ualabee://add_fav_place")
        // Checked without waitFor: the add-favourite link has already started the place picker by
        // the end of setup.
        assertEquals(PlacePickerActivity::class.java.name, map.started())
        map = openLink("https://fenrevo.test:8089/send_feedback")
        // The send_feedback link shows the contact form as a dialog.
        assertTrue(ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.feedback_your_opinion) != null)
        map = openLink("ualabee://recharge_spots")
        // the recharge points within 1000 m of the rider (the seed has one more at 1.4 km)
        assertTrue(waitFor { MapsActivity.getMap(map)!!.markers.any { it.tag is BocaExpendio } })
        // Exactly one BocaExpendio marker is expected, identified by its address.
        assertEquals(listOf("18 de Julio 1360"), MapsActivity.getMap(map)!!.markers.mapNotNull { (it.tag as? BocaExpendio)?.address })
        // A geo URI with latitude and longitude opens the trip preview.
        map = openLink("geo:-34.9060,-56.1950")
        assertTrue(waitFor { map.started() == SearchPreviewActivity::class.java.name })
        // with an uncertainty, as RFC 5870 allows
        map = openLink("geo:-34.9060,-56.1950;u=35")
        assertTrue(waitFor { map.started() == SearchPreviewActivity::class.java.name })
        openLink("ualabee://fav_lines/line/1/R121")
        // The favourite line is written to the lines subcollection of the UalabeeUser id's user
        // document.
        val lines = FirebaseFirestore.getInstance().collection("users/" + UalabeeUser.getInstance().userId + "/lines")
        assertTrue(waitFor { await(lines.get()).documents.any { it.getString("line_id") == "R121" } })
        // The toast text is matched exactly, including its double space.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "La línea  121 se agregó a tus favoritos ❤️" })
        // a rider's report, shared as a link, opens on the map
        val pothole = await(FirebaseFirestore.getInstance().document("global/alert_types/data/pothole").get())
        // sendUserReport completes sent with the server's reply, and that reply's report_id builds
        // the link opened below.
        val sent = TaskCompletionSource<JSONObject>()
        MapsActivity.sendUserReport(JSONObject(mapOf("city_id" to 1, "city_name" to "Montevideo", "user_nickname" to "vecina",
            "status_id" to 0, "status_name" to "open", "report_text" to "Pozo en Ejido", "icon_url" to pothole.getString("icon_url"), "address" to "Ejido 1300",
            "report_location" to mapOf("lat" to -34.9058, "lng" to -56.1948), "affected_routes" to listOf<String>(), "report_type" to "pothole")), sent)
        map = openLink("https://fenrevo.test:8089/user_reports/" + await(sent.task).getString("report_id"))
        // The report opens on the map with its title and the address that was sent.
        assertTrue(waitFor { map.reportTitleView.text == "Pozo" && map.addressLabel.text == "Ejido 1300" })
    }

    @Test
    fun cardRechargeOpensTheRechargePageWithTheRidersToken() {
        startedApp("recharge-rider@fenrevo.test")
        val map = openMap()
        // Selecting the card tab in the bottom navigation starts the recharge WebView.
        map.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.action_card
        waitFor { shadowOf(map).peekNextStartedActivity() != null }
        val page = shadowOf(map).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        // The loaded URL carries city 1 and a custom token made of the custom- prefix plus the
        // rider's user id.
        assertEquals("https://fenrevo.test:8089/cards/recharge?city_id=1&custom_token=custom-" + UalabeeUser.getInstance().userId,
            shadowOf(web.findViewById<android.webkit.WebView>(R.id.browser_webview)).lastLoadedUrl)
    }

    @Test
    fun inviteLinkOfASharedAppSavesTheReferral() {
        startedApp("inviter@fenrevo.test")
        val inviter = UalabeeUser.getInstance().userId
        val sharing = openLink("ualabee://share_app")
        waitFor { shadowOf(sharing).peekNextStartedActivity() != null }
        // The chooser wraps the share intent in EXTRA_INTENT; the link is the text's last
        // space-separated word.
        val text = shadowOf(sharing).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = text.substringAfterLast(' ')

        // Signing out and starting a second rider makes the inviter and the invited two different
        // users.
        FirebaseAuth.getInstance().signOut()
        startedApp("invited@fenrevo.test")
        openLink(link)
        val invited = UalabeeUser.getInstance().userId
        val invite = FirebaseFirestore.getInstance().document("/global/users/invites/$invited")
        // If no invite record appears within 5 seconds, the map is opened once more so it can
        // write the record before the check.
        if (!waitFor(5000) { await(invite.get()).exists() }) openMap()
        // The invite document, keyed by the invited rider's id, must name the inviter as referrer.
        assertEquals(inviter, await(invite.get()).getString("referrer_user_id"))
    }

    @Test
    fun feedbackAndNpsAnswersReachTheStore() {
        startedApp("feedback-rider@fenrevo.test")
        val uid = UalabeeUser.getInstance().userId
        val map = openMap()
        // the map's feedback button opens the contact form
        map.findViewById<View>(R.id.cancel_fab)!!.performClick()
        val form = ShadowDialog.getLatestDialog()!!
        form.findViewById<EditText>(R.id.feedback_your_opinion).setText("Falta la parada de Ejido")
        form.findViewById<View>(R.id.contact_dialog_continue).performClick()
        // Sending the form closes it.
        assertFalse(form.isShowing)

        // the NPS reminder (type 2) opens the map with the survey
        val app = RuntimeEnvironment.getApplication()
        // Type 2 in the extras makes the receiver post the NPS reminder. That notification's
        // content intent then starts the map, as a tap would.
        AlarmManagerBroadcastReceiver().onReceive(app, Intent().putExtra("type", 2))
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        Robolectric.buildActivity(MapsActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        val survey = ShadowDialog.getLatestDialog()!!
        // Chooses score 9 through its chip; the next button sends it.
        survey.findViewById<Chip>(R.id.nps_score_9).performClick()
        survey.findViewById<View>(R.id.nps_next).performClick()

        val answers = await(FirebaseFirestore.getInstance().collection("feedback").whereEqualTo("user_id", uid).get()).documents
        // Both answers are stored in feedback: the form's text as app_feedback, and the NPS answer
        // with no feedback text.
        assertEquals(setOf("app_feedback" to "Falta la parada de Ejido", "app_nps_survey" to null),
            answers.map { it.getString("type") to it.getString("feedback") }.toSet())
        assertEquals(9L, answers.first { it.getString("type") == "app_nps_survey" }.getLong("score"))
        // Awaited, since app_nps_answered_at may be written to the user document after the answer.
        assertTrue(waitFor { await(FirebaseFirestore.getInstance().document("users/$uid").get()).contains("app_nps_answered_at") })
    }

    @Test
    fun pushesWithoutAnImageAreShown() {
        startedApp()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each push creates a new FcmMessagingService and passes it a RemoteMessage whose bundle
        // carries the pairs as data.
        fun push(vararg data: Pair<String, String>) = Robolectric.buildService(FcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        // A push counts as shown when any notification's content text equals the content it sent.
        fun shown(content: String) = waitFor { notifications.allNotifications.any { shadowOf(it).contentText == content } }
        push("from" to "/topics/chat", "action" to "chat_message_like", "content" to "Me sirvió, gracias")
        assertTrue(shown("Me sirvió, gracias"))
        // A city-topic push with a title, unlike the chat push above.
        push("from" to "/topics/city_1", "action" to "flurry_notification", "title" to "Nuevo horario", "content" to "La 121 pasa cada 10 min")
        assertTrue(shown("La 121 pasa cada 10 min"))
    }
}
