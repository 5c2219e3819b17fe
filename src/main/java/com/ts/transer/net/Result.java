package com.ts.transer.net;

/**
 * The server's envelope: {"data": T, "error": "..."}; an empty error is a success.
 */
public class Result<T> {
    public T data;
    public String error;

    public boolean isSuccessful() {
        return error == null || error.isEmpty();
    }
}
