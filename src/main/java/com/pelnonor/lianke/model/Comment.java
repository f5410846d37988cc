/*
 * Holds one comment read from a server JSON object. parseComment fills every field from a
 * same-named key, except that the nested feed is parsed with Feed.parseFeed. After parsing, most
 * fields can be changed through setters. cmtId can only be set, and isNew and feed can only be
 * read.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

public class Comment {

	private int cmtId;
	private int uid;
	private String userName;
	private String iconUrl;
	private String content;
	private long createTime;
	private boolean isNew;
	// the feed commented on (GetUserComment)
	private Feed feed;

	/**
	 * Builds a fresh Comment on each call; the keys read here must match the server's names
	 * exactly.
	 */
	public static Comment parseComment(JSONObject json) {
		Comment cmt = new Comment();
		cmt.cmtId = JsonUtils.getInt(json, "cmtId");
		cmt.uid = JsonUtils.getInt(json, "uid");
		cmt.userName = JsonUtils.getString(json, "userName");
		cmt.iconUrl = JsonUtils.getString(json, "iconUrl");
		cmt.content = JsonUtils.getString(json, "content");
		// createTime is read as a long, unlike the int ids.
		cmt.createTime = JsonUtils.getLong(json, "createTime");
		cmt.isNew = JsonUtils.getBoolean(json, "isNew");
		// The nested object under "feed" becomes a full Feed, so a comment carries the check-in it
		// belongs to.
		cmt.feed = Feed.parseFeed(JsonUtils.getObject(json, "feed"));
		return cmt;
	}

	public void setCmtId(int cmtId) {
		this.cmtId = cmtId;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean isNew() {
		return isNew;
	}

	public Feed getFeed() {
		return feed;
	}
}
