package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers the services share.
 */
public final class Utils {
	private Utils() {}

	/**
	 * The app's string resource of that name, or null if there is none.
	 */
	public static String getStringResource(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
		return id == 0 ? null : activity.getString(id);
	}

	/**
	 * The picture in the file at path, or null when there is none.
	 */
	public static Bitmap getImageBitmap(String path, Context context) {
		return BitmapFactory.decodeFile(path);
	}
}
