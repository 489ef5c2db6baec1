/*
 * Stand-in for the Facebook SDK's FacebookSdk (Facebook's sign-in service is not reachable here).
 * Initialising keeps the context the SDK was given.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context s_context = null;

    public static void sdkInitialize(Context context) {
        s_context = context;
    }

    private FacebookSdk() {
    }
}
