/*
 * Stand-in for Google Play services' API client (the connection to Google Play Games, a sign-in and
 * game service not reachable here): a plain handle that is connected or not.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean mConnected = false;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
