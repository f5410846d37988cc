/*
 * Holds one system message parsed from JSON by parseSystemMsg into a fresh instance, with getters
 * only.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

/**
 * A system message (GetSystemMsg).
 */
public class SystemMsg {

	private String owner;
	private String content;
	private long createDate;

	public static SystemMsg parseSystemMsg(JSONObject json) {
		SystemMsg msg = new SystemMsg();
		msg.owner = JsonUtils.getString(json, "owner");
		msg.content = JsonUtils.getString(json, "content");
		// Kept as the raw long, not wrapped in a Date as Special and Stamp do.
		msg.createDate = JsonUtils.getLong(json, "createDate");
		return msg;
	}

	public String getOwner() {
		return owner;
	}

	public String getContent() {
		return content;
	}

	public long getCreateDate() {
		return createDate;
	}
}
