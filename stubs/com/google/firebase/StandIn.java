/*
 * Not a Firebase class: what the Firebase stand-ins below this package share. Firebase (the game's
 * server and sign-in service) is not served here; its stand-ins answer on the main thread after
 * the call returns, as Firebase calls its listeners.
 */
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class StandIn {
    private StandIn() {
    }

    public static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /** A task that does the work on the main thread after the call returns: its result, or what it threw. */
    public static <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
