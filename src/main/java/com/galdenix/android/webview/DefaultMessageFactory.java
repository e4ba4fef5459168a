/*
 * Builds HybridMessage instances bound to the "galdenix" scheme, so a URL parses as a valid
 * message only when its scheme matches that literal.
 */
package com.galdenix.android.webview;

/**
 * 用于构造{@link HybridMessage}
 *
 */
class DefaultMessageFactory implements MessageFactory {

    final HybridViewPool pool;

    DefaultMessageFactory(HybridViewPool pool) {
        this.pool = pool;
    }

    @Override
    public HybridMessage createMessage(String url) {
        return new HybridMessage(url) {
            @Override
            protected String getScheme() {
                return "galdenix";
            }
        };
    }

}
