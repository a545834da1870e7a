package com.fenrevo.fenrevo.services

import com.flurry.android.marketing.messaging.FlurryMessagingListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's FCM messages and token and hands them to the Flurry messaging listener the
 * Application registers (PushNotificationService), the way Flurry's own messaging service does for
 * messages that are not Flurry's.
 */
class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        listener?.onNonFlurryNotificationReceived(message)
    }

    override fun onNewToken(token: String) {
        listener?.onTokenRefresh(token)
    }

    companion object {
        @JvmStatic
        var listener: FlurryMessagingListener? = null
    }
}
