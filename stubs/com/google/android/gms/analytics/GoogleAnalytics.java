/*
 * Stand-in for Google Analytics (an analytics server not reachable here): one instance per app, it
 * makes the trackers and keeps the activities reported as started and stopped.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    /** The activities reported, in order, as "start Name" or "stop Name". */
    public static final List<String> activityReports = new ArrayList<String>();

    private static GoogleAnalytics s_instance = null;

    public static GoogleAnalytics getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new GoogleAnalytics();
        }
        return s_instance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }

    public void reportActivityStart(Activity activity) {
        report("start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        report("stop " + activity.getClass().getSimpleName());
    }

    private static void report(String report) {
        activityReports.add(report);
        System.out.println("[analytics] " + report);
    }
}
