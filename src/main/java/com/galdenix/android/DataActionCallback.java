/*
 * Completion callback that carries a typed result on success or an exception on failure.
 */
package com.galdenix.android;

/**
 * Result of an action that delivers data.
 */
public interface DataActionCallback<T> {
    void onSucceed(T data);

    void onFailed(Exception e);
}
