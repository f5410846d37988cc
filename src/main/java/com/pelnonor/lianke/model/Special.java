/*
 * Holds one venue special read from a JSON object. parsePoiSpecial copies each key through
 * JsonUtils into a fresh instance, and since the class has no setters that is the only place the
 * fields are filled; the getters just read them back. It is Serializable so a parsed special can
 * travel in an Intent extra.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A venue special (prize). Passed between pages as a Serializable extra.
 */
public class Special implements Serializable {

	/**
	 * Fixed so that a special written into an extra reads back as the same class version.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String icon;
	private String pic;
	private String title;
	private String description;
	private String provider;
	// 1 available, 2 obtained, 3 not started, 4 expired
	private int state;
	private Date startTime;
	private Date endTime;
	private String venueId;
	private String venueName;
	private String venueIcon;
	private String address;
	private double lat;
	private double lng;

	public static Special parsePoiSpecial(JSONObject json) {
		Special special = new Special();
		special.id = JsonUtils.getInt(json, "id");
		special.icon = JsonUtils.getString(json, "icon");
		special.pic = JsonUtils.getString(json, "pic");
		special.title = JsonUtils.getString(json, "title");
		special.description = JsonUtils.getString(json, "description");
		special.provider = JsonUtils.getString(json, "provider");
		special.state = JsonUtils.getInt(json, "state");
		// Both times are built from the long as milliseconds since the epoch, so a Date object is
		// always present even when the key gives no real time.
		special.startTime = new Date(JsonUtils.getLong(json, "startTime"));
		special.endTime = new Date(JsonUtils.getLong(json, "endTime"));
		special.venueId = JsonUtils.getString(json, "venueId");
		special.venueName = JsonUtils.getString(json, "venueName");
		special.venueIcon = JsonUtils.getString(json, "venueIcon");
		special.address = JsonUtils.getString(json, "address");
		// Read as float and widened to double, so lat and lng keep only float precision.
		special.lat = JsonUtils.getFloat(json, "lat");
		special.lng = JsonUtils.getFloat(json, "lng");
		return special;
	}

	public int getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getPic() {
		return pic;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getProvider() {
		return provider;
	}

	public int getState() {
		return state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getVenueId() {
		return venueId;
	}

	public String getVenueName() {
		return venueName;
	}

	public String getVenueIcon() {
		return venueIcon;
	}

	public String getAddress() {
		return address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
