package com.telvinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers the services share.
 */
public final class Utils {
	private Utils() {}

	/**
	 * The picture in the file at path, or null when there is none.
	 */
	public static Bitmap getImageBitmap(String path, Context context) {
		return BitmapFactory.decodeFile(path);
	}
}
