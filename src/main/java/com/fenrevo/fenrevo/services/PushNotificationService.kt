/*
 * Turns push messages from Firebase and Flurry into system notifications, analytics events and
 * moto-taxi trip state changes, and keeps the device's push token and topic subscriptions up to
 * date. Flurry messages are rewrapped as a RemoteMessage and passed to
 * onNonFlurryNotificationReceived, which branches on the data's "action" key. Branches that
 * display something first fill the shared _bundle with message and user details and log it. They
 * then call showNotification directly or go through notifyAsync, which first stores the
 * notification in the local database on a worker thread. showNotification and buildOpenIntent
 * build the tap and dismiss intents from a copy of that bundle, so _bundle must be filled before
 * either runs.
 */
package com.fenrevo.fenrevo.services

import entities.NotificationEntity
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.styles.ApiClient
import util.AppUtils
import util.Utils
import com.flurry.android.marketing.messaging.FlurryMessaging
import com.flurry.android.marketing.messaging.FlurryMessagingListener
import com.flurry.android.marketing.messaging.notification.FlurryMessage
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.db.AppDatabase
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.theartofdev.edmodo.cropper.CropImage
import java.util.Calendar
import org.json.JSONArray

/**
 * Listener given to Flurry messaging. mContext is used for preferences, resources, the database,
 * broadcasts and starting services and activities for the life of the object.
 */
