/*
 * Checks AnalyticsXBridge against recorders that collect hits in Tracker.hits and life-cycle
 * reports in GoogleAnalytics.activityReports. The home screen view is sent once per
 * initialization, events go out only once both activity and Application are in, and stop and start
 * are reported.
 */
package com.vellano.AnalyticsX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AnalyticsXBridgeTest extends AppTestBase {
    @Before
    public void notInitialized() {
        // The bridge keeps its state in static fields, so each test resets them by reflection and
        // clears both recorders to start from an uninitialized bridge.
        for (String field : new String[] {"s_activity", "s_application", "s_tracker"}) {
            ReflectionHelpers.setStaticField(AnalyticsXBridge.class, field, null);
        }
        ReflectionHelpers.setStaticField(AnalyticsXBridge.class, "s_bInitialized", false);
        Tracker.hits.clear();
        GoogleAnalytics.activityReports.clear();
    }

    private void init() {
        AnalyticsXBridge.initAnalyticsXBridgeActivity(activity);
        AnalyticsXBridge.initAnalyticsXBridgeApplication(activity.getApplication());
    }

    @Test
    public void initInEitherOrderSendsOneHomeScreenView() {
        List<Map<String, String>> home = Arrays.asList(Map.of("hitType", "screenview",
                "screenName", "Home Screen - Android", "propertyId", "UA-00000000-0"));
        AnalyticsXBridge.initAnalyticsXBridgeApplication(activity.getApplication());
        // The Application alone sends nothing; the hit goes out when the activity arrives.
        assertTrue(Tracker.hits.isEmpty());
        AnalyticsXBridge.initAnalyticsXBridgeActivity(activity);
        assertEquals(home, Tracker.hits);
        // A new activity after a destroy sends none.
        AnalyticsXBridge.destroyAnalyticsXBridge();
        // After destroy, initializing again adds no second home screen view, so the list still
        // holds one hit.
        init();
        assertEquals(home, Tracker.hits);

        // Only a full reset of the static state, which also empties Tracker.hits, makes a new
        // initialization send the view again.
        notInitialized();
        init();
        assertEquals(home, Tracker.hits);
    }

    @Test
    public void reportEventSendsTheGivenFieldsOnceInitialized() {
        AnalyticsXBridge.initAnalyticsXBridgeActivity(activity);
        AnalyticsXBridge.reportEvent("game", "early", "", "");
        // An event sent before the Application is given is dropped, not queued.
        assertTrue(Tracker.hits.isEmpty());
        AnalyticsXBridge.initAnalyticsXBridgeApplication(activity.getApplication());
        // Drops the home screen view so that only the three events are compared.
        Tracker.hits.clear();
        AnalyticsXBridge.reportEvent("game", "start", "", "");
        AnalyticsXBridge.reportEvent("game", "win", "level 3", "");
        AnalyticsXBridge.reportEvent("game", "score", "level 3", "1200");
        // Empty label and value strings reach the tracker as absent fields, which the map prints
        // as null.
        assertEquals(Arrays.asList("event game/start/null/null", "event game/win/level 3/null",
                "event game/score/level 3/1200"), Tracker.hits.stream().map(hit -> hit.get("hitType") + " "
                + hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label") + "/" + hit.get("value"))
                .collect(Collectors.toList()));
    }

    @Test
    public void activityStopAndStartAreReported() {
        init();
        // Stopping and restarting the activity through AppActivity's onStop and onStart gives one
        // report each, stop first.
        app.pause().stop();
        app.restart().resume();
        assertEquals(Arrays.asList("stop AppActivity", "start AppActivity"), GoogleAnalytics.activityReports);
    }
}
