/*
 * Holds a user parsed from JSON by parseUser. Unlike the other models it also has setters for the
 * id, name and friend state, so a parsed user can be changed afterwards, while the icon url and
 * last check-in stay as parsed.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

public class User {

	private int mUserId;
	private String mUserName;
	private String mIconUrl;
	private String mLastCheckIn;
	// 0 not friends, 1 friends, 2 request sent, 3 request received
	private int mFriendStat;

	public static User parseUser(JSONObject json) {
		User user = new User();
		// The JSON key is "uid", not the field's name.
		user.mUserId = JsonUtils.getInt(json, "uid");
		user.mUserName = JsonUtils.getString(json, "userName");
		user.mIconUrl = JsonUtils.getString(json, "iconUrl");
		user.mLastCheckIn = JsonUtils.getString(json, "lastCheckIn");
		// The number is stored as sent; it is never checked against the four codes listed above.
		user.mFriendStat = JsonUtils.getInt(json, "friendStat");
		return user;
	}

	public int getmUserId() {
		return mUserId;
	}

	public void setmUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmIconUrl() {
		return mIconUrl;
	}

	public String getmLastCheckIn() {
		return mLastCheckIn;
	}

	public int getmFriendStat() {
		return mFriendStat;
	}

	public void setmFriendStat(int mFriendStat) {
		this.mFriendStat = mFriendStat;
	}
}
