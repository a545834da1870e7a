/*
 * Builds a profile screen in code. The avatar, nickname, level and score come from the Ranking
 * extra. The nickname is then overwritten from the Firestore users document whenever a user id is
 * given. When that id is the signed-in user's, two buttons and a stats container are added, and
 * loadStats fetches the figures on a background thread. The stats fragment is removed before state
 * is saved and added back in onStart. A matching result from UserDetailsActivity is passed up by
 * setting the same result and finishing.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.UserStatsFragment
import app.styles.ApiClient
import app.styles.BuildConfig
import base.BaseActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Ranking
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject

/**
 * A user's profile (extra-user-id; extra-user when opened from the ranking). On one's own profile it leads on to
 * the account details and the ranking, and shows the rider's statistics (UserStatsFragment); a sign-out or account deletion there comes back to the caller as
 * RESULT_FIRST_USER (request 13).
 */
class UserProfileActivity : BaseActivity() {
    // the stats fragment takes its data in the constructor, so it is kept out of the saved state and put back on start
    private var statsFragment: UserStatsFragment? = null
    private var statsContainerId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config: ConfigCiudad? = intent.getParcelableExtra("extra-config-ciudad")
        val userId = intent.getStringExtra("extra-user-id")
        val ranking: Ranking? = intent.getParcelableExtra("extra-user")
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val avatar = SimpleDraweeView(this)
        val nickname = TextView(this)
        // The avatar's 240 by 240 size is in pixels, not dp.
        layout.addView(avatar, LinearLayout.LayoutParams(240, 240))
        layout.addView(nickname)
        // the ranking's level and score of the rider
        val level = TextView(this)
        val score = TextView(this)
        layout.addView(level)
        layout.addView(score)
        setContentView(layout)
        nickname.text = ranking?.nickname
        if (ranking != null) {
            level.text = ranking.levelName
            // Only a score of exactly one uses the singular. A score of 1 gives "1 " plus the
            // point string, while 0 or 2 take the plural.
            score.text = "${ranking.score} " + getString(if (ranking.score == 1L) R.string.point else R.string.points)
        }
        avatar.setImageURI(ranking?.photoUrl)
        if (userId != null) {
            // The document loads asynchronously. Its nickname replaces the ranking's when it
            // arrives, and a missing field leaves the ranking's nickname in place.
            FirebaseFirestore.getInstance().document("users/$userId").get().addOnSuccessListener { doc ->
                doc.getString("nickname")?.let { nickname.text = it }
            }
        }
        // The own-profile controls appear only when the id extra equals the signed-in user's id.
        // Without an id extra, none of them is added.
        if (userId != null && userId == UalabeeUser.getInstance().userId) {
            layout.addView(Button(this).apply {
                setText(R.string.activity_user_details_title)
                setOnClickListener {
                    // Request code 1 is the one onActivityResult checks. The city id is passed as
                    // a string, and a null config gives a null extra.
                    startActivityForResult(Intent(this@UserProfileActivity, UserDetailsActivity::class.java)
                        .putExtra("extra-ciudad-id", config?.cityId?.toString()), 1)
                }
            })
            layout.addView(Button(this).apply {
                setText(R.string.ranking_header)
                setOnClickListener {
                    startActivity(Intent(this@UserProfileActivity, UserRankingActivity::class.java)
                        .putExtra("extra-config-ciudad", config))
                }
            })
            // A generated id gives the fragment manager a container to add the stats fragment to.
            val stats = FrameLayout(this).apply { id = View.generateViewId() }
            layout.addView(stats)
            loadStats(config, stats.id)
        }
    }

    /** The summary of sustainability/getGeneralStatistics that UserStatsFragment shows. */
    private fun loadStats(config: ConfigCiudad?, containerId: Int) = Thread {
        // The request is made synchronously and its result read directly, which is why it runs on
        // a plain thread rather than the UI thread.
        val result = try {
            ApiClient.request(ApiClient.baseUrl() + "sustainability/getGeneralStatistics",
                JSONObject().put("city_id", config?.cityId), "POST", BuildConfig.VERSION_CODE, null).getJSONObject("result")
        } catch (e: Exception) {
            e.printStackTrace()
            return@Thread
        }
        val saved = result.getJSONObject("saved")
        // The nested totals are flattened into four keys: distance_traveled.total becomes
        // distance_traveled, saved.money becomes money_saved, saved.co2 becomes co2_saved and
        // saved.trees becomes saved_trees.
        val stats = JSONObject().put("distance_traveled", result.getJSONObject("distance_traveled").get("total"))
            .put("money_saved", saved.get("money")).put("co2_saved", saved.get("co2")).put("saved_trees", saved.get("trees"))
        runOnUiThread {
            // No fragment is added if the screen is already closing when the reply arrives.
            if (!isFinishing) {
                val fragment = UserStatsFragment(stats, config, false)
                statsFragment = fragment
                statsContainerId = containerId
                // The reply can arrive after state has been saved, so the commit allows state
                // loss.
                supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
            }
        }
    }.start()

    override fun onStart() {
        super.onStart()
        statsFragment?.let {
            // This puts the fragment back after onSaveInstanceState removed it. The isAdded check
            // prevents a second add on a start where it was never removed.
            if (!it.isAdded) supportFragmentManager.beginTransaction().add(statsContainerId, it).commitNowAllowingStateLoss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        statsFragment?.let {
            // The fragment is removed before super saves state, so it is not written into the
            // saved state. A restore would need to re-create it without its constructor arguments.
            if (it.isAdded) supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UserDetailsActivity answers 1 after a sign-out and RESULT_FIRST_USER after deleting the account
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER)
            finish()
        }
    }
}
