/*
 * Fluent builder that collects a data map and a Code, then copies them into a new ResponseBody;
 * build() splits the Code into its code and msg values, so withCode must be called before build.
 */
package com.galdenix.android.hybrid.jsbridge.model;

import java.util.Map;

public final class ResponseBodyBuilder {
	private Map data;
	private Code code;

	private ResponseBodyBuilder() {
	}

	public static ResponseBodyBuilder aResponseBody(){
		return new ResponseBodyBuilder();
	}

	public ResponseBodyBuilder withData(Map data) {
		this.data = data;
		return this;
	}

	public ResponseBodyBuilder withCode(Code code){
		this.code = code;
		return this;
	}

	public ResponseBody build() {
		ResponseBody responseBody = new ResponseBody();
		responseBody.setData(data);
		responseBody.setCode(code.getCode());
		responseBody.setMsg(code.getMsg());
		return responseBody;
	}
}
