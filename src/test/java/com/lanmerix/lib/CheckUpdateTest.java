/*
 * These Robolectric tests start WC4Activity, wait with StartApp.runUntilCheckEnded for the update
 * check to settle, and then inspect the dialog it left or whether start-up went on. setVersionCode
 * changes which server answer a test gets: 1 is below the lowest allowed code and 3 is not below
 * the newest.
 */
package com.lanmerix.lib;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.lanmerix.wc4.StartApp;
import com.lanmerix.wc4.WC4Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the check through WC4Activity against the update server stand-in at its default settings
 * (newest versionCode 3, lowest allowed 2; the manifest's versionCode is 2).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
	/**
	 * JUnit builds a new test instance for each test, so every test gets a fresh controller and a
	 * fresh activity.
	 */
	private final ActivityController<WC4Activity> controller = Robolectric.buildActivity(WC4Activity.class);
	private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

	/**
	 * Must run before controller.setup(), because ecApk reads the PackageInfo in onCreate.
	 */
	private void setVersionCode(int versionCode) throws Exception {
		PackageInfo info = packageManager.getPackageInfo("com.lanmerix.wc4", 0);
		info.versionCode = versionCode;
		// Installing again through the shadow replaces the package entry, so later lookups see the
		// changed versionCode.
		shadowOf(packageManager).installPackage(info);
	}

	@Test
	public void optionalUpdateShowsServerMessageAndCancelGoesOn() throws Exception {
		controller.setup();
		// With the manifest's versionCode 2, 2 is not below 2 but is below 3, which gives the
		// optional-update answer.
		AlertDialog dialog = StartApp.runUntilCheckEnded();
		assertEquals("versionCode 3 is out", shadowOf(dialog).getMessage().toString());
		assertFalse(StartApp.startedUp());

		dialog.getButton(BUTTON_NEGATIVE).performClick();
		// The click's handling is posted to the main looper, so it must be idled before the dialog
		// and start-up are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(StartApp.startedUp());
	}

	@Test
	public void forcedUpdateShowsNonCancelableDialog() throws Exception {
		// 1 is below the lowest allowed 2, so the forced answer is chosen.
		setVersionCode(1);
		controller.setup();
		AlertDialog dialog = StartApp.runUntilCheckEnded();
		assertEquals("versionCode 3 is out, this build can no longer run", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void noNewUpdateGoesOnWithoutDialog() throws Exception {
		// 3 is below neither 2 nor 3, so no dialog appears, and runUntilCheckEnded returns null
		// once start-up has logged.
		setVersionCode(3);
		controller.setup();
		assertNull(StartApp.runUntilCheckEnded());
		assertTrue(StartApp.startedUp());
	}

	@Test
	public void openBrowserLinkStartsViewIntent() throws Exception {
		WC4Activity activity = controller.setup().get();
		StartApp.runUntilCheckEnded();
		// The shadow records the started intent instead of launching anything, which lets its
		// action and data be read back.
		new CheckUpdate(activity).OpenBrowserLink("https://dl.vendor.example/WC4/?type=global");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://dl.vendor.example/WC4/?type=global", intent.getDataString());
	}

	@Test
	public void unreadableApkShowsErrorDialogAndMakesNoRequest() throws Exception {
		// With the package gone, getPackageInfo throws NameNotFoundException, so ecApk keeps null
		// PackageInfo.
		shadowOf(packageManager).removePackage("com.lanmerix.wc4");
		controller.setup();
		AlertDialog dialog = StartApp.runUntilCheckEnded();
		// The real sleep and ten simulated seconds give any background request time to post a
		// progress dialog, so the loop below would catch one.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.VISIBLE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog);
		}
		assertFalse(StartApp.startedUp());
	}
}
