/*
 * Reads the running app's own PackageInfo once, at construction; if that lookup fails the info
 * stays null, so callers must see hasPackageInfo return true before calling getVersionCode.
 */
package com.lanmerix.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The apk's info, read from the app's own PackageInfo.
 */
public class ecApk {
	private PackageInfo mPackageInfo;

	public ecApk(Context context) {
		try {
			mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public boolean hasPackageInfo() {
		return mPackageInfo != null;
	}

	public int getVersionCode() {
		return mPackageInfo.versionCode;
	}
}
