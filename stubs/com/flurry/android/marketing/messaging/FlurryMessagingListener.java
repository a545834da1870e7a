// Stand-in for com.flurry.android.marketing.messaging.FlurryMessagingListener (Flurry marketing is not served here).
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public interface FlurryMessagingListener {
    boolean onNotificationReceived(FlurryMessage flurryMessage);

    boolean onNotificationClicked(FlurryMessage flurryMessage);

    void onNotificationCancelled(FlurryMessage flurryMessage);

    void onTokenRefresh(String token);

    void onNonFlurryNotificationReceived(Object nonFlurryMessage);
}
