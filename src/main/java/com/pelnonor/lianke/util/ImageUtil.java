/*
 * Decodes an image from a uri or file path at a reduced size to save memory. It reads the image
 * twice through the application's ContentResolver: once for its dimensions only, then again with a
 * power-of-two sample size picked from them.
 */
package com.pelnonor.lianke.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelnonor.lianke.QKApplication;

import java.io.File;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * path is a content:// or file:// uri or a plain file path. The bitmap is halved while both
	 * sides stay at least sizePx. Returns null on any failure.
	 */
	public static Bitmap loadScaledBitmap(String path, int sizePx) {
		InputStream in = null;
		try {
			Uri uri = Uri.parse(path);
			if (uri.getScheme() == null) {
				uri = Uri.fromFile(new File(path));
			}
			ContentResolver resolver = QKApplication.getInstance().getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The first decode has used up the stream, so it is closed here and the uri opened
			// again below.
			in.close();
			int sample = 1;
			// Doubles the sample while the next halving still leaves both sides at least sizePx:
			// for 1000x800 and sizePx 200, sample 2 gives 500x400 and 4 gives 250x200, but 8 would
			// give 125, so 4 is used.
			while (options.outWidth / (sample * 2) >= sizePx && options.outHeight / (sample * 2) >= sizePx) {
				sample *= 2;
			}
			// Fresh options, so inJustDecodeBounds is false again and this decode returns real
			// pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = resolver.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		} finally {
			// Closes the second stream, or the first one if an exception came before its close.
			StreamUtils.closeQuietly(in);
		}
	}
}
