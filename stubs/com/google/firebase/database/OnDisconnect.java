/*
 * Stand-in for Firebase Realtime Database's OnDisconnect (the game's server is not served here):
 * writes the server keeps for this connection and makes when it drops (FirebaseDatabase.goOffline).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OnDisconnect {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    OnDisconnect(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public void setValue(Object value) {
        mDatabase.onDisconnect(mPath, Collections.singletonMap("", value));
    }

    public void updateChildren(Map<String, Object> update) {
        mDatabase.onDisconnect(mPath, new HashMap<String, Object>(update));
    }

    /** Drops the writes kept for here and below. */
    public void cancel() {
        mDatabase.cancelOnDisconnect(mPath);
    }
}
