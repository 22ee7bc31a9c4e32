// Stand-in for Play services' Task: here every task is already complete, unsuccessful with "API unavailable".
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class Task<TResult> {
    private final Exception exception;

    private Task(Exception exception) { this.exception = exception; }

    /** A task that failed because Play services are not on this device. */
    public static <T> Task<T> unavailable() {
        return new Task<T>(new ApiException(new Status(Status.API_UNAVAILABLE, "Play services are not available")));
    }

    /** Calls the listener on the main thread, as Play services do for a finished task. */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        final Task<TResult> task = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { listener.onComplete(task); }
        });
        return this;
    }

    /** A failed task never calls its success listeners. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) { return this; }

    public boolean isSuccessful() { return exception == null; }

    /** A failed task throws its error. */
    public TResult getResult() { throw new IllegalStateException(exception); }

    public Exception getException() { return exception; }
}
