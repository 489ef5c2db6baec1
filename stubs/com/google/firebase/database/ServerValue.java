/*
 * Stand-in for Firebase Realtime Database's ServerValue (the game's server is not served here): a
 * placeholder the database replaces with the time of the write.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
