/*
 * Holds one check-in read from a server JSON object. parseFeed copies each key into the field of
 * the same name. Serializable lets the whole object travel between pages as an extra. Only
 * address, position and the comment and praise counts have setters, so those are the only fields
 * that can change after parsing.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A check-in. Passed between pages as a Serializable extra.
 */
public class Feed implements Serializable {

	/**
	 * Fixed, so a serialized Feed reads back as long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int feedId;
	private int uid;
	private String userName;
	private String iconUrl;
	private String venueId;
	private String venueName;
	private String poiIcon;
	private String address;
	/**
	 * parseFeed reads lat and lng through getFloat, so they carry float precision, about seven
	 * significant digits, widened to double.
	 */
	private double lat;
	private double lng;
	private String content;
	// the picture is picUrl + "middle." or "big." + picExtName; "" when none
	private String picUrl;
	private String picExtName;
	/**
	 * Both counts are plain ints that can be updated locally through their setters after parsing.
	 */
	private int commentCount;
	private int praiseCount;
	private long createTime;
	// 2 = Android
	private int clientType;

	/**
	 * Builds a fresh Feed on each call; every key name must match the server's response exactly.
	 */
	public static Feed parseFeed(JSONObject json) {
		Feed feed = new Feed();
		feed.feedId = JsonUtils.getInt(json, "feedId");
		feed.uid = JsonUtils.getInt(json, "uid");
		feed.userName = JsonUtils.getString(json, "userName");
		feed.iconUrl = JsonUtils.getString(json, "iconUrl");
		feed.venueId = JsonUtils.getString(json, "venueId");
		feed.venueName = JsonUtils.getString(json, "venueName");
		feed.poiIcon = JsonUtils.getString(json, "poiIcon");
		feed.address = JsonUtils.getString(json, "address");
		feed.lat = JsonUtils.getFloat(json, "lat");
		feed.lng = JsonUtils.getFloat(json, "lng");
		feed.content = JsonUtils.getString(json, "content");
		feed.picUrl = JsonUtils.getString(json, "picUrl");
		feed.picExtName = JsonUtils.getString(json, "picExtName");
		feed.commentCount = JsonUtils.getInt(json, "commentCount");
		feed.praiseCount = JsonUtils.getInt(json, "praiseCount");
		// The only field read as a long.
		feed.createTime = JsonUtils.getLong(json, "createTime");
		feed.clientType = JsonUtils.getInt(json, "clientType");
		return feed;
	}

	public int getFeedId() {
		return feedId;
	}

	public int getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getVenueId() {
		return venueId;
	}

	public String getVenueName() {
		return venueName;
	}

	public String getPoiIcon() {
		return poiIcon;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Address and position can be replaced after parsing, while the venue id and name cannot.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getContent() {
		return content;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getPicExtName() {
		return picExtName;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getClientType() {
		return clientType;
	}
}
