/*
 * Pairs each result code the bridge returns with a number and a message: 0 for success and 1001
 * for an unknown command.
 */
package com.galdenix.android.hybrid.jsbridge.model;

/**
 * Result codes of the answers the bridge gives the page.
 */
public enum Code {
	SUCCESS(0, "success"),
	UNKNOWN_COMMAND(1001, "unknown command");

	private final int code;
	private final String msg;

	Code(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
