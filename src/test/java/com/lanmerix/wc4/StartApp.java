/*
 * The entry point launches WC4Activity and prints the title, message and buttons of the dialog the
 * update check leaves, or else whether start-up went on. Its two static helpers are shared with
 * CheckUpdateTest.
 */
package com.lanmerix.wc4;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches WC4Activity on Robolectric, this app's host here, and prints what the
 * screen shows once the update check has ended. Surefire's default run leaves it out; run it
 * with `bash stubs/run.sh mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws InterruptedException {
		Robolectric.buildActivity(WC4Activity.class).setup();
		AlertDialog dialog = runUntilCheckEnded();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			System.out.println("Message: " + shadowOf(dialog).getMessage());
			System.out.println("Buttons: " + dialog.getButton(BUTTON_POSITIVE).getText() + " | "
					+ dialog.getButton(BUTTON_NEGATIVE).getText());
		} else {
			// Null here means that no non-progress dialog showed within the wait, so the start-up
			// log decides which line is printed.
			System.out.println(startedUp() ? "Start-up went on." : "The update check did not end.");
		}
	}

	/**
	 * Runs the main looper in real time until a dialog other than the progress one shows, which it
	 * returns, or start-up goes on, or 15 seconds pass.
	 */
	public static AlertDialog runUntilCheckEnded() throws InterruptedException {
		// Each of the 300 rounds advances the main looper by 50 ms and sleeps 50 ms of real time,
		// so work on other threads can finish and post back; this gives the 15 second limit.
		for (int i = 0; i < 300 && !startedUp(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly or
			// the loading dialog would end the wait early.
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
		}
		return null;
	}

	public static boolean startedUp() {
		// Any entry under WC4Activity's TAG counts, because CheckUpdateFinished is the only code
		// shown that logs there.
		return !ShadowLog.getLogsForTag(WC4Activity.class.getSimpleName()).isEmpty();
	}
}
