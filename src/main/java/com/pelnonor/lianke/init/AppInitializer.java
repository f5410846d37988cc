/*
 * Runs start-up work that needs the application object. The Context passed must be a
 * QKApplication, or the cast throws ClassCastException.
 */
package com.pelnonor.lianke.init;

import android.content.Context;

import com.pelnonor.lianke.QKApplication;

/**
 * Start-up work run from QKApplication.onCreate.
 */
public class AppInitializer {

	public static void init(Context c) {
		// the map manager is shared through the application (see PagePOIMap)
		((QKApplication) c).initBaiduMap();
	}
}
