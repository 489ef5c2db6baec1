/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook's sign-in service is not reachable
 * here): hands an activity result to the callback registered for its request code. An error extra
 * or an unknown result code fails, RESULT_CANCELED cancels, and RESULT_OK succeeds with what the
 * screen's own reader makes of the answer.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /** What a login or a game request makes of its screen's RESULT_OK answer (data may be null). */
    public interface SuccessReader<R> {
        R read(Intent data);
    }

    private interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

    /** A later registration for the same request code replaces the earlier one. */
    public <R> void registerCallback(final int requestCode, final FacebookCallback<R> callback, final SuccessReader<R> success) {
        mHandlers.put(requestCode, new ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(FacebookScreens.EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(success.read(data));
                } else {
                    callback.onError(new FacebookException("screen " + requestCode + " answered " + resultCode));
                }
            }
        });
    }

    /** Returns whether a callback was registered for the request code (and took the result). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = mHandlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
