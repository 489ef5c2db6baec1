/*
 * Stand-in for the Facebook SDK's AppEventsLogger (Facebook's app events server is not reachable
 * here): an activation is kept (the application and app id of the last one) and printed.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private static Application s_application = null;
    private static String s_appId = null;

    public static void activateApp(Application application, String applicationId) {
        s_application = application;
        s_appId = applicationId;
        System.out.println("[facebook] activateApp(" + application + ", " + applicationId + ")");
    }
}
