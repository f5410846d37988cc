/*
 * Receives the start and the successful result of ImageLoader.loadImage, each tagged with the
 * requested url.
 */
package com.pelnonor.lianke.image;

import android.graphics.Bitmap;

/**
 * Both calls come on the main thread. onLoadComplete gets a non-null bitmap; a failed load calls
 * nothing more.
 */
public interface ImageLoadListener {

	void onLoadStart(String url);

	void onLoadComplete(String url, Bitmap bitmap);
}
