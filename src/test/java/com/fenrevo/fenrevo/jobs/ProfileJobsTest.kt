package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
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
import com.fenrevo.fenrevo.activities.UserProfileStatisticsActivity
import com.fenrevo.fenrevo.activities.UserRankingActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.FcmMessagingService
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.json.JSONObject
import util.Utils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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

    /** As in a new app process: the user's load after the sign-outs here would hold off the next test's for 10 s. */
    @Before @After
    fun asInANewProcess() {
        Utils.lastInitializeTime = 0L
    }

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

    private fun claimButton(list: RecyclerView, title: String): TextView {
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // scrolled down to the mission's row
        for (i in 0 until list.adapter!!.itemCount) if (!texts(list).contains(title)) { list.scrollToPosition(i); waitFor(300) { texts(list).contains(title) } }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.btn_text).text == title }.findViewById(R.id.btnulbuttom)
    }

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

        // the rider's trips as the app reports them (0.1° of latitude = 11.1 km, there and back), summed up on the
        // profile and in full on the statistics screen from its button
        for (lat in listOf(-34.9060, -34.8060, -34.9060)) ApiClient.request(ApiClient.baseUrl() + "users/sendConnectionHeartbeat",
            JSONObject().put("city_id", "1").put("lat", lat).put("lng", -56.1950), "PUT", 1, null)
        map.findViewById<View>(2131363803).performClick()
        val profile = next(map, UserProfileActivity::class.java)
        assertTrue(waitFor { profile.findViewById<TextView>(R.id.distance)?.text == "22" })
        assertEquals("3", profile.findViewById<TextView>(R.id.co2).text)
        profile.findViewById<View>(R.id.stats_button).performClick()
        val statistics = next(profile, UserProfileStatisticsActivity::class.java)
        assertTrue(waitFor { statistics.findViewById<TextView>(R.id.total_distance_text).text == statistics.getString(R.string.distance_traveled_total, "22") })

        // account details from the profile: a nickname of one's own, the e-mail verification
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

        // a new password from its row (shown for an e-mail account): the account takes it
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.change_password_row).visibility)
        details.findViewById<View>(R.id.change_password_row).performClick()
        dialog().findViewById<EditText>(R.id.input_field).setText("nueva-clave-9")
        dialog().findViewById<View>(R.id.submit_button).performClick()
        await(FirebaseAuth.getInstance().currentUser!!.reauthenticate(EmailAuthProvider.getCredential("profile@fenrevo.test", "nueva-clave-9")))

        // a picture picked for the avatar, cropped to a square, kept in Storage and shown
        val picked = File(details.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        details.findViewById<View>(R.id.fab_edit_avatar).performClick()
        val picker = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val cropping = shadowOf(details).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropping).setup().get()
        view(crop.window.decorView, crop.getString(android.R.string.ok))!!.performClick()
        shadowOf(details).receiveResult(cropping, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val stored = await(FirebaseStorage.getInstance().getReference("users/profile_picture/$uid.webp").downloadUrl)
        val avatar = ApiClient.getBitmap(stored.toString())
        assertEquals(avatar.width, avatar.height)
        assertTrue(details.findViewById<ImageView>(R.id.avatar_image).drawable is BitmapDrawable)

        // the newsletter switched on
        details.findViewById<View>(R.id.newsletter_switch).performClick()
        assertTrue(waitFor { FirebaseFirestore.getInstance().document("users/$uid").get().result?.getBoolean("newsletter_subscribed") == true })

        // the ranking shows the rider under the new nickname with the mission's points
        view(profile.window.decorView, profile.getString(R.string.ranking_header))!!.performClick()
        val rankingScreen = next(profile, UserRankingActivity::class.java)
        val ranking = rankingScreen.findViewById<RecyclerView>(R.id.list_trips_list)
        waitFor { texts(ranking).contains("viajera_1") }
        assertTrue(texts(ranking).joinToString("|").contains("viajera_1|Novato|10|"))
        // the rider's row opens the profile, with the level and score the ranking gives
        (0 until ranking.childCount).map { ranking.getChildAt(it) }.first { texts(it).contains("viajera_1") }.performClick()
        val rider = next(rankingScreen, UserProfileActivity::class.java)
        assertTrue(texts(rider.window.decorView).containsAll(listOf("viajera_1", "Novato", "10 puntos")))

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

        // deleting the account, from the details' options, reaches the backend and signs the rider out
        details.findViewById<View>(R.id.options_button).performClick()
        waitFor { view(dialog().window!!.decorView, details.getString(R.string.delete_account_final)) != null }
        view(dialog().window!!.decorView, details.getString(R.string.delete_account_final))!!.performClick()
        dialog().findViewById<View>(R.id.negative_button).performClick()
        dialog().findViewById<View>(R.id.negative_button).performClick()
        assertTrue(waitFor { details.isFinishing })
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(details).resultCode)
        assertTrue(kept("deletedUsers").contains(uid))
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun rewardsAreClaimedOnceNicknamesFollowTheRulesAndSigningOutEndsTheSession() {
        val (map, uid) = signedIn("rules@fenrevo.test")
        claimButton(missions(map), "Completá tu perfil").performClick()
        waitFor { FirebaseFirestore.getInstance().document("users/$uid").get().result.getLong("score") == 20L }
        // opened again, the screen knows the mission is claimed and does not claim it twice
        val again = missions(map)
        waitFor { claimButton(again, "Completá tu perfil").text == map.getString(R.string.Claimed) }
        claimButton(again, "Completá tu perfil").performClick()
        waitFor(1_000) { false }
        assertEquals(20L, FirebaseFirestore.getInstance().document("users/$uid").get().result.getLong("score"))

        map.findViewById<View>(2131363803).performClick()
        val profile = next(map, UserProfileActivity::class.java)
        view(profile.window.decorView, profile.getString(R.string.activity_user_details_title))!!.performClick()
        val details = next(profile, UserDetailsActivity::class.java)
        details.findViewById<View>(R.id.nickname_edit_button).performClick()
        val form = dialog()
        // too short, not a letter first, outside the allowed set, another rider's
        val refusals = listOf("ab", "1abcd", "josé_1", "carla").map { name ->
            form.findViewById<EditText>(R.id.input_field).setText(name)
            form.findViewById<View>(R.id.submit_button).performClick()
            waitFor(500) { false }
            form.findViewById<TextView>(R.id.subtitle_text).text.toString()
        }
        assertEquals(listOf(R.string.error_nickname_length, R.string.error_invalid_nickname, R.string.error_nickname_allowed,
            R.string.nicknameAlreadyExists).map { details.getString(it) }, refusals)
        assertTrue(form.isShowing)

        // signing out from the details closes them with result 1 and leaves nobody signed in
        form.dismiss()
        details.findViewById<View>(R.id.logout_button).performClick()
        dialog().findViewById<View>(R.id.negative_button).performClick()
        assertTrue(waitFor { details.isFinishing && FirebaseAuth.getInstance().currentUser == null })
        assertEquals(1, shadowOf(details).resultCode)
    }

    /** What the backend stand-in kept of the app's posts to [collection], by user. */
    private fun kept(collection: String): List<String> {
        val r = ApiClient.request(ApiClient.baseUrl() + "standin/kept?collection=$collection", JSONObject(), "POST", 1, null)
        val a = r.getJSONArray("result")
        return (0 until a.length()).map { a.getJSONObject(it).optString("user_id") }
    }
}
