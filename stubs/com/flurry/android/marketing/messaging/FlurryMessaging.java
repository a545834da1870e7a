// Stand-in for com.flurry.android.marketing.messaging.FlurryMessaging (Flurry marketing is not served here):
// push messaging with no network; the token is kept and the notification events are written to the log.
package com.flurry.android.marketing.messaging;

import android.content.Intent;
import android.util.Log;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public final class FlurryMessaging {
    private static final String TAG = "FlurryMessaging";
    private static volatile String token;

    private FlurryMessaging() {
    }

    public static void setToken(String token) {
        FlurryMessaging.token = token;
    }

    public static void logNotificationReceived(FlurryMessage message) {
        Log.d(TAG, "notification received: " + message);
    }

    public static void logNotificationClicked(FlurryMessage message) {
        Log.d(TAG, "notification clicked: " + message);
    }

    public static void logNotificationCancelled(FlurryMessage message) {
        Log.d(TAG, "notification cancelled: " + message);
    }

    public static void addFlurryMessageToIntentExtras(Intent intent, FlurryMessage message) {
        intent.putExtra("flurry_message", message);
    }
}
