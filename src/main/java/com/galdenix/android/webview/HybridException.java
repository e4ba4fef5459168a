/*
 * Wraps a failing URL and a numeric code into an exception whose message is formatted with
 * Locale.ENGLISH, so the digits stay ASCII on any device locale; url "x" with code -2 reads
 * "Hybrid error, url -> [x], code -> [-2]".
 */
package com.galdenix.android.webview;

import java.util.Locale;

/**
 * Hybrid异常
 *
 */
public class HybridException extends Exception {

    private int code;

    /**
     * 构造函数，主要替换掉父类的{@link #getMessage()}
     *
     * @param url  failing url
     * @param code error code
     */
    public HybridException(String url, int code) {
        super(String.format(Locale.ENGLISH,
                "Hybrid error, url -> [%s], code -> [%d]", url, code));
        this.code = code;
    }

}
