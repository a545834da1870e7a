// Stand-in for com.smartlook.android.core.api.Smartlook (smartlook-analytics is not served here): session
// recording with no network; the project key, the recording state and the user's data are only kept.
package com.smartlook.android.core.api;

import java.util.HashMap;
import java.util.Map;

public final class Smartlook {
    private static final Smartlook instance = new Smartlook();

    private final Preferences preferences = new Preferences();
    private final User user = new User();
    private boolean recording;

    public static Smartlook getInstance() {
        return instance;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public User getUser() {
        return user;
    }

    /**
     * This only sets the flag. Unlike Smartlook, which starts recording the session and sending
     * it, this stub records and sends nothing.
     */
    public void start() {
        recording = true;
    }

    public static final class Preferences {
        private String projectKey;

        public void setProjectKey(String projectKey) {
            this.projectKey = projectKey;
        }
    }

    public static final class User {
        private final Properties properties = new Properties();
        private String identifier;
        private String name;
        private String email;

        /**
         * The user's identifier, name, email and properties are only stored in this stub and never
         * leave the process.
         */
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public Properties getProperties() {
            return properties;
        }
    }

    public static final class Properties {
        private final Map<String, String> values = new HashMap<>();

        public Properties putString(String name, String value) {
            values.put(name, value);
            return this;
        }
    }
}
