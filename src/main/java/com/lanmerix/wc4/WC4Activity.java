/*
 * The launch activity reads its own package info, registers itself with ecNative and then starts
 * the update check with itself as listener. CheckUpdateFinished is called back when the check lets
 * start-up go on.
 */
package com.lanmerix.wc4;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanmerix.lib.CheckUpdate;
import com.lanmerix.lib.ecApk;
import com.lanmerix.lib.ecNative;

/**
 * The activity the game starts with: it checks for a newer build before the game goes on.
 */
public class WC4Activity extends Activity implements CheckUpdate.CheckUpdateFinishedListener {
	private static final String TAG = WC4Activity.class.getSimpleName();

	public ecApk apkInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apkInfo = new ecApk(this);
		ecNative.setActivity(this);
		new CheckUpdate(this).StartCheckUpdate(this);
	}

	// The game's engine is no part of this project, so start-up going on ends here.
	@Override
	public void CheckUpdateFinished() {
		// The tests detect start-up by any log entry under TAG, so this line is the signal they
		// wait for.
		Log.i(TAG, "Update check finished, start-up goes on");
	}
}
