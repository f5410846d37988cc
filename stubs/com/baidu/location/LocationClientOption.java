// Stand-in for the Baidu Location SDK's LocationClientOption; only the scan span is used.
package com.baidu.location;

public class LocationClientOption {

	int scanSpan;

	/**
	 * Empty here, unlike the Baidu SDK, which keeps this setting.
	 */
	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void disableCache(boolean disable) {
	}
}
