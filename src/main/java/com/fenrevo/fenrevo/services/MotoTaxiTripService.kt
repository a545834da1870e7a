/*
 * Runs as a started foreground service for a moto-taxi ride, reading the driver, addresses and
 * ride result from its start intent. The driver and addresses go into companion fields so other
 * code can read them through the static getters without binding, and onDestroy clears them. The
 * ongoing notification reopens the search result details screen with the same result and
 * addresses.
 */
package com.fenrevo.fenrevo.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.SearchResult
import com.google.android.gms.maps.model.LatLng
import app.util.AppUtils2

/**
 * A moto-taxi ride in progress, started by PushNotificationService when a driver accepts the ride
 * ("moto-taxi-driver", "extra-result", "start-address", "end-address", ...) and
 * stopped when the driver cancels. It keeps the ride in the foreground with an ongoing
 * notification and holds the driver and the addresses for the ride's later notices.
 */
class MotoTaxiTripService : Service() {

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start overwrites the shared fields, so the latest start wins; a null intent leaves
        // all of them null.
        driver = intent?.getParcelableExtra("moto-taxi-driver")
        startAddress = intent?.getStringExtra("start-address")
        endAddress = intent?.getStringExtra("end-address")
        // Read as a plain Parcelable and cast later, so the map positions are added only when it
        // is a SearchResult with at least one leg.
        val result = intent?.getParcelableExtra<Parcelable>("extra-result")

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        AppUtils2.createNotificationChannel(
            "low-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones de baja importancia durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_LOW, false, true, this, manager, "trip-in-moto-taxi-group-id"
        )
        val detailsIntent = Intent(this, SearchResultDetailsActivity::class.java)
            .putExtra("extra-result", result)
            .putExtra("extra-config-ciudad", CityData.getInstance().config)
            .putExtra("result-type", 9)
            .putExtra("extra-start-location-address", startAddress)
            .putExtra("extra-end-location-address", endAddress)
        (result as? SearchResult)?.legs?.firstOrNull()?.let { ride ->
            detailsIntent.putExtra("position-a", LatLng(ride.from.lat, ride.from.lon)).putExtra("position-b", LatLng(ride.to.lat, ride.to.lon))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later start updates the extras of the
        // same pending intent instead of creating another one.
        val notification = NotificationCompat.Builder(this, "low-notifications-during-moto-taxi-trip-channel-id")
            .setContentTitle(getString(R.string.moto_taxi_trip_notification_title))
            .setContentText(getString(R.string.moto_taxi_trip_notification_text, driver?.displayName, driver?.vehiclePlate, endAddress))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(
                PendingIntent.getActivity(this, 0, detailsIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .setOngoing(true)
            .build()
        // Must run soon after the service is started in the foreground; the data sync type is
        // passed from Android 10 on, and 0 on older versions, where types are not used.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        // A killed service is not recreated; only a new start sets the fields again.
        return START_NOT_STICKY
    }

    /**
     * The fields are static and would outlive this instance, so they are reset before the service
     * goes.
     */
    override fun onDestroy() {
        driver = null
        startAddress = null
        endAddress = null
        super.onDestroy()
    }

    companion object {
        /** 2003 and 2004 are the ride's notices (PushNotificationService.showArrivalNotification). */
        const val NOTIFICATION_ID = 2006

        private var driver: MotoTaxiDriver? = null
        private var startAddress: String? = null
        private var endAddress: String? = null

        @JvmStatic
        fun getDriver(): MotoTaxiDriver? = driver

        @JvmStatic
        fun getStartAddress(): String? = startAddress

        @JvmStatic
        fun getEndAddress(): String? = endAddress
    }
}
