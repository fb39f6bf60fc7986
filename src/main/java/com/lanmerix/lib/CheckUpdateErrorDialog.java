/*
 * Runs on the UI thread when StartCheckUpdate finds no package info, and builds a non-cancelable
 * dialog whose title, message and button labels are Base64-decoded at run time. Both buttons end
 * the process with System.exit(0), the positive one after opening the download page through
 * CheckUpdate.OpenBrowserLink, so the update listener is never called on this path.
 */
package com.lanmerix.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

class CheckUpdateErrorDialog implements Runnable{
	final CheckUpdate checkUpdate;

	CheckUpdateErrorDialog(CheckUpdate checkUpdate) {
		this.checkUpdate = checkUpdate;
		
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this.checkUpdate.wc4Activity);
		// new String(bytes) decodes with the platform default charset, so the labels depend on it
		// being UTF-8, which is Android's default.
		String message = new String(Base64.decode("5oKo55qE5a6J6KOd5YyF5LiN5a6M5pW077yM6KuL6YeN5paw5LiL6LyJ77yB".getBytes(),Base64.DEFAULT));
		String title = new String(Base64.decode("5o+Q56S6".getBytes(),Base64.DEFAULT));
		String negativeText = new String(Base64.decode("6YCA5Ye6".getBytes(),Base64.DEFAULT));
		String positiveText = new String(Base64.decode("6YeN5paw5LiL6LyJ".getBytes(),Base64.DEFAULT));
		alert_dialog.setMessage(message);
		alert_dialog.setTitle(title);
		alert_dialog.setCancelable(false);
		alert_dialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				checkUpdate.OpenBrowserLink("https://dl.vendor.example/WC4/?type=global");
				System.exit(0);
			}
		});
		alert_dialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		AlertDialog dialog = alert_dialog.create();
		dialog.show();
	}
}
