/*
 * Shows a leaderboard whose first three places fill fixed podium slots and whose remaining entries
 * fill a RecyclerView list, with toggles for a city ranking and a global one. The city config
 * comes from the launching intent or, for a deep link, from the config stored in preferences; once
 * it is known, initViews wires the toggles and starts the first load. Every load follows the same
 * order: resetRanking clears the views and disables both toggles, then loadRanking fetches off the
 * main thread, fills podium and list, and re-enables the toggles. A connectivity receiver, live
 * only between onResume and onPause, closes the screen when the network drops.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.RankingAdapter
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Ranking
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import app.databinding.ListScreenBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.AppUtils2

/**
 * Holds the chosen city config and the list state shared by resetRanking, loadRanking and the
 * adapter.
 */
class UserRankingActivity : BaseActivity() {
    /**
     * Podium slot currently being filled inside loadRanking's loop; it is reassigned for each
     * entry whose podium is 1, 2 or 3.
     */
    private var podiumView: LinearLayout? = null
    private lateinit var binding: ListScreenBinding
    private var configCiudad: ConfigCiudad? = null
    /**
     * Entries placed below the podium; resetRanking replaces it with a fresh empty list, and
     * loadRanking appends to it before handing it to the adapter.
     */
    private var rankings: ArrayList<Ranking> = ArrayList<Ranking>()
    /**
     * Created on the first completed load and reused afterwards, so later loads only swap its
     * data.
     */
    private var rankingAdapter: RankingAdapter? = null
    private var preferences: SharedPreferences? = null
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Every load runs in this scope, which onDestroy cancels so no pending load touches views
     * after the screen is gone.
     */
    private val rankingScope = MainScope()
    /**
     * Only the load started by initViews is stored here, so only that one is cancelled when
     * initViews runs again.
     */
    private var rankingJob: Job? = null

