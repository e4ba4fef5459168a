/*
 * Immutable event for one SDK outcome, passed to ErrorReporter.report. The code and message are
 * stored as given, so a null message stays null.
 */
package com.galdenix.android.statistic.model;

/**
 * A business result of the SDK, e.g. a config fetch: a code ("0" on success) and a message.
 */
public class EVBusinessData {
    private final String code;
    private final String msg;

    public EVBusinessData(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
