// Stand-in for the outside toolbox library's ImageUtils, which is not published: only the members
// this project calls.
package com.android.sohu.sdk.common.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

	public static Bitmap getBitmapFromFile(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static Bitmap getBitmapFromByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Scales the bitmap until it covers width x height, then crops the middle to that size.
	 */
	public static Bitmap getCenterInBitmap(Bitmap src, int width, int height) {
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int scaledWidth = Math.max(width, Math.round(src.getWidth() * scale));
		int scaledHeight = Math.max(height, Math.round(src.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
		return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
	}
}
