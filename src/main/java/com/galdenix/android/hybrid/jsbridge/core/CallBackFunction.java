/*
 * Single-method callback that receives the other side's answer as a string.
 */
package com.galdenix.android.hybrid.jsbridge.core;

/**
 * Receives the answer of the other side of the bridge.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
