/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (the game's server is not served
 * here): a location in the database; writes, transactions and onDisconnect writes at it.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, Node.join(mPath, path));
    }

    public String getKey() {
        return Node.lastKey(mPath);
    }

    /** Replaces the value here; null deletes it. */
    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        mDatabase.update(this, Collections.singletonMap("", value), listener);
    }

    /** Writes each value at its key's path below here, all at once; null deletes. */
    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        mDatabase.update(this, update, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        mDatabase.transact(mPath, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(mDatabase, mPath);
    }
}
