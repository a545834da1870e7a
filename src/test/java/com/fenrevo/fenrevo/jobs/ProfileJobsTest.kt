package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.LoginActivity
import com.fenrevo.fenrevo.activities.MessagesActivity
import com.fenrevo.fenrevo.activities.MissionsActivity
import com.fenrevo.fenrevo.activities.UserDetailsActivity
import com.fenrevo.fenrevo.activities.UserProfileActivity
import com.fenrevo.fenrevo.activities.UserRankingActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.FcmMessagingService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The profile jobs: account details, missions, ranking and the inbox, reached from the map as a rider reaches them. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun view(v: View, text: String): View? =
        if (v is TextView && v.text?.toString() == text) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { view(v.getChildAt(it), text) } else null

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The signed-in rider as the sign-in screen leaves them: the backend has made their users/<uid>. */
    private fun signedIn(email: String): Pair<Activity, String> {
        startedApp(email)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { login.isFinishing && UalabeeUser.getInstance().nickname != null }
        return openMap() to FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** The missions screen from the map's missions button, once its list is drawn. */
    private fun missions(map: Activity): RecyclerView {
        map.findViewById<View>(2131363517).performClick()
        val list = next(map, MissionsActivity::class.java).findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    private fun claimButton(list: RecyclerView, title: String): TextView =
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.btn_text).text == title }.findViewById(R.id.btnulbuttom)

    /** Back on [screen] from the one it opened. */
    private fun backTo(screen: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen)
    }

    @Test
    fun profileMissionsRankingAndInbox() {
        val (map, uid) = signedIn("profile@fenrevo.test")

        // a mission claimed from the map's missions button
        claimButton(missions(map), "Bienvenida a Fenrevo").performClick()
        waitFor { FirebaseFirestore.getInstance().document("users/$uid").get().result.getLong("score") == 10L }
        backTo(map)

        // account details from the map's profile button: a nickname of one's own, the e-mail verification
        map.findViewById<View>(2131363803).performClick()
        val profile = next(map, UserProfileActivity::class.java)
        view(profile.window.decorView, profile.getString(R.string.activity_user_details_title))!!.performClick()
        val details = next(profile, UserDetailsActivity::class.java)
        val nickname = details.findViewById<TextView>(R.id.nickname_text)
        waitFor { nickname.text.startsWith("u#") }
        details.findViewById<View>(R.id.nickname_edit_button).performClick()
        dialog().findViewById<EditText>(R.id.input_field).setText("Viajera_1")
        dialog().findViewById<View>(R.id.submit_button).performClick()
        waitFor { nickname.text == "viajera_1" }
        assertEquals("viajera_1", nickname.text)

        details.findViewById<View>(R.id.verify_email_button).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { kept("emailVerifications").any { it == uid } })

        // the ranking shows the rider under the new nickname with the mission's points
        view(profile.window.decorView, profile.getString(R.string.ranking_header))!!.performClick()
        val ranking = next(profile, UserRankingActivity::class.java).findViewById<RecyclerView>(R.id.list_trips_list)
        waitFor { texts(ranking).contains("viajera_1") }
        assertTrue(texts(ranking).joinToString("|").contains("viajera_1|Novato|10|5 °"))

        // a push of the city stored and listed in the inbox
        val push = Bundle().apply {
            putString("from", "/topics/city_1"); putString("action", "notification")
            putString("title", "Nuevo recorrido"); putString("content", "La 121 cambia de recorrido"); putString("notification_id", "n-1")
        }
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        val notifications = shadowOf(map.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        map.findViewById<View>(2131362232).performClick()
        val inbox = next(map, MessagesActivity::class.java).findViewById<RecyclerView>(R.id.messages_recycler)
        assertTrue(waitFor { texts(inbox).contains("Nuevo recorrido") })
    }

    /** What the backend stand-in kept of the app's posts to [collection], by user. */
    private fun kept(collection: String): List<String> {
        val r = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=$collection", JSONObject(), "POST", 1, null)
        val a = r.getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it).optString("user_id") }
    }
}
