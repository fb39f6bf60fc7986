/*
 * Keeps one static Activity shared by every caller and opens web addresses through it as
 * ACTION_VIEW intents, so setActivity must run before any showWebsite call.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls into Android that the game makes through the activity handed to it.
 */
public class ecNative {
	private static Activity mActivity;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	public static void showWebsite(String address) {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}
}
