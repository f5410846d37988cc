/*
 * Wraps universal-image-loader in an app-wide singleton. The first getInstance call configures the
 * library once with the application's memory cache and in-memory caching by default. The display
 * methods pass views straight through. loadImage adapts the library's callback to
 * ImageLoadListener and reports the url the caller gave.
 */
package com.pelnonor.lianke.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelnonor.lianke.QKApplication;

/**
 * Hands the work to universal-image-loader: it downloads and decodes off the main thread, delivers
 * on the main thread, and a recycled view never gets the image of an url it no longer shows. Null
 * or empty urls leave the view empty.
 */
public class ImageLoader {

	/**
	 * Created lazily under getInstance's lock, so the library is initialized only once.
	 */
	private static ImageLoader instance;
	private com.nostra13.universalimageloader.core.ImageLoader loader;

	private ImageLoader() {
		QKApplication app = QKApplication.getInstance();
		// Memory cache keys include the decoded size.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// The memory cache is the one the application object holds, so images cached here share it
		// with other users of getImageCache.
		loader.init(new ImageLoaderConfiguration.Builder(app).memoryCache(app.getImageCache())
				.defaultDisplayImageOptions(options).build());
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void displayImage(String url, ImageView v) {
		loader.displayImage(url, v);
	}

	/**
	 * Decodes down to about sizePx on each side.
	 */
	public void displayImage(String url, ImageView v, int sizePx) {
		// Width and height are both sizePx, so the target is square.
		loader.displayImage(url, v, new ImageSize(sizePx, sizePx));
	}

	public void displayScaledImage(String url, ImageView v, int sizePx) {
		// Identical to displayImage with a size.
		displayImage(url, v, sizePx);
	}

	public void loadImage(final String url, final ImageLoadListener l, int widthPx) {
		// The listener is called with the caller's url rather than the library's imageUri, so
		// callers can match results against the strings they passed.
		loader.loadImage(url, new ImageSize(widthPx, widthPx), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				l.onLoadStart(url);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// An empty url completes with null; that counts as a failure.
				if (loadedImage != null) {
					l.onLoadComplete(url, loadedImage);
				}
			}
		});
	}
}
