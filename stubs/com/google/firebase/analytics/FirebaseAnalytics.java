/*
 * Stand-in for Firebase Analytics (its server is not served here): each event and user property it
 * takes is kept in `received`, in order, and printed ("[firebase analytics] ..."). As Firebase does,
 * it drops an event or a user property whose name it does not take: letters, digits and _, from a
 * letter, at most 40 characters for an event and 24 for a property, no firebase_, google_ or ga_
 * start; and a property value of over 36 characters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    /** What reached the analytics server: "event NAME {param=value, ...}" and "userProperty KEY=VALUE". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static FirebaseAnalytics s_instance = null;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new FirebaseAnalytics();
        }
        return s_instance;
    }

    private static boolean takes(String name, int maxLength) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0," + (maxLength - 1) + "}")
                && !name.matches("(?i)(firebase|google|ga)_.*");
    }

    private static void keep(boolean taken, String what) {
        if (taken) {
            received.add(what);
        }
        System.out.println("[firebase analytics] " + (taken ? "" : "dropped ") + what);
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        keep(takes(name, 40), "event " + name + " " + values);
    }

    public void setUserProperty(String name, String value) {
        keep(takes(name, 24) && (value == null || value.length() <= 36), "userProperty " + name + "=" + value);
    }
}
