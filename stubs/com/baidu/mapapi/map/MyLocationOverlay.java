// Stand-in for the Baidu Map SDK's MyLocationOverlay: stores the user's position.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {

	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
