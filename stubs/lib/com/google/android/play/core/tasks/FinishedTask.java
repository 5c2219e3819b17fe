// Part of the Play Core stand-in: a task that has already succeeded with a given value.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class FinishedTask<T> extends Task<T> {

    private final T value;

    public FinishedTask(T value) {
        this.value = value;
    }

    @Override
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        // The real callback is asynchronous, so it never runs inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(FinishedTask.this);
            }
        });
        return this;
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public T getResult() {
        return value;
    }
}
