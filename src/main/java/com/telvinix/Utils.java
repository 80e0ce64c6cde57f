package com.telvinix;

import android.app.Activity;

/**
 * Small helpers the services share.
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
}
