/*
 * Holds one venue in a mayorship list: its icon, name and address, read from a JSON object and
 * only readable afterwards.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

/**
 * A venue where the user is mayor.
 */
public class Mayorship {

	private String poiIcon;
	private String poiName;
	private String address;

	/**
	 * Reads the three keys poiIcon, poiName and address into fields of the same names.
	 */
	public static Mayorship parseMayorship(JSONObject json) {
		Mayorship mayorship = new Mayorship();
		mayorship.poiIcon = JsonUtils.getString(json, "poiIcon");
		mayorship.poiName = JsonUtils.getString(json, "poiName");
		mayorship.address = JsonUtils.getString(json, "address");
		return mayorship;
	}

	public String getPoiIcon() {
		return poiIcon;
	}

	public String getPoiName() {
		return poiName;
	}

	public String getAddress() {
		return address;
	}
}