    /**
     * Handles a deep-link launch. It acts only when the intent carries both data and a scheme, and
     * then either shows the ranking from the stored city config or redirects to MapsActivity and
     * finishes this screen.
     */
    private fun handleIntentData() {
        if (getIntent().data != null && getIntent().scheme != null) {
            println("getIntent().getData() = " + getIntent().data)
            println("getIntent().getScheme() = " + getIntent().scheme)
            val scheme = getIntent().scheme
            if (scheme != null) {
                // Switches on the scheme's hash, and each branch then compares the exact string,
                // so only the three literal schemes below continue; any other scheme returns
                // without doing anything.
                when (scheme.hashCode()) {
                    99617003 -> {
                        if (scheme != "https") {
                            return
                        }
                    }

                    3213448 -> {
                        if (scheme != "http") {
                            return
                        }
                    }

                    -656496671 -> {
                        if (scheme != "ualabee") {
                            return
                        }
                    }

                    else -> {
                        return
                    }
                }

                // Only a signed-in, non-anonymous user with a non-empty stored city config that
                // Gson parses to a non-null object gets the ranking; each failed check sends the
                // user to MapsActivity instead.
                if (FirebaseAuth.getInstance().currentUser != null) {
                    val isAnonymous = FirebaseAuth.getInstance().currentUser?.isAnonymous
                    if (!isAnonymous!!) {
                        if (this.preferences!!.contains("last-city-config-v1")) {
                            if (this.preferences!!.getString("last-city-config-v1", "") != null) {
                                if (this.preferences!!.getString("last-city-config-v1", "") != "") {
                                    val cityConfigJson = this.preferences
                                        ?.getString("last-city-config-v1", "")
                                    // The config saved under this preference key is parsed with
                                    // the shared cityConfigType and replaces any config that came
                                    // from the intent extra.
                                    this.configCiudad = Gson().fromJson<ConfigCiudad?>(
                                        cityConfigJson,
                                        cityConfigType
                                    )
                                    if (this.configCiudad != null) {
                                        initViews()
                                    } else {
                                        startActivity(
                                            Intent(
                                                this,
                                                MapsActivity::class.java
                                            )
                                        )
                                        finish()
                                    }
                                } else {
                                    startActivity(Intent(this, MapsActivity::class.java))
                                    finish()
                                }
                            } else {
                                startActivity(Intent(this, MapsActivity::class.java))
                                finish()
                            }
                        } else {
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                        }
                    } else {
                        // Anonymous users are sent to the map with the login invite flag set
                        // instead of seeing the ranking.
                        val intent = Intent(this, MapsActivity::class.java)
                        intent.putExtra("extra-show-login-invite", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    // With no current user, an anonymous sign-in is started, and the redirect to
                    // the map with the login invite happens only in its completion callback, which
                    // fires whether the sign-in succeeded or failed.
                    AppUtils2.signInAnonymously(this).addOnCompleteListener {
                        val loginIntent = Intent(
                            this@UserRankingActivity,
                            MapsActivity::class.java
                        )
                        loginIntent.putExtra("extra-show-login-invite", true)
                        startActivity(loginIntent)
                        finish()
                    }
                    // Returns at once; this activity stays open until the sign-in callback
                    // finishes it.
                    return
                }
                return
            }
            return
        }
        return
    }

    /**
     * True only when an active network exists and reports itself connected; a missing network
     * counts as offline.
     */
    fun isNetworkAvailable(): Boolean {
        val activeNetworkInfo =
            (getSystemService("connectivity") as ConnectivityManager).activeNetworkInfo
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
            return false
        }
        return true
    }

    /**
     * Puts the screen into its loading state before a new fetch. Both toggles are disabled so no
     * second load can start until loadRanking re-enables them, and the three podium slots stay
     * hidden until fresh data shows them.
     */
    fun resetRanking() {
        binding.fenrevoTripModeImage1.isEnabled = false
        binding.fenrevoTripModeImage.isEnabled = false
        binding.listStatsLength.root.visibility = View.GONE
        binding.listStatsStations.root.visibility = View.GONE
        binding.listStatsTimes.root.visibility = View.GONE
        // A new list object is assigned instead of clearing the old one, and the adapter is
        // pointed at it so the visible list empties at once.
        this.rankings = ArrayList<Ranking>()
        val adapter = this.rankingAdapter
        if (adapter != null) {
            adapter.setRankings(this.rankings)
        }
        val adapterToRefresh = this.rankingAdapter
        if (adapterToRefresh != null) {
            adapterToRefresh.notifyDataSetChanged()
        }
        // The spinner stays visible until loadRanking's coroutine hides it.
        binding.listStatsTimesLoading.visibility = View.VISIBLE
    }

    /**
     * Fetches up to rankingsNumber entries for cityId on the IO dispatcher and then, back on the
     * main thread, fills the podium and the list; the returned Job lets a caller cancel it. For
     * example, with limit 10 and podium values 1 to 10, the first three fill the podium and seven
     * reach the list.
     */
    fun loadRanking(rankingsNumber: Int, cityId: Int?): Job {
        return rankingScope.launch(Dispatchers.Main) {
            // Gson needs the runtime generic type ArrayList<Ranking>, which type erasure would
            // otherwise lose.
            val type = TypeToken.getParameterized(ArrayList::class.java, Ranking::class.java).type
            val result = withContext(Dispatchers.IO) {
                RankingFetcher(cityId, rankingsNumber, type)
            }
            // A failed fetch yields null, so the podium stays hidden and the list is bound empty,
            // but the spinner is still hidden and the toggles re-enabled below.
            if (result != null) {
                for (ranking in result) {
                    // The first three places go to the podium, the rest to the list
                    when (ranking.podium) {
                        1 -> {
                            podiumView = findViewById(R.id.list_stats_length)
                            podiumView?.findViewById<ImageView>(R.id.iconView)?.setColorFilter(
                                ContextCompat.getColor(this@UserRankingActivity, R.color.podium_gold)
                            )
                        }

                        2 -> {
                            podiumView = findViewById(R.id.list_stats_stations)
                            podiumView?.findViewById<ImageView>(R.id.iconView)?.setColorFilter(
                                ContextCompat.getColor(this@UserRankingActivity, R.color.podium_silver)
                            )
                        }

                        3 -> {
                            podiumView = findViewById(R.id.list_stats_times)
                            podiumView?.findViewById<ImageView>(R.id.iconView)?.setColorFilter(
                                ContextCompat.getColor(this@UserRankingActivity, R.color.podium_bronze)
                            )
                        }
                    }
                    // Podium entries fill the slot chosen above and skip the list via continue;
                    // all other entries are appended to rankings.
                    if (ranking.podium <= 3) {
                        val avatar = podiumView?.findViewById<SimpleDraweeView>(R.id.avatarView)
                        val nickname = podiumView?.findViewById<TextView>(R.id.titleText)
                        val levelIcon = podiumView?.findViewById<ImageView>(R.id.statusIcon)
                        val levelName = podiumView?.findViewById<TextView>(R.id.statusText)
                        val score = podiumView?.findViewById<TextView>(R.id.actionText)
                        avatar?.setImageURI(ranking.photoUrl)
                        nickname?.text = ranking.nickname
                        // Color.parseColor throws IllegalArgumentException for a levelColor it
                        // cannot parse, which ends this coroutine before the steps below run.
                        levelIcon?.setColorFilter(Color.parseColor(ranking.levelColor))
                        levelName?.text = ranking.levelName
                        score?.text = ranking.score.toString()
                        avatar?.setOnClickListener { openUserProfile(ranking) }
                        podiumView?.visibility = View.VISIBLE
                        // Fade-in length grows with the place: 1000 ms for first, 2000 ms for
                        // second and 3000 ms for third, so the podium settles in that order.
                        ObjectAnimator.ofFloat(podiumView, View.ALPHA, 0.0f, 1.0f)
                            .setDuration((ranking.podium * 1000).toLong())
                            .start()
                        continue
                    }
                    rankings.add(ranking)
                }
            }
            // The layout manager is rebuilt on every load. The divider is added only while the
            // list has no decoration, so repeated loads do not stack dividers.
            binding.listTripsList.layoutManager =
                LinearLayoutManager(this@UserRankingActivity, LinearLayoutManager.VERTICAL, false)
            val decoration =
                DividerItemDecoration(this@UserRankingActivity, DividerItemDecoration.VERTICAL)
            decoration.setDrawable(resources.getDrawable(R.drawable.ranking_divider))
            if (binding.listTripsList.itemDecorationCount == 0) binding.listTripsList.addItemDecoration(decoration)
            // The first load creates the adapter with a click handler that opens the tapped user's
            // profile; later loads hand the refreshed list to the same adapter and redraw it.
            if (rankingAdapter == null) {
                rankingAdapter = RankingAdapter(rankings) { ranking -> openUserProfile(ranking!!) }
            } else {
                rankingAdapter?.setRankings(rankings)
                rankingAdapter?.notifyDataSetChanged()
            }
            binding.listTripsList.adapter = rankingAdapter
            // Ends the loading state that resetRanking began and makes both toggles usable again.
            binding.listStatsTimesLoading.visibility = View.GONE
            binding.fenrevoTripModeImage1.isEnabled = true
            binding.fenrevoTripModeImage.isEnabled = true
        }
    }

    /**
     * Opens the profile of a ranked user, passing the current city config, the user's id and the
     * whole Ranking object; the result comes back under request code 13.
     */
    fun openUserProfile(ranking: Ranking) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra(
            "extra-config-ciudad",
            this.configCiudad
        )
        intent.putExtra("extra-user-id", ranking.id)
        intent.putExtra("extra-user", ranking)
        startActivityForResult(intent, 13)
    }

