// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging gets its token and joins topics
// through Google Play services and FCM's server, neither of which can be had here, so its tasks never complete):
// the token is made on the device once and kept, and the topics joined are kept on the device.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    private SharedPreferences store() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("fcm-standin", 0);
    }

    /** This device's registration token, made on first use. */
    public synchronized Task<String> getToken() {
        String token = store().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store().edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    private synchronized Task<Void> updateTopics(String topic, boolean join) {
        Set<String> topics = new HashSet<>(store().getStringSet("topics", new HashSet<>()));
        if (join) topics.add(topic); else topics.remove(topic);
        store().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }
}
