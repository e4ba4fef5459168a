/*
 * Callback interface for page messages; implementations answer through the given function.
 */
package com.galdenix.android.hybrid.jsbridge.core;

/**
 * Handles a message the page sends through the bridge; the answer goes to function.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
