/*
 * Builds the HybridMessage for a page URL; HybridComponents hands out the factory.
 */
package com.galdenix.android.webview;

/**
 * MessageFactory
 */
public interface MessageFactory {

    HybridMessage createMessage(String url);
}
