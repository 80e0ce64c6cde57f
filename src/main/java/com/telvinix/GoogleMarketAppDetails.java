package com.telvinix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the store app, or in the browser when no store app takes it.
 */
public class GoogleMarketAppDetails {
	private final Activity mActivity;
	private final String mPackageName;

	public GoogleMarketAppDetails(Activity activity, String packageName) {
		mActivity = activity;
		mPackageName = packageName;
	}

	/**
	 * Opens the page on the activity's UI thread.
	 */
	public void execute() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + mPackageName)));
				} catch (ActivityNotFoundException e) {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageName)));
				}
			}
		});
	}
}
