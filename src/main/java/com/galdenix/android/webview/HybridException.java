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
     * @param message failing url
     * @param type    error code
     */
    public HybridException(String message, int type) {
        super(String.format(Locale.ENGLISH,
                "Hybrid error, url -> [%s], code -> [%d]", message, type));
        this.code = type;
    }

}
