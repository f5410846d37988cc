/*
 * Forms the base class for request callbacks, with every hook empty. The string onSuccess parses
 * the body and forwards it to the JSON onSuccess, so subclasses usually override only the JSON
 * form.
 */
package com.pelnonor.lianke.server;

import org.json.JSONObject;

/**
 * Request callback. ApiTask calls onStart, then onFailure or onSuccess, then onFinish; callers
 * override what they need.
 */
public class ResponseCallback {

	public void onStart() {
	}

	public void onFailure(int status) {
	}

	/**
	 * The body is parsed here; a body that is not JSON gives a null content.
	 */
	public void onSuccess(int statusCode, String content, RequestParams params) {
		// The status code is not passed on; a subclass that needs it must override this overload
		// instead.
		onSuccess(JsonUtils.parseJson(content), params);
	}

	public void onSuccess(JSONObject content, RequestParams params) {
	}

	public void onFinish() {
	}
}
