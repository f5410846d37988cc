/*
 * Keeps version settings in one lazily made instance that getInstance returns to every caller.
 * Values live only in memory for the life of the process.
 */
package com.pelnonor.lianke.prefs;

/**
 * Process-wide app settings, held in memory and set at start-up.
 */
public class AppConfig {

	private static AppConfig instance;

	/**
	 * Starts as the empty string, and the setter keeps it non-null, so getVersionName never
	 * returns null.
	 */
	private String versionName = "";
	private int versionCode;

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public void setVersionName(String versionName) {
		// never null: callers compare against it
		this.versionName = versionName != null ? versionName : "";
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
