/*
 * Shows the missions fetched from Firestore and lets the user either start one or claim its
 * reward. onCreate takes the city config from the launching intent. When it is missing,
 * handleDeepLink rebuilds it from the cached preferences JSON or sends the user to
 * CountriesActivity, and onActivityResult then finishes setup. setupMissionList installs the
 * adapter over the shared missions list and fills that list. Progress is then overlaid twice: from
 * the local mission store (mergeLocalProgress) and from the user's remote progress document
 * (loadMissionProgress). The intent extra "extra-config-ciudad" is the city-config store that
 * click handlers and the menu read, so each assignment of cityConfig is mirrored into it.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.MissionAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Mission
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.configType
import com.fenrevo.fenrevo.tasks.loadCityConfig
import app.databinding.ActivityMissionsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.currentSession
import util.firestore
import util.getMissionRepository
import util.isLoggedIn
import util.logEvent
import util.processIntent
import util.showLoginDialog

class MissionsActivity : BaseActivity() {

    /**
     * Inflated in onCreate; the adapter casts elsewhere in the class assume setupMissionList has
     * already installed a MissionAdapter.
     */
    lateinit var binding: ActivityMissionsBinding
    /**
     * This same list instance is handed to MissionAdapter, so it is cleared and refilled in place
     * and then notifyDataSetChanged is called; assigning a new list would leave the adapter
     * showing the old one.
     */
    var missions = arrayListOf<Mission>()
    var cityConfig: ConfigCiudad? = null
    /**
     * Only assigned on the null-config path in onCreate, which is also the only caller of
     * handleDeepLink.
     */
    var prefs: SharedPreferences? = null

    /**
     * Completion handler for the claimMissionRewards callable. On success it records the mission
     * id in the local store on a background coroutine and redraws the list. On failure it logs and
     * reports to Crashlytics. The claimed flag set before the call is left as it is in both
     * branches.
     */
    class ClaimRewardListener internal constructor(
        private val activity: MissionsActivity, private val mission: Mission
    ) : OnCompleteListener<HttpsCallableResult> {
        override fun onComplete(task: Task<HttpsCallableResult>) {
            if (task.isSuccessful) {
                // GlobalScope is not tied to the activity, so the save can outlive it; the adapter
                // refresh below does not wait for the save to finish.
                GlobalScope.launch {
                    getMissionRepository(activity).missionStore().saveProgress(this@ClaimRewardListener.mission.mission_id)
                }
                (activity.binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()
            } else {
                val exception: Throwable? = task.exception
                Log.e(
                    "Utils",
                    exception.toString(),
                    exception
                )
                // The breadcrumb carries currentSession() so the exception recorded next can be
                // matched to the session.
                FirebaseCrashlytics.getInstance().log(
                    "E/${ClaimRewardListener::class.java.name}: Utils.onComplete:Route: " + currentSession()
                )
                FirebaseCrashlytics.getInstance().recordException(exception as Exception)
            }
        }
    }

    /**
     * There are two start paths. With a config extra, the list is built at once. Without one,
     * preferences are loaded and handleDeepLink decides how to obtain a config.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.missions_title)
        cityConfig = this.intent.getParcelableExtra("extra-config-ciudad")
        if (cityConfig == null) {
            println("ConfigCiudad null")
            prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // If handleDeepLink obtains no config, no adapter is installed here; one is set only
            // later, by the loadCityConfig callback or by onActivityResult.
            handleDeepLink()
            return
        }

        println("ConfigCiudad NOT null")
        setupMissionList()
    }

    /**
     * Acts only for the ualabee, http and https schemes. A non-empty cached "last-city-config-v1"
     * JSON supplies the city id, and a fresh config is then fetched with loadCityConfig. A missing
     * or empty cache, or JSON that parses to null, opens CountriesActivity with request code 18.
     */
    private fun handleDeepLink() {
        // The method returns early only when both data and scheme are null; an intent whose scheme
        // is anything else falls through and matches no branch.
        if (intent.data == null && intent.scheme == null) return

        val scheme: String? = intent.scheme

        if (scheme == "ualabee" || scheme == "http" || scheme == "https") {

            // Because "" is the default, both an absent key and a stored empty string lead to the
            // country picker.
            if (prefs != null && prefs!!.contains("last-city-config-v1") && prefs!!.getString(
                    "last-city-config-v1", ""
                ) != ""
            ) {
                val configCiudadString: String? = prefs!!.getString("last-city-config-v1", "")
                cityConfig = Gson().fromJson<ConfigCiudad>(configCiudadString, configType)

                if (cityConfig != null) {
                    println("LoadConfigCiudad")
                    println("LoadConfigCiudad" + cityConfig!!.cityId)

                    // The cached config is used only for its cityId; the completed Task supplies
                    // the config actually shown. A failed or null load while online does nothing,
                    // and while offline it shows a toast.
                    loadCityConfig(this, cityConfig!!.cityId)
                        .addOnCompleteListener(OnCompleteListener<ConfigCiudad?> { task ->
                            val loadedConfig: ConfigCiudad? = if (task.isSuccessful) task.result else null

                            if (loadedConfig != null) {
                                cityConfig = loadedConfig
                                // Mirrored into the intent because the click handlers, the menu
                                // and the target activities read the extra, not the field.
                                this.intent.putExtra("extra-config-ciudad", cityConfig)
                                setupMissionList()
                            } else if (!isNetworkAvailable()) {
                                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
                            }
                        })
                } else this.startActivityForResult(
                    Intent(
                        this, CountriesActivity::class.java
                    ), 18
                )
            } else this.startActivityForResult(
                Intent(
                    this, CountriesActivity::class.java
                ), 18
            )
        }
    }

    /**
     * Each call creates a new adapter and issues a fresh query, so a repeat call after
     * onActivityResult rebuilds the screen from scratch.
     */
    private fun setupMissionList() {

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = MissionAdapter(
            missions
        ) { position: Int, item: Any? ->
            val mission = item as Mission
            // Handles a tap. Claimed missions do nothing. A mission with progress at or above
            // completed_value is claimed, and any other is started. Example: progress 3 with
            // completed_value 3 goes to the claim path, while progress 2 goes to the start path.
            if (!mission.claimed) {
                if (mission.current_progress_value >= mission.completed_value) {
                    // Claiming requires login; otherwise the login dialog is shown and the mission
                    // is left untouched.
                    if (!isLoggedIn(this)) {
                        showLoginDialog(this, false, true)
                    } else {
                        val bundle = Bundle()
                        bundle.putString("user_id", UalabeeUser.getInstance().userId)
                        bundle.putString("os", "android")
                        // Coordinates are added to the analytics bundle only when a location is
                        // known.
                        if (UalabeeUser.getInstance().location != null) {
                            bundle.putDouble(
                                "lat", UalabeeUser.getInstance().location!!.latitude
                            )
                            bundle.putDouble(
                                "lng", UalabeeUser.getInstance().location!!.longitude
                            )
                        }
                        bundle.putLong(
                            "user_birthday_timestamp",
                            UalabeeUser.getInstance().birthdayTimestamp
                        )
                        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                        bundle.putString("mission_id", mission.mission_id)
                        bundle.putString("mission_name", mission.title)
                        bundle.putString("campaign_id", mission.campaign_id)
                        bundle.putString("campaign_name", mission.campaign_name)
                        bundle.putString("needed_action", mission.needed_action)
                        bundle.putInt("reward_points", mission.reward_points)
                        val cityConfig: ConfigCiudad? =
                            intent.getParcelableExtra("extra-config-ciudad")
                        // A null config still yields a value, because null.toString() in Kotlin is
                        // the text "null".
                        bundle.putString("city_id", cityConfig?.cityId.toString())

                        logEvent(this, "claim_mission_rewards", bundle)
                        // Marked claimed and redrawn before the server call, so further taps on
                        // this item hit the claimed branch and do nothing.
                        mission.claimed = true
                        (binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()

                        val inflater: LayoutInflater = this.layoutInflater
                        val view = inflater.inflate(
                            R.layout.mission_complete_toast, findViewById(R.id.toast_container)
                        )
                        // Example: 1 point gives "+ 1 " plus the singular label; 5 points gives "+
                        // 5 " plus the plural one.
                        var rewardString = "+ ${mission.reward_points} "
                        rewardString += if (mission.reward_points == 1) getString(R.string.points_label)
                        else getString(R.string.points_label_plural)
                        val foto_perfil: ImageView = view.findViewById(R.id.foto_perfil)
                        foto_perfil.setImageURI(FirebaseAuth.getInstance().currentUser?.photoUrl)
                        val points: TextView = view.findViewById(R.id.points)
                        points.text = rewardString
                        val toast = Toast(this.applicationContext)
                        toast.view = view
                        toast.show()

                        // The mission is sent as a Gson JSON string argument, and
                        // ClaimRewardListener handles the result.
                        FirebaseFunctions.getInstance().getHttpsCallable("claimMissionRewards").call(
                            Gson().toJson(mission)
                        ).addOnCompleteListener(ClaimRewardListener(this, mission))
                    }
                } else {
                    // Start path: logs start_mission_button with the same user fields as the claim
                    // event, minus the campaign and reward fields.
                    val bundle = Bundle()
                    bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    bundle.putString("os", "android")
                    if (UalabeeUser.getInstance().location != null) {
                        bundle.putDouble(
                            "lat", UalabeeUser.getInstance().location!!.latitude
                        )
                        bundle.putDouble(
                            "lng", UalabeeUser.getInstance().location!!.longitude
                        )
                    }
                    bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                    val cityConfig: ConfigCiudad? =
                        intent.getParcelableExtra("extra-config-ciudad")
                    bundle.putString("city_id", cityConfig?.cityId.toString())
                    bundle.putString("mission_id", mission.mission_id)
                    logEvent(this, "start_mission_button", bundle)
                    // A non-empty start_link takes precedence over needed_action and opens the
                    // link in WebViewActivity.
                    if ("" != mission.start_link) {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("title", mission.title)
                        intent.putExtra("url", mission.start_link)
                            intent.putExtra(
                                "extra-config-ciudad", cityConfig
                            )
                        startActivity(intent)
                    } else {
                        var intent: Intent
                        // needed_action selects the target screen. Each branch copies all of this
                        // activity's intent extras, city config included, with
                        // putExtras(getIntent()). An unlisted action just navigates back.
                        when (mission.needed_action) {
                            "map_report_button_clicked" -> {
                                intent = Intent(this, MapsActivity::class.java)
                                intent.putExtras(getIntent())
                                startActivity(intent)
                            }

                            "stop_security_vote", "add_fav_place", "stop_marker_click", "check_user_report_details", "app_share", "heartbeat_marker_click", "add_work_or_home" -> {
                                intent = Intent(this, MapsActivity::class.java)
                                intent.putExtras(getIntent())
                                startActivity(intent)
                            }

                            "line_details", "fav_line_added" -> {
                                intent = Intent(this, RoutesActivity::class.java)
                                intent.putExtras(getIntent())
                                startActivity(intent)
                            }

                            "vehicle_ocupancy_survey_response", "trip_started", "trip_mode_start", "trip_quality_survey_response" -> {
                                intent = Intent(this, SearchPreviewActivity::class.java)
                                intent.putExtras(getIntent())
                                startActivity(intent)
                            }

                            "chat_message", "reply_or_like_chat_message" -> {
                                // Chat actions use the cached preferences config rather than the
                                // intent extra; if it parses to null, nothing opens.
                                val prefs: SharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(this)
                                val configCiudadString: String? =
                                    prefs.getString("last-city-config-v1", "")
                                val lastConfigCiudad: ConfigCiudad? =
                                    Gson().fromJson<ConfigCiudad?>(
                                        configCiudadString, com.fenrevo.fenrevo.tasks.configType
                                    )

                                if (lastConfigCiudad != null) {
                                    intent = Intent(this, ChatActivity::class.java)
                                    intent.putExtra("city-id", lastConfigCiudad!!.cityId.toString())
                                    intent.putExtra(
                                        "extra-config-ciudad", lastConfigCiudad
                                    )
                                    // The unread count comes from a per-city key,
                                    // "new_message_count_city_" plus the cityId, and defaults to
                                    // 0.
                                    intent.putExtra(
                                        "new-messages-count", prefs.getLong(
                                            "new_message_count_city_" + lastConfigCiudad.cityId,
                                            0
                                        )
                                    )
                                    startActivity(intent)
                                }
                            }

                            else -> this.onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }
        }
        // Only documents with enabled == true are loaded. On success the list is rebuilt and
        // progress is merged; on failure the activity closes.
        firestore()
            .collection("/global/maintenance/missions")
            .whereEqualTo("enabled", true)
            .get().addOnCompleteListener(OnCompleteListener<QuerySnapshot?> { task ->
                if (task.isSuccessful) {
                    // Cleared first so that a repeated call, such as the one after
                    // onActivityResult, does not duplicate entries.
                    missions.clear()
                    task.result?.let {
                        for (doc in it) {
                            missions.add(Mission(doc))
                            // Sorting after every add gives the same final order as one sort after
                            // the loop; it relies on Mission's own Comparable ordering.
                            missions.sort()
                        }
                    }
                    (binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()

                    // update mission progress status from db
                    GlobalScope.launch {
                        // Locally stored progress is read off the main thread and copied onto the
                        // fetched Mission objects on it. No adapter refresh follows directly from
                        // this merge.
                        mergeLocalProgress(missions)
                    }

                    // The remote claims overlay runs alongside the local merge coroutine; both
                    // write the claimed flags on the main thread, in no fixed order.
                    loadMissionProgress()
                } else {
                    Toast.makeText(
                        this@MissionsActivity, R.string.error_baking, Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
    }

    /**
     * True only when an active network exists and reports connected. It is consulted only after a
     * failed config load, to decide whether to show the offline toast.
     */
    fun isNetworkAvailable(): Boolean {
        val cm: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni: NetworkInfo? = cm.activeNetworkInfo
        return ni != null && ni.isConnected
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menuInflater.inflate(R.menu.menu_mission_activity, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Home navigates back. The help item logs points_help_button and opens WebViewActivity at the
     * URL held in the Remote Config key points_help_url. Other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            this.onBackPressedDispatcher.onBackPressed()
            true
        } else if (id == R.id.action_point_help) {
            val cityConfig: ConfigCiudad? = this.intent.getParcelableExtra("extra-config-ciudad")
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putLong(
                "user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("city_id", cityConfig?.cityId.toString())
            bundle.putString("from", "MissionsActivity")
            logEvent(this, "points_help_button", bundle)

            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", this.getString(R.string.points_title_menu))
            val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            intent.putExtra(
                "url", remoteConfig.getString("points_help_url")
            )
            intent.putExtra("extra-config-ciudad", cityConfig)
            startActivity(intent)
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Request 18 is the CountriesActivity launch from handleDeepLink. On RESULT_OK the returned
     * config is stored in both the field and the intent, and the list is built; even a missing
     * extra still builds the list, with a null config. Any other result leaves the screen without
     * an adapter.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18 && resultCode == RESULT_OK) {
            this.cityConfig =
                if (data != null) data.getParcelableExtra("extra-config-ciudad") else null
            this.intent.putExtra("extra-config-ciudad", cityConfig)
            setupMissionList()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the current intent is processed again each time the activity
        // returns to the foreground.
        processIntent(this, this.intent)
        println("OnResume")
        // The local merge runs before the counts so the label reflects the stored state; both run
        // after this method returns.
        GlobalScope.launch {
            mergeLocalProgress(missions)
            runShowCityCounts()
        }

        // The adapter is null on the config-less path until a config arrives. This refresh runs
        // before the coroutine's merge has finished.
        if (binding.recyclerView.adapter != null) {
            println("Enter in if on resume")
            (binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()
        }
    }

    /**
     * Counts all, completed and claimed missions in the local store on IO, then picks the label on
     * Main. Example: with 5 missions, 5 claimed gives the claimed text; 5 completed and 3 claimed
     * gives the completed text; anything else gives the all text. Null results count as 0, so an
     * empty store matches count == claimed.
     */
    suspend fun runShowCityCounts() {

        val completed_text: TextView = findViewById(R.id.missions_completed)
        var count: Int = 0
        var completed: Int = 0
        var claimed: Int = 0

        withContext(Dispatchers.IO) {
            getMissionRepository(this@MissionsActivity).missionStore().also {
                count = it.allMissions()?.count() ?: 0
                completed = it.completedMissions()?.count() ?: 0
                claimed = it.claimedMissions()?.count() ?: 0
            }
        }

        withContext(Dispatchers.Main) {
            if (count == claimed) {
                completed_text.setText(R.string.missions_completed_claimed)
            } else if (count == completed) {
                completed_text.setText(R.string.missions_completed)
            } else {
                completed_text.setText(R.string.missions_completed_all)
            }
        }
    }

    /**
     * Applies only when logged in. It reads the user's progress document, and every mission listed
     * in claimed_missions that is not yet claimed locally is marked claimed and saved to the local
     * store. The adapter is refreshed whether or not the read succeeds.
     */
    fun loadMissionProgress() {
        if (isLoggedIn(this)) {
            firestore()
                .document("/global/users/mission_progress/" + UalabeeUser.getInstance().userId)
                .get().addOnCompleteListener(OnCompleteListener<DocumentSnapshot?> { task ->
                    if (task.isSuccessful && task.result != null) {
                        if (task.result != null && task.result!!.exists()) {
                            // A missing field or one of another type becomes an empty list through
                            // as? and orEmpty, so nothing is marked.
                            for (hashMap in (task.result!!["claimed_missions"] as? java.util.ArrayList<HashMap<String, String>>).orEmpty()) {
                                for (mission in missions) {
                                    // Matches by mission_id string; an entry with no mission_id
                                    // matches nothing.
                                    if (mission.mission_id == hashMap["mission_id"]) {
                                        if (!mission.claimed) {
                                            mission.claimed = true
                                            GlobalScope.launch {
                                                getMissionRepository(this@MissionsActivity).missionStore().saveProgress(mission.mission_id)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()
                    } else (binding.recyclerView.adapter as MissionAdapter).notifyDataSetChanged()
                })
        }
    }

    /**
     * Loads all stored missions on IO, then copies current_progress_value and claimed onto the
     * matching fetched objects on Main. Fetched missions without a stored counterpart keep their
     * values, and a null store result or null list leaves everything unchanged.
     */
    suspend fun mergeLocalProgress(missions: List<Mission?>?) {
        val storedMissions = withContext(Dispatchers.IO) {
            getMissionRepository(applicationContext).missionStore().allMissions()
        }
        withContext(Dispatchers.Main) {
            storedMissions?.let { localMissions ->
                missions?.forEach {
                    // Matching uses Mission.equals via indexOf, which returns -1 when there is no
                    // counterpart.
                    val localIndex: Int = localMissions.indexOf(it)
                    if (localIndex >= 0) {
                        localMissions[localIndex]?.let { local ->
                            it?.current_progress_value = local.current_progress_value
                            it?.claimed = local.claimed
                        }
                    }
                }
            }
        }
    }
}
