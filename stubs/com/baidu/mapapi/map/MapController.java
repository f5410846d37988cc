// Stand-in for the Baidu Map SDK's MapController: stores what it is given.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private float zoom;
	private boolean clickable;
	private GeoPoint center;

	MapController() {
	}

	public float setZoom(float zoom) {
		this.zoom = zoom;
		return zoom;
	}

	public void enableClick(boolean enable) {
		this.clickable = enable;
	}

	public void setCenter(GeoPoint point) {
		this.center = point;
	}
}
