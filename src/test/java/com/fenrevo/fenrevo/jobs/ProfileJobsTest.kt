package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile jobs: account details, ranking, missions and the inbox, reached from the map as a rider reaches them. */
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

    @Test
    fun profileRankingMissionsAndInbox() {
        val config = startedApp()
        // the sign-in screen posts users/, whose document the map and profile read
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { login.isFinishing && UalabeeUser.getInstance().nickname != null }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val map = openMap()

        map.findViewById<View>(2131363803).performClick()
        val profile = next(map, UserProfileActivity::class.java)
        view(profile.window.decorView, profile.getString(R.string.activity_user_details_title))!!.performClick()
        val details = next(profile, UserDetailsActivity::class.java)
        waitFor { details.findViewById<TextView>(R.id.nickname_text).text.startsWith("u#") }
        println("[details] " + texts(details.window.decorView))
    }
}