    /**
     * Sets up the city toggle label, both toggle listeners and the toolbar, then starts the first
     * city ranking load. It runs from onCreate when the intent carries a config and again from
     * handleIntentData for a deep link, so any earlier load stored in rankingJob is cancelled
     * first.
     */
    private fun initViews() {
        binding.listStatsTimesLoading.setVisibility(View.VISIBLE)
        binding.fenrevoTripModeImage.text = this.configCiudad?.cityName
        binding.fenrevoTripModeImage.setTextOn(this.configCiudad?.cityName)
        binding.fenrevoTripModeImage.setTextOff(this.configCiudad?.cityName)
        // The city toggle logs an analytics event with the user's id, location when known,
        // birthday, gender and city id. It then marks itself checked and white, makes the global
        // toggle unchecked and dimmed, and reloads with this city's id.
        binding.fenrevoTripModeImage.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId())
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble(
                    "lat",
                    UalabeeUser.getInstance().getLocation().latitude
                )
                bundle.putDouble(
                    "lng",
                    UalabeeUser.getInstance().getLocation().longitude
                )
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().getBirthdayTimestamp()
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            bundle.putString(
                "city_id",
                this@UserRankingActivity.configCiudad?.cityId.toString()
            )
            AppUtils2.logEvent(this@UserRankingActivity, "city_ranking_button", bundle)
            val rankingCiudad = this@UserRankingActivity.binding.fenrevoTripModeImage
            rankingCiudad.isChecked = true
            val rankingGlobal = this@UserRankingActivity.binding.fenrevoTripModeImage1
            rankingGlobal.isChecked = false
            this@UserRankingActivity.binding.fenrevoTripModeImage.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.white
                )
            )
            this@UserRankingActivity.binding.fenrevoTripModeImage1.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.black_transparent
                )
            )
            resetRanking()
            loadRanking(10, this@UserRankingActivity.configCiudad?.cityId)
        }
        // Mirrors the city toggle but logs a different event name, swaps which toggle is checked
        // and highlighted, and loads with 0 as the city id.
        binding.fenrevoTripModeImage1.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId())
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble(
                    "lat",
                    UalabeeUser.getInstance().getLocation().latitude
                )
                bundle.putDouble(
                    "lng",
                    UalabeeUser.getInstance().getLocation().longitude
                )
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().getBirthdayTimestamp()
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            bundle.putString(
                "city_id",
                this@UserRankingActivity.configCiudad?.cityId.toString()
            )
            AppUtils2.logEvent(this@UserRankingActivity, "global_ranking_button", bundle)
            val rankingGlobal = this@UserRankingActivity.binding.fenrevoTripModeImage1
            rankingGlobal.isChecked = true
            val rankingCiudad = this@UserRankingActivity.binding.fenrevoTripModeImage
            rankingCiudad.isChecked = false
            this@UserRankingActivity.binding.fenrevoTripModeImage1.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.white
                )
            )
            this@UserRankingActivity.binding.fenrevoTripModeImage.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.black_transparent
                )
            )
            resetRanking()
            loadRanking(10, 0)
        }
        val toolbar = findViewById<View>(R.id.header) as Toolbar
        setSupportActionBar(toolbar)
        val title = toolbar.findViewById<TextView>(
            R.id.toolbar_title
        )
        // The shared toolbar's change-city and share controls are hidden on this screen.
        toolbar.findViewById<TextView>(R.id.toolbar_change_city).visibility = View.GONE
        toolbar.findViewById<ImageView>(R.id.toolbar_share_button).visibility = View.GONE
        title.setText(R.string.ranking_header)
        findViewById<ImageView>(R.id.fenrevo_search_back_button).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        // Cancelling before resetRanking keeps a stale load from filling the freshly cleared
        // views.
        rankingJob?.cancel()
        resetRanking()
        rankingJob = loadRanking(10, this.configCiudad?.cityId)
    }

    /**
     * Inflates the view binding first because initViews and resetRanking read it. The network
     * receiver is only created here and is registered later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflated = ListScreenBinding.inflate(layoutInflater)
        binding = inflated
        setContentView(inflated.root)
        // When this extra is null, initViews does not run here, and handleIntentData may load the
        // config from preferences instead.
        this.configCiudad = getIntent().getParcelableExtra("extra-config-ciudad")
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Any connectivity broadcast that finds no connected network shows a toast and closes the
        // screen.
        this.networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(
                        this@UserRankingActivity,
                        R.string.network_disconnected,
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
        }
        // The screen-view analytics event is logged only when the config came with the intent.
        if (this.configCiudad != null) {
            initViews()
            val bundle = Bundle()
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble(
                    "lat",
                    UalabeeUser.getInstance().getLocation().latitude
                )
                bundle.putDouble(
                    "lng",
                    UalabeeUser.getInstance().getLocation().longitude
                )
            }
            bundle.putString("os", "android")
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().getBirthdayTimestamp()
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            bundle.putString(
                "city_id",
                this.configCiudad?.cityId.toString()
            )
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId())
            AppUtils2.logEvent(this, "users_ranking", bundle)
        }
        // Runs on every create, so a deep link that also carries a config extra goes through
        // initViews a second time.
        handleIntentData()
    }

    /**
     * Replacing the stored intent lets handleIntentData here, and processIntent in onResume, see
     * the new deep link instead of the one that created the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntentData()
    }

    /**
     * Pairs with the registration in onResume, so the receiver is live only while the screen is in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(this.networkReceiver)
    }

    /**
     * Cancels the scope before super.onDestroy so no load finishes against destroyed views.
     */
    override fun onDestroy() {
        rankingScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-processes the current intent on every resume, including returns from the profile
        // screen.
        AppUtils2.processIntent(this, getIntent())
        // Listens to the connectivity-change broadcast until onPause unregisters it.
        registerReceiver(
            this.networkReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
    }
}
