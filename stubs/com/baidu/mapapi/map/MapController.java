// Stand-in for the Baidu Map SDK's MapController: takes the map's zoom, click and centre
// settings; the stand-in map draws nothing, so none of them is kept.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	MapController() {
	}

	public float setZoom(float zoom) {
		return zoom;
	}

	public void enableClick(boolean enable) {
	}

	public void setCenter(GeoPoint point) {
	}
}
