/*
 * Holds one user in the mayorship ranking, read from a JSON object and only readable afterwards.
 * Each entry holds the user's id, name and icon, the last check-in as text and the mayorship
 * count.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

/**
 * A user in the mayorship ranking.
 */
public class MayorshipRank {

	private int userId;
	private String userName;
	private String iconUrl;
	private String lastCheckIn;
	private int mayorshipCount;

	public static MayorshipRank parseRank(JSONObject json) {
		MayorshipRank rank = new MayorshipRank();
		// The JSON key is "uid", but it is stored as userId.
		rank.userId = JsonUtils.getInt(json, "uid");
		rank.userName = JsonUtils.getString(json, "userName");
		rank.iconUrl = JsonUtils.getString(json, "iconUrl");
		// Kept as the server's string; it is not parsed into a time.
		rank.lastCheckIn = JsonUtils.getString(json, "lastCheckIn");
		rank.mayorshipCount = JsonUtils.getInt(json, "mayorshipCount");
		return rank;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getLastCheckIn() {
		return lastCheckIn;
	}

	public int getMayorshipCount() {
		return mayorshipCount;
	}
}
