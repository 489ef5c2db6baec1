/*
 * Stand-in for Firebase Realtime Database's Transaction (the game's server is not served here): a
 * handler run on the current data at a location, which commits what it made of it or aborts.
 */
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData mData;

        private Result(MutableData data) {
            mData = data;
        }

        public boolean isSuccess() {
            return mData != null;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }

    public static Result abort() {
        return new Result(null);
    }
}
