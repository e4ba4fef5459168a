/*
 * Data holder for a code, a message and a data map, serialized to JSON for the page; it has only
 * setters.
 */
package com.galdenix.android.hybrid.jsbridge.model;

import java.util.Map;

/**
 * The answer the bridge gives the page, sent as JSON; built by {@link ResponseBodyBuilder}.
 */
public class ResponseBody {
	private int code;
	private String msg;
	private Map data;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(Map data) {
		this.data = data;
	}
}
