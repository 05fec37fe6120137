// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no reachable
// registry serves: a task that is complete when it is made, with a result or an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Throws the task's exception, wrapped, when the task failed. */
    public T getResult() {
        if (exception != null) {
            // The real Task throws RuntimeExecutionException here instead.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** Throws the task's exception itself when it is of the given class. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // Calls the listener at once and ignores the activity, while the real Task calls it on the
        // main thread and drops it when the activity stops.
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(exception);
        }
        return this;
    }
}
