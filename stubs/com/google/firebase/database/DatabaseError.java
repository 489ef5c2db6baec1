/*
 * Stand-in for Firebase Realtime Database's DatabaseError (the game's server is not served here):
 * why an operation failed.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
