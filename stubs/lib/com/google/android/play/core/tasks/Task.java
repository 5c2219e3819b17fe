// Stand-in for Play Core's Task (the Play Core library cannot be had here): the result of an
// asynchronous operation.
package com.google.android.play.core.tasks;

public abstract class Task<T> {

    /** Calls the listener once the task is done, later on the main thread. */
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract boolean isSuccessful();

    public abstract T getResult();
}
