/*
 * Completion callback for an action with no result: either onSucceed or onFailed runs.
 */
package com.galdenix.android;

/**
 * Result of an action that carries no data.
 */
public interface ActionCallback {
    void onSucceed();

    void onFailed(Exception e);
}
