package com.cyvovik.bydautolock.bydapi;

/**
 * Result of one vehicle cloud call. Called on the client's worker thread, never the caller's.
 */
public interface BydApiCallback<T> {
    void onSuccess(T result);

    /** msg carries the cloud's code and text when the cloud answered with an error. */
    void onError(String msg, Exception ex);
}
