/*
 * Stand-in for Google Play services Tasks (not served by any registry): a task that is already
 * complete, calling its success or failure listeners as they are added.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