class PushNotificationService(
    private val mContext: Context
) :
    FlurryMessagingListener {
    /**
     * Extras of the message being handled. Every branch that shows a notification reassigns it
     * before notifying, and showNotification copies it when its thread has no pendingBundle.
     * Because it is lateinit, reading it before any message has filled it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var _bundle: Bundle

    // Copy of _bundle taken when notifyAsync was called, read by showNotification on that thread.
    private val pendingBundle = ThreadLocal<Bundle>()

    /**
     * Saves a notification to the local database and then shows it without blocking the caller. It
     * returns as soon as the worker thread has been started.
     */
    fun notifyAsync(
        title: String,
        content: String,
        silent: Boolean,
        color: String,
        icon: String,
        image: String,
        notification_id: String,
        cityId: String,
        url: String
    ) {
        // Store the notification in the local database, then show it
        val bundle = Bundle(_bundle)
        // The bundle copy is taken on the caller's thread before this worker starts. A later
        // message that reassigns _bundle therefore cannot change the extras this notification
        // carries.
        val worker = Thread {
            // showNotification reads this ThreadLocal. The value exists only on this worker
            // thread, which ends when the block finishes.
            pendingBundle.set(bundle)
            try {
                val db: AppDatabase = Utils.getDatabase(mContext
                )
                val notif = NotificationEntity()
                notif.setNotificationId(notification_id)
                notif.setTitle(title)
                notif.setContent(content)
                notif.setColor(color)
                notif.setIcon(icon)
                notif.setImage(image)
                notif.setSilent(silent)
                notif.setRead(false)
                notif.setCityId(cityId)
                notif.setUrl(url)
                // The row id returned by the insert becomes pushId. The open and dismiss intents
                // pass it on as the "messagesId" extra.
                val pushId: Long = db.notificationDao().insert(notif)
                showNotification(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notification_id,
                    pushId,
                    cityId
                )
            } catch (e: Exception) {
                // The catch covers both the database work and the first showNotification call. A
                // failure in either one leads here, and the notification is shown with pushId 0
                // and an empty cityId.
                showNotification(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notification_id,
                    0,
                    ""
                )
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        // The thread is started but never joined, so the caller cannot tell when, or whether, the
        // notification appeared.
        worker.start()
    }

    /**
     * Builds and posts the notification under the fixed id 0, so each call replaces the one this
     * method showed before. It shows nothing when the global notifications preference is off; that
     * preference defaults to on. The icon and image URLs are fetched as bitmaps through ApiClient
     * inside this call, before the notification is posted.
     */
    fun showNotification(
        title: String,
        content: String,
        silent: Boolean,
        color: String,
        icon: String?,
        image: String?,
        notification_id: String,
        pushId: Long,
        cityId: String
    ) {
        // Printed to standard output on every call, even when the preference check below then
        // stops the notification.
        val summary = "title = [" + title + "], " +
                "content = [" + content + "], " +
                "silent = [" + silent + "], " +
                "color = [" + color + "], " +
                "icon = [" + icon + "], " +
                "image = [" + image + "], " +
                "notification_id = [" + notification_id + "]"
        println(summary)
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(
            mContext
        )
        if (!mPrefs.getBoolean(
                mContext.getString(R.string.pref_global_notifications),
                true
            )
        ) {
            return
        }

        // On the notifyAsync worker thread the ThreadLocal copy is used. Direct callers get a
        // fresh copy of _bundle, which must already have been assigned.
        val bundle = pendingBundle.get() ?: Bundle(_bundle)
        //construir el intent para abrir la app
        var openIntent: PendingIntent = buildOpenIntent(
            notification_id,
            pushId,
            cityId,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT,
            mContext,
            bundle
        )

        //Delete intent
        val dismissIntent = Intent(mContext, NotificationDismissReceiver::class.java)
        // The message extras are added first, so the four puts below override any keys with the
        // same names.
        dismissIntent.putExtras(bundle)
        dismissIntent.putExtra("type", "dismiss")
        dismissIntent.putExtra("notification_id", notification_id)
        dismissIntent.putExtra("messagesId", pushId)
        dismissIntent.putExtra("cityId", cityId)
        // The request code is always 1 and the intent always targets the same receiver class. With
        // FLAG_UPDATE_CURRENT, each new notification therefore rewrites the extras of one shared
        // delete PendingIntent. FLAG_IMMUTABLE is added from API 30 up.
        val deleteIntent = PendingIntent.getBroadcast(
            mContext,
            1,
            dismissIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Builder
        val mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder is created without a channel id. On API 26 and up the id is set below,
        // before build.
        val mBuilder = NotificationCompat.Builder(mContext)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setDeleteIntent(deleteIntent)
            .setContentIntent(openIntent)
        //Channel
        var channel: NotificationChannel? = null
        // Color.parseColor accepts text such as "#ea4b38", which gives the opaque color
        // 0xFFEA4B38. It throws IllegalArgumentException for text it cannot read, such as "#12",
        // and the catch then uses the app's purple resource.
        try {
            if (color.isNotEmpty()) {
                mBuilder.setColor(Color.parseColor(color))
            } else {
                mBuilder.setColor(mContext.resources.getColor(R.color.fenrevo_purple_normal))
            }
        } catch (e: Exception) {
            mBuilder.setColor(mContext.resources.getColor(R.color.fenrevo_purple_normal))

            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // A large icon is set only when the URL yields a bitmap, and the bitmap is cropped to an
        // oval first.
        if (icon != null && icon.isNotEmpty()) {
            val bitmapIcon = ApiClient.getBitmapFromUrl(icon)
            if (bitmapIcon != null) {
                mBuilder.setLargeIcon(CropImage.toOvalBitmap(bitmapIcon))
            }
        }
        // A non-empty image URL selects the big-picture style, with the content as its summary.
        // Otherwise the expanded view shows the full content text under the title.
        if (image != null && image.isNotEmpty()) {
            val bitmapImage = ApiClient.getBitmapFromUrl(image)
            val bigPictureStyle: NotificationCompat.BigPictureStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(bitmapImage)
                .setSummaryText(content)
            mBuilder.setStyle(bigPictureStyle)
        } else {
            val bigTextStyle = NotificationCompat.BigTextStyle()
                .bigText(content)
                .setBigContentTitle(title)
            mBuilder.setStyle(bigTextStyle)
        }
        // On API 26 and up the channel decides sound, lights and vibration. Android fixes a
        // channel's sound and vibration when its id is first created. Later
        // createNotificationChannel calls with the same id leave those settings unchanged, so the
        // silent flag and tone preference in force at first creation remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(
                "canal_alertas_global",
                "Alertas",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Alertas de prioridad media"
            channel.enableLights(true)
            try {
                if (color.isNotEmpty()) {
                    channel.lightColor = Color.parseColor(color)
                } else {
                    channel.lightColor = mContext.resources.getColor(R.color.fenrevo_purple_normal)
                }
            } catch (e: Exception) {
                channel.lightColor = mContext.resources.getColor(R.color.fenrevo_purple_normal)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // A message that is not silent gives the channel the tone chosen in preferences, which
            // defaults to the system notification sound, and turns on vibration.
            if (!silent) {
                val defaultSoundUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val currentSoundPref = mPrefs.getString(
                    mContext.getString(R.string.pref_notification_tone),
                    defaultSoundUri.toString()
                )
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                channel.setSound(Uri.parse(currentSoundPref), attributes)
                channel.enableVibration(true)
            }
            mNotificationManager.createNotificationChannel(channel)
            mBuilder.setChannelId("canal_alertas_global")
        }
        // Builder-level sound and lights only take effect below API 26, where channels do not
        // exist. The lights blink 3000 ms on and 3000 ms off. The fallback color here is
        // window_background rather than the purple used above.
        if (!silent) {
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            mBuilder.setSound(
                Uri.parse(
                    mPrefs.getString(
                        mContext.getString(R.string.pref_notification_tone),
                        defaultSoundUri.toString()
                    )
                )
            )

            // If device supports RGB lights turn them on
            try {
                if (!color.isEmpty()) {
                    mBuilder.setLights(Color.parseColor(color), 3000, 3000)
                } else {
                    mBuilder.setLights(
                        mContext.resources.getColor(R.color.window_background),
                        3000,
                        3000
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                mBuilder.setLights(
                    mContext.resources.getColor(R.color.window_background),
                    3000,
                    3000
                )
            }
        }

        mNotificationManager.notify(0, mBuilder.build())
    }

    /**
     * Posts a trip notification on the high-importance channel that opens
     * SearchResultDetailsActivity for the selected search result. Utils.selectedSearchResult must
     * be non-null and have at least one leg, or the !! and legs[0] reads throw. The caller's id
     * (2003 or 2004 in this class) keeps these notifications apart from the general one posted
     * under id 0.
     */
    fun showArrivalNotification(
        context: Context,
        title: String,
        content: String,
        data: Map<String, String>,
        notificationId: Int
    ) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val cal = Calendar.getInstance()
        // The arrival time is now plus the result's duration in seconds, formatted as 24-hour
        // HH:mm. For example, at 14:50 a duration of 1200 gives "15:10", and 23:50 plus 1200 wraps
        // to "00:10".
        cal.add(Calendar.SECOND, Utils.selectedSearchResult!!.duration.toInt())
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val timeToDestination = String.format("%02d:%02d", hour, minute)
        val resultDetailsIntent = Intent(context, SearchResultDetailsActivity::class.java)
        resultDetailsIntent.putExtra("extra-result", Utils.selectedSearchResult as Parcelable?)
        resultDetailsIntent.putExtra("extra-config-ciudad", CityData.getInstance().config)
        resultDetailsIntent.putExtra("result-type", 9)

        // Addresses sent with the message take priority. When a key is absent, the address stored
        // by the trip service is used instead.
        resultDetailsIntent.putExtra("extra-start-location-address", (data["pickup_address"] ?: MotoTaxiTripService.getStartAddress()).toString())


        resultDetailsIntent.putExtra("extra-end-location-address", (data["dropoff_address"] ?: MotoTaxiTripService.getEndAddress()).toString())
        resultDetailsIntent.putExtra("arrival-time-to-destination", timeToDestination)
        // Both map positions come from the first leg only: its start point and its end point.
        resultDetailsIntent.putExtra(
            "position-a",
            LatLng(Utils.selectedSearchResult!!.legs[0].from.lat, Utils.selectedSearchResult!!.legs[0].from.lon)
        )
        resultDetailsIntent.putExtra(
            "position-b",
            LatLng(Utils.selectedSearchResult!!.legs[0].to.lat, Utils.selectedSearchResult!!.legs[0].to.lon)
        )
        // Request code 0 matches the one buildOpenIntent uses. The target activity classes differ,
        // though, so the two PendingIntents stay separate.
        val pendingIntent = PendingIntent.getActivity(
            context,
                0,
        resultDetailsIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The group must exist before any channel that names it is created, and channel groups
        // only exist from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    "trip-in-moto-taxi-group-id",
                    "Notificaciones durante un viaje en MotoTaxi"
                )
            )
        }
        // Both channels are registered on every call, but only the high-importance one is used by
        // the notification below.
        Utils.createNotificationChannel(
            "important-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones importantes durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_HIGH,
            false,
            true,
            context,
            mNotificationManager,
            "trip-in-moto-taxi-group-id"
        )

        Utils.createNotificationChannel(
            "low-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones de baja importancia durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_LOW,
            false,
            true,
            context,
            mNotificationManager,
            "trip-in-moto-taxi-group-id"
        )

        val importantNotification = NotificationCompat.Builder(
            context,
            "important-notifications-during-moto-taxi-trip-channel-id"
        )
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setColorized(false)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()

        // Posting under an id replaces any earlier notification with that id. "Driver arrived" and
        // "no drivers available" both use 2003, so they replace each other.
        mNotificationManager.notify(notificationId, importantNotification)
    }

    /**
     * Stores a new push token for the signed-in user. The method does nothing when there is no
     * current user or the user is anonymous.
     */
    fun registerFcmToken(fcmToken: String) {
        if (FirebaseAuth.getInstance().currentUser == null ||
            FirebaseAuth.getInstance().currentUser!!.isAnonymous
        ) {
            return
        }

        // The remote and local writes happen only after the local user has loaded, and only when
        // its saved token differs from the new one. An unchanged token causes no write.
        UalabeeUser.getInstance().loadUserSQLite(mContext, FirebaseAuth.getInstance().currentUser?.uid
        ).addOnCompleteListener { task ->
            // Syncs the fcm token with the backend and the local db when it changed
            if (task.result != null && task.result.fcmToken != fcmToken) {
                val data: MutableMap<String, Any> = HashMap()
                data["fcm_token"] = fcmToken
                // SetOptions.merge updates only fcm_token and keeps the other fields of the users
                // document.
                Utils.getFirestore()
                    .document("users/" + FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(data, SetOptions.merge())
                UalabeeUser.getInstance().fcmToken = fcmToken
                UalabeeUser.getInstance().insertUserSQLite(mContext, UalabeeUser.getInstance())
            }
        }

        // These lines run immediately, without waiting for the load above. The singleton, Flurry
        // and the user property receive the token even when the listener later finds it unchanged.
        UalabeeUser.getInstance().fcmToken = fcmToken
        FlurryMessaging.setToken(fcmToken)

        UalabeeUser.getInstance().setUserProperty(mContext, "fcm_token", fcmToken)
    }

    /**
     * Subscribes to the global topics only when the resource flag allows it, then to the current
     * city's topics. When the city preference is missing, city 1 is used.
     */
    fun subscribeToTopics() {
        if (mContext.resources.getBoolean(R.bool.is_global_topic_notification_enabled)) {
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("android_global")
        }
        val appPreferences = PreferenceManager.getDefaultSharedPreferences(
            mContext
        )
        val cityId = appPreferences.getInt("pref-current-city", 1)
        Utils.subscribeToCityTopics(mContext, cityId)

        Utils.updateTopicSubscriptions(
            mContext,
            true,
            -1
        )
    }

    /**
     * @param message Either com.google.firebase.messaging.RemoteMessage
     */
    override fun onNonFlurryNotificationReceived(message: Any?) {
        // Every call refreshes the city user properties from the saved city config first, whatever
        // kind of message arrived. With no saved config, ciudad?.cityId.toString() produces the
        // text "null".
        val ciudad: ConfigCiudad? = AppUtils.loadSavedCityConfig(mContext)

        //user properties
        UalabeeUser.getInstance()
            .setUserProperty(mContext, "current_city", ciudad?.cityName
        )
        UalabeeUser.getInstance()
            .setUserProperty(
                mContext,
                "current_city_id",
                ciudad?.cityId.toString()
            )
        // The country properties are set only when the saved city has a country.
        if (ciudad?.country != null) {
            val country = ciudad.country
            UalabeeUser.getInstance().setUserProperty(
                mContext,
                "country_id",
                country?.id.toString()
            )
            UalabeeUser.getInstance().setUserProperty(
                mContext,
                "country_name",
                ciudad.country?.name
            )
        }
        // Anything other than a RemoteMessage stops after the user properties are set. Messages
        // without an "action" key are dropped with no notification and no logging.
        if (message is RemoteMessage) {
            Log.d(
                PushNotificationService::class.java.name,
                "A non-flurry message was received from firebase."
            )
            val remoteMessage = message
            val data = remoteMessage.data
            if (!data.containsKey("action")) {
                return
            }
            val action = data["action"]
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(
                mContext
            )
            mPrefs.getString("pref-last-alert-id", "")
            // Every branch below returns except the one for "hot_chat_nudge" and "notification".
            // Only those two actions reach the alert handling after this when.
            when (action) {
                "flurry_notification" -> {
                    println("From: " + remoteMessage.from)
                    // toString on a missing key gives the text "null", so a message without a
                    // title shows "null" as its title. data["silent"].toBoolean() is true only for
                    // "true" in any letter case, and false when the key is absent.
                    val title = data["title"].toString()
                    val content = data["content"].toString()
                    val silent = data["silent"].toBoolean()
                    val color = data["color"].toString()
                    val icon = data["icon"].toString()
                    val image = data["image"].toString()
                    val notificationId = data["notificationId"].toString()
                    val url = data["url"].toString()
                    // The bundle starts from the city bundle and adds the message fields to it.
                    _bundle = AppUtils.buildCityBundle(ciudad)
                    _bundle.putString("from", remoteMessage.from)
                    _bundle.putString("to", remoteMessage.to)
                    // When sentTime is present it must be numeric, because toLong throws
                    // NumberFormatException for any other text.
                    val sentTime = data["sentTime"]
                    if (sentTime != null) {
                        _bundle.putLong("sentTime", sentTime.toLong())
                    }
                    _bundle.putString("title", title)
                    _bundle.putString("color", color)
                    _bundle.putString("icon", icon)
                    _bundle.putString("notification_id", notificationId)
                    _bundle.putString("messageId", remoteMessage.messageId)
                    _bundle.putString("messageType", remoteMessage.messageType)
                    _bundle.putString("content", content)
                    if (data.containsKey("url")) {
                        _bundle.putString("url", data["url"])
                    }
                    _bundle.putString("image", image)
                    _bundle.putString("provider", "flurry")
                    _bundle.putString("notification_type", action)
                    Utils.logEvent(
                        mContext,
                        "push_notification_received",
                        _bundle
                    )
                    val messageId = remoteMessage.messageId
                    // This branch calls showNotification directly, so no database row is written.
                    // pushId is the message id read as a number, and a non-numeric id throws
                    // NumberFormatException here.
                    showNotification(
                        title,
                        content,
                        silent,
                        color,
                        icon,
                        image,
                        notificationId,
                        messageId?.toLong() ?: 0L,
                        ciudad?.cityId.toString()
                    )
                    return
                }
                "taxi_ride_accepted" -> {
                    // The trip state changes to ASSIGNED_DRIVER before the driver data is checked,
                    // so it stays set even when a check below returns early.
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER
                    )
                    val motoTaxiDriver = MotoTaxiDriver(
                        data["driver_display_name"].toString(),
                        data["driver_photo_url"].toString(),
                        data["vehicle_plate"].toString(),
                        0.0, 0.0, 0, data["driver_phone_number"].toString()
                    )
                    // Latitude and longitude are both required. A missing key (where !! throws) or
                    // non-numeric text shows a toast and returns before any broadcast is sent or
                    // service started.
                    try {
                        motoTaxiDriver.driverLat = data["driver_lat"]!!.toDouble()
                    } catch (e: Exception) {
                        Toast.makeText(mContext, ContextCompat.getString(mContext, R.string.error_could_not_initiate_taxi_ride), Toast.LENGTH_SHORT).show()
                        return
                    }
                    try {
                        motoTaxiDriver.driverLng = data["driver_lng"]!!.toDouble()
                    } catch (e: Exception) {
                        Toast.makeText(mContext, ContextCompat.getString(mContext, R.string.error_could_not_initiate_taxi_ride), Toast.LENGTH_SHORT).show()
                        return
                    }
                    try {
                        // The pickup duration is optional. When it is missing or invalid, the
                        // value given to the constructor is kept.
                        motoTaxiDriver.driverToPickupDuration = data["driver_to_pickup_duration"]!!.toLong()
                    } catch (e: Exception) {
                    }

                    // Local receivers of the "mototaxi" action get the driver first. Then the
                    // foreground trip service is started with the driver, the selected result and
                    // the ride details.
                    var intent = Intent("mototaxi")
                    intent.putExtra("moto-taxi-driver", motoTaxiDriver as Parcelable)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                    // Start moto-taxi trip service
                    intent = Intent(mContext, MotoTaxiTripService::class.java)
                    intent.putExtra("moto-taxi-driver", motoTaxiDriver as Parcelable)
                    intent.putExtra("extra-result", Utils.selectedSearchResult as Parcelable?)
                    // toString turns a missing key into the text "null", which the service then
                    // receives as an address or ride id.
                    intent.putExtra("start-address", data["pickup_address"].toString())
                    intent.putExtra("moto-taxi-ride-id", data["taxi_ride_id"].toString())
                    intent.putExtra("end-address", data["dropoff_address"].toString())
                    ContextCompat.startForegroundService(mContext, intent)
                    return
                }
                "taxi_ride_started" -> {
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.TRIP_STARTED
                    )
                    return
                }
                "taxi_ride_finished" -> {
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.TRIP_FINISHED
                    )
                    return
                }
                "" -> {
                    // An action that is present but empty marks the trip as canceled.
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.TRIP_CANCELED
                    )
                    return
                }
                "ride_request" -> {
                    // "ride_request" is accepted and ignored, as is
                    // "driver_arrived_to_pickup_point" below.
                    return
                }
                "driver_arrived_to_pickup_point" -> {
                    return
                }
                "driver_arrived_to_pickup" -> {
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.DRIVER_ARRIVED
                    )

                    // This broadcast carries no driver extra, unlike the one sent when a ride is
                    // accepted.
                    run {
                        val intent = Intent("mototaxi")
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                    }
                    // The driver's name and plate and the pickup address come from the running
                    // trip service.
                    showArrivalNotification(
                        mContext,
                        mContext.getString(R.string.taxi_driver_arrived_notification_title),
                        mContext.getString(
                            R.string.taxi_driver_at_meeting_point,
                            MotoTaxiTripService.getDriver()?.displayName,
                            MotoTaxiTripService.getDriver()?.vehiclePlate,
                            MotoTaxiTripService.getStartAddress()
                        ),
                        data,
                        2003
                    )
                    return
                }
                "no_drivers_available" -> {
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.TRIP_CANCELED
                    )

                    // Follows the same pattern as the arrival branch: broadcast first, then a
                    // notification under id 2003.
                    val intent = Intent("mototaxi")
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                    showArrivalNotification(
                        mContext,
                        mContext.getString(R.string.no_drivers_available_notification_title),
                        mContext.getString(R.string.no_drivers_available_notification_message),
                        data,
                        2003
                    )
                    return
                }
                "taxi_ride_canceled" -> {
                    SearchResultDetailsActivity.setTripState(
                        SearchResultDetailsActivity.TripState.DRIVER_CANCELED_TRIP
                    )

                    // The local broadcast is sent before the trip service is stopped, and the user
                    // is then notified under id 2004.
                    var intent = Intent("mototaxi")
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                    // Stop moto-taxi services
                    intent = Intent(mContext, MotoTaxiTripService::class.java)
                    mContext.stopService(intent)
                    showArrivalNotification(
                        mContext,
                        mContext.getString(R.string.taxi_ride_canceled_by_driver_title),
                        mContext.getString(R.string.taxi_ride_canceled_by_driver_message),
                        data,
                        2004
                    )
                    return
                }
                "chat_message_replied" -> {
                    // Chat notifications check their own preference, which defaults to on. This
                    // check comes on top of the global preference that showNotification checks
                    // later.
                    if (!mPrefs.getBoolean(
                            mContext.getString(R.string.pref_global_chat_notifications),
                            true
                        )
                    ) {
                        return
                    }
                    // The title and content of replies come from resources, and the message's own
                    // title and content are ignored. When absent, the color defaults to black and
                    // the icon to empty.
                    val title = mContext.getString(R.string.reply_your_message_notification_title)
                    val content = mContext.getString(R.string.reply_your_message_notification_content)
                    val url = data["url"] ?: ""
                    val color = data["color"] ?: "#000000"
                    val icon = data["icon"] ?: ""
                    val silent = data["silent"].toBoolean()
                    Log.d("FlurryMessagingService", "From: " + remoteMessage.from)
                    Log.d("FlurryMessagingService", "Title: $title")
                    Log.d("FlurryMessagingService", "Content: $content")
                    Log.d("FlurryMessagingService", "URL: $url")
                    Log.d("FlurryMessagingService", "Silent: $silent")
                    _bundle = Bundle()
                    _bundle.putString("from", remoteMessage.from)
                    _bundle.putString("to", remoteMessage.to)
                    _bundle.putLong("sentTime", remoteMessage.sentTime)
                    _bundle.putString("messageId", remoteMessage.messageId)
                    _bundle.putString("messageType", remoteMessage.messageType)
                    _bundle.putString("title", title)
                    _bundle.putString("content", content)
                    // "null" here is literal text used as the notification id, and the same text
                    // is passed to notifyAsync below.
                    _bundle.putString("notification_id", "null")
                    _bundle.putString("url", url)
                    _bundle.putString("color", color)
                    _bundle.putString("image", "")
                    _bundle.putString("icon", icon)
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    _bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                    _bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    val loc = UalabeeUser.getInstance().location
                    if (loc != null) {
                        _bundle.putDouble("lat", loc.getLatitude())
                        _bundle.putDouble("lng", loc.getLongitude())
                    }
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    val cityId = ciudad?.cityId.toString()
                    _bundle.putString("city_id", cityId)
                    _bundle.putString(
                        "provider",
                        "default"
                    )
                    _bundle.putString(
                        "notification_type",
                        action
                    )
                    Utils.logEvent(
                        mContext,
                        "push_notification_received",
                        _bundle
                    )
                    // The empty image argument makes showNotification use the big-text style.
                    notifyAsync(title, content, silent, color, icon, "", "null", cityId, url)
                    return
                }
                "chat_message_like" -> {
                    if (!mPrefs.getBoolean(
                            mContext.getString(R.string.pref_global_chat_notifications),
                            true
                        )
                    ) {
                        return
                    }
                    var title: String
                    var content: String
                    var url: String
                    var color: String
                    var icon: String
                    var silent: Boolean
                    title = data["title"] ?: ""
                    content = data["content"] ?: ""
                    url = data["url"] ?: ""
                    color = data["color"] ?: "#000000"
                    // Unlike the reply branch, the icon here defaults to "#". Because that value
                    // is not empty, showNotification passes it to the bitmap download.
                    icon = data["icon"] ?: "#"
                    silent = data["silent"].toBoolean()
                    Log.d("FlurryMessagingService", "From: " + remoteMessage.from)
                    Log.d("FlurryMessagingService", "Title: $title")
                    Log.d("FlurryMessagingService", "Content: $content")
                    Log.d("FlurryMessagingService", "URL: $url")
                    Log.d("FlurryMessagingService", "Silent: $silent")
                    _bundle = Bundle()
                    _bundle.putString("from", remoteMessage.from)
                    _bundle.putString("to", remoteMessage.to)
                    _bundle.putLong("sentTime", remoteMessage.sentTime)
                    _bundle.putString("messageId", remoteMessage.messageId)
                    _bundle.putString("messageType", remoteMessage.messageType)
                    _bundle.putString("title", title)
                    _bundle.putString("content", content)
                    _bundle.putString("notification_id", "null")
                    _bundle.putString("url", url)
                    _bundle.putString("color", color)
                    _bundle.putString("image", "")
                    _bundle.putString("icon", icon)
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    _bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                    _bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    val loc = UalabeeUser.getInstance().location
                    if (loc != null) {
                        _bundle.putDouble("lat", loc.getLatitude())
                        _bundle.putDouble("lng", loc.getLongitude())
                    }
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    val cityId = ciudad?.cityId.toString()
                    _bundle.putString("city_id", cityId)

                    _bundle.putString(
                        "provider",
                        "default"
                    )
                    _bundle.putString(
                        "notification_type",
                        action
                    )
                    Utils.logEvent(
                        mContext,
                        "push_notification_received",
                        _bundle
                    )
                    // The title is replaced only after logging. The analytics event therefore
                    // records the sender's title, while the notification shows the resource title
                    // together with the sender's content.
                    title = mContext.getString(R.string.like_your_message_notification_title)
                    notifyAsync(title, content, silent, color, icon, "", "null", cityId, url)
                    return
                }
                "hot_chat_nudge", "notification" -> {
                }

                else -> {
                    // Unknown action: show the default notification
                    val title = mContext.getString(R.string.default_notification_title)
                    val content = mContext.getString(R.string.default_notification_body)
                    val url = mContext.getString(R.string.default_notification_url)
                    // Any other action logs and shows a fixed notification built from resources,
                    // with the color #ea4b38. The logged notification_type is "default", not the
                    // action that was received.
                    _bundle = Bundle()
                    val from = remoteMessage.from
                    val to = remoteMessage.to
                    val messageId = remoteMessage.messageId
                    val messageType = remoteMessage.messageType
                    val sentTime = remoteMessage.sentTime
                    _bundle.putString("from", from)
                    _bundle.putString("to", to)
                    _bundle.putLong("sentTime", sentTime)
                    _bundle.putString("messageId", messageId)
                    _bundle.putString("messageType", messageType)
                    _bundle.putString("title", title)
                    _bundle.putString("content", content)
                    _bundle.putString("notification_id", "null")
                    _bundle.putString("url", url)
                    _bundle.putString("color", "#ea4b38")
                    _bundle.putString("image", "")
                    _bundle.putString("icon", "")
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    _bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                    _bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    val loc = UalabeeUser.getInstance().location
                    if (loc != null) {
                        _bundle.putDouble("lat", loc.getLatitude())
                        _bundle.putDouble("lng", loc.getLongitude())
                    }
                    _bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    val cityId = ciudad?.cityId.toString()
                    _bundle.putString("city_id", cityId)
                    _bundle.putString(
                        "provider",
                        "default"
                    )
                    _bundle.putString(
                        "notification_type",
                        "default"
                    )
                    Utils.logEvent(
                        mContext,
                        "push_notification_received",
                        _bundle
                    )

                    // Process
                    val silent = false
                    Log.d("FlurryMessagingService", "From: " + remoteMessage.from)
                    Log.d("FlurryMessagingService", "Title: $title")
                    Log.d("FlurryMessagingService", "Content: $content")
                    Log.d("FlurryMessagingService", "URL: $url")
                    Log.d("FlurryMessagingService", "Silent: $silent")
                    // This branch calls showNotification directly with pushId 0 and an empty
                    // cityId. Nothing is stored, and the open intent's cityId is empty even though
                    // the logged bundle contains the city.
                    showNotification(
                        title,
                        content,
                        false,
                        "#ea4b38",
                        "",
                        "",
                        "null",
                        0L,
                        ""
                    )
                    return
                }
            }

            Utils.onAlertReceived()
            val cityId = ciudad?.cityId.toString()
            val remoteMessageTopic = remoteMessage.from
            // Drops alerts sent to a city topic other than the saved city. The remote-config
            // pattern must be a valid regex with at least one capturing group, and its first group
            // is compared as text with cityId. No match, or a null sender, lets the message
            // through. On a mismatch, the topic's city id is reported to Crashlytics and nothing
            // is shown.
            if (remoteMessageTopic != null) {
                val patternCityIdTopic = FirebaseRemoteConfig.getInstance()
                    .getString("notifications_regex")
                val regex = Regex(patternCityIdTopic)
                val matchResult = regex.find(remoteMessageTopic)
                if (matchResult != null) {
                    val cityIdTopic = matchResult.groupValues[1]
                    if (cityIdTopic != cityId) {
                        AppUtils.logUserCrashlyticsKeys()
                        FirebaseCrashlytics.getInstance().setCustomKey("topic_city_id", cityIdTopic)
                        FirebaseCrashlytics.getInstance()
                            .recordException(Exception("User city id different to city id of topic"))
                        return
                    }
                }
            }

            // Only the most recent alert id is remembered, and a repeat of it is dropped. The
            // sequence a1, a1 shows once, but a1, b2, a1 shows a1 twice. Messages without an
            // alert_id are never deduplicated.
            if (data.containsKey("alert_id")) {
                val alertId = data["alert_id"]
                if (alertId == mPrefs.getString("pref-last-alert-id", "")) {
                    return
                }
                PreferenceManager.getDefaultSharedPreferences(
                    mContext
                ).edit().putString("pref-last-alert-id", data["alert_id"]).apply()
            }
            // This check runs after the alert id has been stored, so a nudge dropped here still
            // counts as seen.
            if (action == "hot_chat_nudge" && !mPrefs.getBoolean(
                    mContext.getString(R.string.pref_local_chat_hot_notifications),
                    true
                )
            ) {
                return
            }

            // Build and send notification
            val title = data["title"] ?: ""
            val content = data["content"] ?: ""
            val url = data["url"] ?: ""
            val color = data["color"] ?: ""
            val icon = data["icon"] ?: ""
            val image = data["image"] ?: ""
            // Missing fields default to empty text, so an empty color and icon fall back to
            // showNotification's defaults.
            val notificationId = data["notification_id"] ?: ""
            val from = remoteMessage.from
            val to = remoteMessage.to
            val messageId = remoteMessage.messageId
            val messageType = remoteMessage.messageType
            val sentTime = remoteMessage.sentTime
            // Messages with no sender, or whose sender starts with "/topics/ack_", are neither
            // logged nor shown.
            if (from != null && !from.startsWith("/topics/ack_")) {
                _bundle = Bundle()
                _bundle.putString("from", from)
                _bundle.putString("to", to)
                _bundle.putLong("sentTime", sentTime)
                _bundle.putString("messageId", messageId)
                _bundle.putString("messageType", messageType)
                _bundle.putString("title", title)
                _bundle.putString("content", content)
                _bundle.putString("notification_id", notificationId)
                _bundle.putString("url", url)
                _bundle.putString("color", color)
                _bundle.putString("image", image)
                _bundle.putString("icon", icon)
                _bundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                _bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                _bundle.putString("user_id", UalabeeUser.getInstance().userId)
                val loc = UalabeeUser.getInstance().location
                if (loc != null) {
                    _bundle.putDouble("lat", loc.getLatitude())
                    _bundle.putDouble("lng", loc.getLongitude())
                }
                _bundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                _bundle.putString("city_id", cityId)
                _bundle.putString(
                    "provider",
                    "default"
                )
                _bundle.putString(
                    "notification_type",
                    action
                )
                Utils.logEvent(
                    mContext,
                    "push_notification_received",
                    _bundle
                )

                // Process
                val silentText = data["silent"] ?: "false"
                // Only the exact text "true" makes the message silent here. "True" gives false,
                // whereas toBoolean in the chat branches would accept it.
                val silent = silentText == "true"
                Log.d("FlurryMessagingService", "From: " + remoteMessage.from)
                Log.d("FlurryMessagingService", "Title: $title")
                Log.d("FlurryMessagingService", "Content: $content")
                Log.d("FlurryMessagingService", "URL: $url")
                Log.d("FlurryMessagingService", "Silent: $silent")
                // notifyAsync copies _bundle at this point, so the bundle built just above travels
                // with this notification.
                notifyAsync(
                    title,
                    content,
                    silent,
                    color,
                    icon,
                    image,
                    notificationId,
                    cityId,
                    url
                )
            }
        }
    }

    /**
     * An alert was received through Flurry.
     */
    override fun onNotificationReceived(flurryMessage: FlurryMessage?): Boolean {
        // Rewraps the Flurry message as a RemoteMessage whose action is "flurry_notification", so
        // it ends up in that branch of onNonFlurryNotificationReceived. Fields of a null message
        // become null map values. sentTime, and the deeplink as url, are added only when present.
        val args: MutableMap<String, String?> = mutableMapOf(
            "title" to flurryMessage?.getTitle(),
            "color" to flurryMessage?.getColor(),
            "icon" to flurryMessage?.getIcon(),
            "notificationId" to "null",
            "content" to flurryMessage?.getBody(),
            "from" to flurryMessage?.getFrom(),
            "image" to "",
            "action" to "flurry_notification"
        )
        if (flurryMessage != null) {
            args.put("sentTime", flurryMessage.getSentTime().toString())
        }
        if (flurryMessage != null) {
            val appData = flurryMessage.appData
            if (appData != null && appData.containsKey("deeplink")) {
                args.put("url", flurryMessage.appData?.get("deeplink"))
            }
        }
        // The Flurry recipient becomes the RemoteMessage target. The Flurry notification id
        // becomes the message id, which the flurry branch parses as a number. A null message gives
        // the text "null" for both.
        val builder = RemoteMessage.Builder(flurryMessage?.getTo().toString())
        builder.setMessageId(flurryMessage?.notificationId.toString())
        builder.setMessageType("")
        builder.setData(args)
        if (flurryMessage != null) {
            builder.setTtl(flurryMessage.getTtl())
        }
        val remoteMessage = builder.build()
        // The receipt is logged with Flurry before the message is handled. The method returns true
        // whatever the handling does.
        FlurryMessaging.logNotificationReceived(flurryMessage)
        onNonFlurryNotificationReceived(remoteMessage)
        return true
    }

    /**
     * An alert was cancelled through Flurry.
     */
    override fun onNotificationCancelled(flurryMessage: FlurryMessage?) {
        // Only logs the cancellation. Nothing is removed from the database or from the
        // notification tray.
        FlurryMessaging.logNotificationCancelled(flurryMessage)
        Log.d(
            PushNotificationService::class.java.name,
            "Notification cancelled!"
        )
    }

    /**
     * A user clicked an alert that was sent through Flurry.
     */
    override fun onNotificationClicked(flurryMessage: FlurryMessage?): Boolean {
        // Returns true only when a deeplink is present and some activity can open it. That
        // activity is started in a new task, with the Flurry message copied into its extras.
        FlurryMessaging.logNotificationClicked(flurryMessage)
        var consumed = false
        if (flurryMessage != null) {
            if (flurryMessage.appData != null && flurryMessage.appData["deeplink"] != null) {
                val url = flurryMessage.getAppData()["deeplink"]
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.data = Uri.parse(url)
                FlurryMessaging.addFlurryMessageToIntentExtras(intent, flurryMessage)
                if (intent.resolveActivity(mContext.packageManager) != null) {
                    mContext.startActivity(intent)
                    consumed = true
                }
            }
        }
        return consumed
    }

    /**
     * A device token was issued.
     */
    override fun onTokenRefresh(token: String?) {
        // A null token is ignored. The "sent-token-to-server" flag is set as soon as registration
        // and topic subscription have been started, without waiting for the Firestore write.
        if (token != null) {
            registerFcmToken(token)
            subscribeToTopics()

            val appPreferences = PreferenceManager.getDefaultSharedPreferences(
                mContext
            )
            appPreferences.edit()
                .putBoolean("sent-token-to-server", true)
                .apply()
        }
    }
    companion object {
        /**
         * Create the intent to launch the app from the notification
         * @param bundle the info acquired from the notification
         */
        @JvmStatic
        fun buildOpenIntent(
            notification_id: String,
            pushId: Long,
            cityId: String,
            flag: Int,
            context:Context,
            bundle: Bundle
        ): PendingIntent{
            // The target depends on the bundle's url. By default WebViewActivity opens the url. A
            // url containing any blacklisted site is opened by an outside viewer instead. A null
            // or empty url opens MapsActivity.
            var intent : Intent
            var url = bundle.getString("url")
            intent= Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            // The blacklist is read again from remote config on every call and stored in
            // Utils.deeplinksBlacklist. The value must be a JSON array of strings, or the
            // JSONArray constructor throws JSONException.
            var sites = JSONArray(FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist"))
            Utils.deeplinksBlacklist = Array(sites.length()) { index -> sites.getString(index) }
            for (site in Utils.deeplinksBlacklist) {
                if (url != null) {
                    if (url.contains(site)) {
                        intent = Intent(Intent.ACTION_VIEW)
                        val pattern = "^(https?://)?(www\\.)"
                        val replacement = "$1"
                        intent.data =
                            Uri.parse(Regex(pattern).replace(url, replacement))
                        break
                    }
                }
            }
            // This check runs after the blacklist loop, so a null or empty url always opens
            // MapsActivity.
            if(url==null || url.isEmpty()){
                intent= Intent(context, MapsActivity::class.java)
            }
            // remove changes the caller's bundle. showNotification passes a copy of _bundle here and
            // then copies it into the dismiss intent, so that intent also lacks city_id. The city
            // travels as cityId instead.
            bundle.remove("city_id")
            // The bundle extras go in before the fixed ones. Any "from", "notification_id",
            // "messagesId" or "cityId" keys from the message are therefore overwritten, with
            // "from" becoming "push".
            intent.putExtras(bundle)
            intent.putExtra("from", "push")
            intent.putExtra("notification_id", notification_id)
            intent.putExtra("messagesId", pushId)
            intent.putExtra("cityId", cityId)
            intent.putExtra("key-is-opened-from-notification-or-deeplink", true)
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification that opens the
            // same activity class reuses this PendingIntent and replaces its extras. ACTION_VIEW
            // intents are told apart by their data uri.
            return PendingIntent.getActivity(
                context,
                0,
                intent,
                flag
            )
        }
    }
}
