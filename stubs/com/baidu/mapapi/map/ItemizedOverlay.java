// Stand-in for the Baidu Map SDK's ItemizedOverlay: stores its marker items.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		items.add(item);
	}
}
