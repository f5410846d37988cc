/*
 * Holds one collectable stamp parsed from JSON by parseStamp, which fills a fresh instance key by
 * key through JsonUtils. Only getters follow, so the object is read-only once parsed and can be
 * passed as a Serializable extra.
 */
package com.pelnonor.lianke.model;

import com.pelnonor.lianke.server.JsonUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A collectable stamp. Passed to PageStampDetail as a Serializable extra.
 */
public class Stamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String desc;
	private String picUrl;
	private boolean hasObtain;
	private Date obtainTime;

	public static Stamp parseStamp(JSONObject json) {
		Stamp stamp = new Stamp();
		stamp.title = JsonUtils.getString(json, "title");
		stamp.desc = JsonUtils.getString(json, "desc");
		stamp.picUrl = JsonUtils.getString(json, "picUrl");
		stamp.hasObtain = JsonUtils.getBoolean(json, "hasObtain");
		// A Date is always made here, even when hasObtain is false, so callers should check
		// hasObtain rather than test obtainTime for null.
		stamp.obtainTime = new Date(JsonUtils.getLong(json, "obtainTime"));
		return stamp;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public boolean isHasObtain() {
		return hasObtain;
	}

	public Date getObtainTime() {
		return obtainTime;
	}
}
