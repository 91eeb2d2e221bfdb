/*
 * Stand-in for Google Play services Tasks (not served by any registry): a task that has already
 * succeeded, calling its success listeners as they are added.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> done(T result) { return new Task<>(result); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    // The in-process data layer does not fail, so failure listeners are never called.
    public Task<T> addOnFailureListener(OnFailureListener listener) { return this; }
}
