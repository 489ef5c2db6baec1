/*
 * Sends Google Analytics hits for the game. A tracker is created only once both the activity and
 * the application have been registered, in either order, and one screen view is sent at that
 * moment. After that, reportEvent builds event hits from string arguments, and the activity start
 * and stop hooks report lifecycle to the analytics instance. All state is static and shared by
 * every caller.
 */
package com.vellano.AnalyticsX;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AnalyticsXBridge {
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Weak references keep the bridge from holding the activity or application alive. Each init
     * method fills its reference only while it is still null.
     */
    private static WeakReference<Cocos2dxActivity> s_activity = null;
    private static WeakReference<Application> s_application = null;
    private static Tracker s_tracker = null;
    /**
     * Set once the tracker exists; reportEvent sends nothing until then.
     */
    private static boolean s_bInitialized = false;

    // Both of those must be called for AnalyticsXBridge to perform
    public static void initAnalyticsXBridgeActivity(Cocos2dxActivity context)
    {
        if( s_activity == null ) {
            s_activity = new WeakReference<Cocos2dxActivity>(context);
            doInitialize();
        }
    }
    public static void initAnalyticsXBridgeApplication(Application app)
    {
        if( s_application == null ) {
            s_application = new WeakReference<Application>(app);
            doInitialize();
        }
    }

    /**
     * Runs after each init call but acts only on the call that completes the pair, so the tracker
     * and the opening screen view are created once.
     */
    private static void doInitialize() {
        if(!s_bInitialized && s_application != null && s_activity != null) {
            // Initialize Analytics and track one distinct screen up-front
            s_tracker = GoogleAnalytics.getInstance(s_application.get()).newTracker(PROPERTY_ID);
            s_tracker.setScreenName("Home Screen - Android");
            s_tracker.send(new HitBuilders.ScreenViewBuilder().build());
            s_bInitialized = true;
        }
    }

    public static void destroyAnalyticsXBridge()
    {
        // Clears only the references; the tracker and initialized flag stay set, so reportEvent
        // keeps sending and a new init pair creates no second tracker.
        s_activity = null;
        s_application = null;
    }

    // Fragments should call this in onStart()
    public static void onActivityStart()
    {
        // Does nothing before initAnalyticsXBridgeActivity has been called.
        if(s_activity != null) {
            GoogleAnalytics.getInstance(s_activity.get()).reportActivityStart(s_activity.get());
        }
    }

    // Fragments should call this in onStop()
    public static void onActivityStop()
    {
        if(s_activity != null) {
            GoogleAnalytics.getInstance(s_activity.get()).reportActivityStop(s_activity.get());
        }
    }

    public static void reportEvent(String category, String action, String label, String value)
    {
        if(s_bInitialized && s_tracker != null) {
            // Send hit to server
            if(label.length() == 0 && value.length() == 0) {
                s_tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build());
            }
            else if(value.length() == 0)
            {
                s_tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
            else if(label.length() == 0)
            {
                s_tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setValue(Long.parseLong(value))
                        .build());
            }
            else
            {
                s_tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(Long.parseLong(value))
                        .build());
            }
        }
    }
}
