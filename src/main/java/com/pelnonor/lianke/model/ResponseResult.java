/*
 * Holds a parsed server response: resultCode, a separate success flag and the data object, all
 * filled in through setters. Callers test isSuccess before reading getJsonData.
 */
package com.pelnonor.lianke.model;

import org.json.JSONObject;

/**
 * A server response as CommonUtils.parseResponse reads it: resultCode and the data object.
 */
public class ResponseResult {

	private int resultCode;
	private boolean success;
	private JSONObject jsonData;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}
}
