/*
 * Holds one venue read from a server JSON object. The fields have an m prefix, and the getters
 * keep it, as in getmPoiID. After parsing, a POI can only be read.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import org.json.JSONObject;

/**
 * A venue found by SearchPoi.
 */
public class POI {

	private String mPoiID;
	private String mPoiName;
	private String mPoiImageUrl;
	private String mAddress;
	private double mLat;
	private double mLng;
	// metres from the user
	private float mDistance;
	private int mCheckInCount;
	private int mSpecialCount;

	public static POI parsePoi(JSONObject json) {
		POI poi = new POI();
		// The venue keys venueId, venueName and venueIcon are the same keys Feed uses, but here
		// they go into the m-prefixed fields.
		poi.mPoiID = JsonUtils.getString(json, "venueId");
		poi.mPoiName = JsonUtils.getString(json, "venueName");
		poi.mPoiImageUrl = JsonUtils.getString(json, "venueIcon");
		poi.mAddress = JsonUtils.getString(json, "address");
		// Position is read through getFloat, so it carries float precision, about seven
		// significant digits, widened to double.
		poi.mLat = JsonUtils.getFloat(json, "lat");
		poi.mLng = JsonUtils.getFloat(json, "lng");
		// Distance is a float from the server; it is not computed on the device.
		poi.mDistance = JsonUtils.getFloat(json, "distance");
		poi.mCheckInCount = JsonUtils.getInt(json, "checkInCount");
		poi.mSpecialCount = JsonUtils.getInt(json, "specialCount");
		return poi;
	}

	public String getmPoiID() {
		return mPoiID;
	}

	public String getmPoiName() {
		return mPoiName;
	}

	public String getmPoiImageUrl() {
		return mPoiImageUrl;
	}

	public String getmAddress() {
		return mAddress;
	}

	public double getmLat() {
		return mLat;
	}

	public double getmLng() {
		return mLng;
	}

	public float getmDistance() {
		return mDistance;
	}

	public int getmCheckInCount() {
		return mCheckInCount;
	}

	public int getmSpecialCount() {
		return mSpecialCount;
	}
}
