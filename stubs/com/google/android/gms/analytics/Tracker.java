/*
 * Stand-in for a Google Analytics tracker (an analytics server not reachable here): each hit sent is
 * kept, with the tracker's property id and current screen name, and printed.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, in order. */
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private final String mPropertyId;
    private String mScreenName = null;

    Tracker(String propertyId) {
        mPropertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        hit.put("propertyId", mPropertyId);
        if (mScreenName != null) {
            hit.put("screenName", mScreenName);
        }
        hits.add(hit);
        System.out.println("[analytics] hit " + hit);
    }
}
