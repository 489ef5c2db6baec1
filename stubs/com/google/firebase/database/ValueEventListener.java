/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (the game's server is not served
 * here): called with the whole value at a location or query.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
