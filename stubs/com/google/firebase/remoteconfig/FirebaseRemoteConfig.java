/*
 * Stand-in for Firebase Remote Config (Firebase is not served here). The values the server side
 * holds are this machine's system properties named remoteconfig.KEY (set with -Dremoteconfig.KEY=...);
 * fetch() takes them, activateFetched() makes them the ones the getters read, before the defaults.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String SERVER = "remoteconfig.";
    private static FirebaseRemoteConfig s_instance = null;

    private final Map<String, String> mDefaults = new HashMap<String, String>();
    private final Map<String, String> mActive = new HashMap<String, String>();
    private Map<String, String> mFetched = null;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseRemoteConfig();
        }
        return s_instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch() {
        return StandIn.later(() -> {
            Map<String, String> fetched = new HashMap<String, String>();
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith(SERVER)) {
                    fetched.put(name.substring(SERVER.length()), System.getProperty(name));
                }
            }
            synchronized (this) {
                mFetched = fetched;
            }
            return null;
        });
    }

    /** Makes the last fetched values the active ones; false when none were fetched since. */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive.clear();
        mActive.putAll(mFetched);
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
        return value != null ? value : "";
    }

    /** 0 for a value that is not a whole number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
