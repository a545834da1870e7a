/*
 * Shows the stored inbox messages for one city and lets the user open them or delete them all; the
 * city config and the user's reports arrive as intent extras. On each resume, loadMessages runs on
 * a main-thread scope and does its Room calls on Dispatchers.IO. Failures are recorded to
 * Crashlytics and turned into null or false. After a load, loadPage runs once per message to mark
 * it read and refresh the adapter. The empty view's visibility doubles as the state the delete
 * menu checks, and uiScope is cancelled in onDestroy, which stops any pending coroutines.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity
import entities.NotificationEntity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.MessageAdapter
import app.databinding.ActivityMessagesBinding
import app.util.AppUtils2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesActivity : BaseActivity() {
    private lateinit var binding: ActivityMessagesBinding
    private var cityConfig: ConfigCiudad? = null
    private var adapter: MessageAdapter? = null
    private var userReports: ArrayList<UserReport>? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and the Main
     * dispatcher makes the code after each withContext run on the UI thread, where it may touch
     * views.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onDestroy() {
        // Cancelling before super stops in-flight coroutines from resuming and touching binding
        // after the activity is gone.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessagesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Either extra may be absent. A null cityConfig makes onResume and the delete action do
        // nothing, and null userReports skips the report check on click.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        userReports = intent.getParcelableArrayListExtra("extra-user-reports")
        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.messages)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Only the layout manager is set here; the adapter is attached on the first load that
        // returns items.
        binding.messagesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.item_delete_messages -> {
                // emptyView is GONE only after a load that returned items, so the dialog appears
                // only when there is something to delete; the menu item is consumed either way.
                if (binding.emptyView.visibility == View.GONE) {
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.dialog_deleteroute)
                    val titleDialog = dialog.findViewById<TextView>(R.id.dialog_title)
                    val text = dialog.findViewById<TextView>(R.id.dialog_text)
                    val ok = dialog.findViewById<Button>(R.id.b_ok)
                    val cancel = dialog.findViewById<Button>(R.id.b_cancel)
                    titleDialog.setText(R.string.atention)
                    text.setText(R.string.messages_delete_confirmaton)
                    text.gravity = Gravity.CENTER
                    ok.setText(R.string.delete_all)
                    cancel.setText(R.string.cancel)
                    cancel.setOnClickListener { view: View -> dialog.dismiss() }
                    ok.setOnClickListener {
                        // Deletion needs a city config; the dialog closes whether or not anything
                        // was deleted.
                        if (cityConfig != null) {
                            deleteCityMessages(cityConfig!!)
                        }
                        dialog.dismiss()
                    }
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.show()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (cityConfig != null) {
            // This runs on every resume, so the list refreshes after returning from an opened
            // message.
            loadMessages(cityConfig!!)
        }
    }

    /**
     * Returns the launched Job without waiting for it.
     */
    private fun deleteCityMessages(config: ConfigCiudad): Job = uiScope.launch(Dispatchers.Main) {
        val deleteMessages: Boolean
        deleteMessages = withContext(Dispatchers.IO) {
            try {
                AppUtils2.getDatabase(this@MessagesActivity).notificationDao().deleteByCityId(config.cityId.toString())
                true
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                false
            }
        }
        // On failure, the list and the empty view are left as they were.
        if (deleteMessages) {
            adapter?.setItems(ArrayList<NotificationEntity>())
            adapter?.notifyDataSetChanged()
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.startLoading()
        }
    }

    /**
     * Returns the launched Job; the load, the adapter update and the per-message loadPage launches
     * all happen asynchronously after this returns.
     */
    fun loadMessages(config: ConfigCiudad): Job = uiScope.launch(Dispatchers.Main) {
        val items: List<NotificationEntity?>?
        items = withContext(Dispatchers.IO) {
            try {
                AppUtils2.getDatabase(applicationContext).notificationDao().getByCityId(config.cityId.toString())
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                null
            }
        }
        // A failed query (null) and an empty result both fall through to the empty-view branch.
        if (items != null && items.isNotEmpty()) {
            binding.emptyView.stopLoading()
            binding.emptyView.visibility = View.GONE
            // The adapter and its click listener are created once, so the listener keeps the config
            // from the first load. Later loads only swap the items.
            if (adapter == null) {
                adapter = MessageAdapter(items, object : AppUtils2.OnMessageClickListener {
                    override fun onMessageClick(message: NotificationEntity) {
                        val bundle = Bundle()
                        bundle.putString("user_id", UalabeeUser.getInstance().userId)
                        bundle.putString("os", "android")
                        if (null != UalabeeUser.getInstance().location) {
                            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                        }
                        bundle.putLong(
                            "user_birthday_timestamp",
                            UalabeeUser.getInstance().birthdayTimestamp
                        )
                        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                        bundle.putString("city_id", config.cityId.toString())
                        bundle.putString("notification_id", message.notificationId)
                        AppUtils2.logEvent(
                            this@MessagesActivity,
                            "read_inbox_message",
                            bundle
                        )
                        // MapsActivity is the target when the message has a null or empty url.
                        var intent = Intent(this@MessagesActivity, MapsActivity::class.java)
                        val url = message.url
                        if (null != url && url.length > 0) {
                            intent = Intent(this@MessagesActivity, WebViewActivity::class.java)
                            intent.putExtra("url", url)
                            // Only the first blacklist word found in the url decides the outcome,
                            // because the break ends the loop. When no word matches, the url opens
                            // in WebViewActivity.
                            for (blacklistWord in AppUtils2.deeplinksBlacklist) {
                                if (url.contains(blacklistWord)) {
                                    val deeplinkUri = Uri.parse(url)
                                    if (deeplinkUri.getPathSegments()
                                            .size > 0 && deeplinkUri.getPathSegments()[0] == "user_reports"
                                        || deeplinkUri.host == "user_reports"
                                    ) {
                                        if (null != userReports) {
                                            for (userReport in userReports!!) {
                                                if (userReport.id == deeplinkUri.getLastPathSegment()) {
                                                    Toast.makeText(
                                                        this@MessagesActivity,
                                                        R.string.deeplink_unvailable_unknown_device,
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    // This returns from onMessageClick, so only the
                                                    // toast shows and no activity starts.
                                                    return
                                                }
                                            }
                                        }
                                    }
                                    // Any other blacklisted url is handed to the system as an
                                    // ACTION_VIEW intent instead of the web view.
                                    intent = Intent(Intent.ACTION_VIEW, deeplinkUri)
                                    break
                                }
                            }
                        }
                        startActivity(intent)
                    }
                })
                binding.messagesRecycler.adapter = adapter
            } else {
                adapter?.setItems(items)
                adapter?.notifyDataSetChanged()
            }
        } else {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.startLoading()
        }
        // This also runs when the empty view was shown. Each non-null item launches its own
        // loadPage coroutine, so three messages start three concurrent mark-read-and-reload
        // cycles, and each one replaces the adapter items when it finishes.
        if (items != null) {
            for (item in items) {
                if (item != null) {
                    // The item id is converted to Int and passed as the page key that getByPage
                    // and setRead take.
                    loadPage(config, item.id.toInt())
                }
            }
        }
    }

    /** Marks the stored message as read, then reloads the city's messages into the adapter. */
    private fun loadPage(config: ConfigCiudad, page: Int): Job = uiScope.launch(Dispatchers.Main) {
        val items: List<NotificationEntity?>?
        items = withContext(Dispatchers.IO) {
            try {
                val room = AppUtils2.getDatabase(this@MessagesActivity)
                val news = room.notificationDao().getByPage(page, config.cityId.toString())
                // setRead and the re-query run only when getByPage finds a row; otherwise items
                // stays null.
                if (news != null) {
                    room.notificationDao().setRead(page, true, config.cityId.toString())
                    room.notificationDao().getByCityId(config.cityId.toString())
                } else {
                    null
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                null
            }
        }
        // While no adapter exists yet, these calls do nothing. items may be null here and is
        // passed through as is.
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }
}
