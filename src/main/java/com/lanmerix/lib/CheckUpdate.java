/*
 * Queries the update endpoint on a worker thread with the installed version code, turns the reply
 * into one of four outcomes and shows the matching UI on the activity's thread. StartCheckUpdate
 * stores the listener and starts FoundServer, which runs CheckForUpdate: show a loading dialog, do
 * a GET, hide the dialog after a delay, then dispatch through GetUpdateType. All dialog and
 * Handler work goes through runOnUiThread, and LoadingDialog and HideLoadingDialog share the
 * static mProgressDialog. mListener must be set before the thread starts, because the delayed
 * callbacks read it.
 */
package com.lanmerix.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.lanmerix.wc4.WC4Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks the server for a newer build and shows the matching dialog; every path other than a
 * forced update, accepting an update or an apk whose info can't be read (CheckUpdateErrorDialog)
 * ends in mListener.CheckUpdateFinished().
 */
public class CheckUpdate {
	private static final String TAG = CheckUpdate.class.getSimpleName();

	/**
	 * Outcome codes; only a recognised reply yields Normal, Force or NoNew, and anything else,
	 * including an empty body, ends as NetError.
	 */
	private static final int	Update_Type_NetError = -1;
	private static final int	Update_Type_NoNew	 = 0;
	private static final int	Update_Type_Normal	 = 1;
	private static final int	Update_Type_Force	 = 2;

	/**
	 * Download page opened by the update buttons just before the process exits.
	 */
	private static final String OfficialPage = "https://dl.vendor.example/WC4/?type=global";
	private static final String OfficialPageModify = "https://dl.vendor.example/WC4/?type=global";
	/**
	 * The version code is appended as a query string, e.g. code 42 requests this base followed by
	 * "?versionCode=42".
	 */
	private static final String CheckUpdateUrl = "https://dl.vendor.example/upgrade/wc4/";

	WC4Activity wc4Activity;

	/**
	 * Static, so it is shared across instances; the constructor clears it, and HideLoadingDialog
	 * nulls it after dismissing so LoadingDialog builds a fresh one next time.
	 */
	private static ProgressDialog mProgressDialog;

	// 显示结束后停留时间
	private static long mDialogDelay = 2 * 1000;
	// 默认网络超时时间
	private static int mNetworkTime = 5 * 1000;
	// 检测更新完成接口
	private CheckUpdateFinishedListener mListener;

	public CheckUpdate(WC4Activity activity) {
		wc4Activity = activity;
		mProgressDialog = null;
	}

	public void StartCheckUpdate(CheckUpdateFinishedListener listener) {
		mListener = listener;

		// Without package info the version code can't be read, so the error dialog runs instead
		// and no request or listener callback happens.
		ecApk apk = wc4Activity.apkInfo;
		if (!apk.hasPackageInfo()) {
			wc4Activity.runOnUiThread(new CheckUpdateErrorDialog(this));
			return;
		}
		// The request runs off the main thread because Android forbids network I/O on the UI
		// thread.
		new Thread(FoundServer).start();
	}

	private Runnable FoundServer = new Runnable() {
		public void run() {
			CheckForUpdate();
		}
	};

	private void CheckForUpdate() {
		int verCode = wc4Activity.apkInfo.getVersionCode();
		// This only posts to the UI thread, so the request may start before the dialog is actually
		// visible.
		ShowLoadingDialog();
		HttpsURLConnection urlConnection = null;
		InputStream is = null;
		String str;
		try {
			String postParams="?versionCode="+verCode;

			URL url = new URL(CheckUpdateUrl + postParams);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			// Each timeout is 5000 ms, so a stalled connect or read fails after about 5 s and
			// lands in the catch below.
			urlConnection.setConnectTimeout(mNetworkTime);
			urlConnection.setReadTimeout(mNetworkTime);
			
			urlConnection.connect();
			is = urlConnection.getInputStream();
			str = convertStreamToString(is);
		} catch (Exception e) {
			// Any exception, such as a timeout or an HTTP error status raised by getInputStream,
			// hides the dialog after 2000 ms and reports failure, which calls the listener without
			// showing a dialog.
			e.printStackTrace();
			HideLoadingDialog(mDialogDelay);
			NetWorkFailed();
			return;
		} catch (Error e) {
			// Errors get the same cleanup and listener callback but are rethrown, so the thread
			// still dies with them.
			HideLoadingDialog(mDialogDelay);
			NetWorkFailed();
			throw e;
		} finally {
			// Runs on every path, including the early return; closing a stream that
			// convertStreamToString already closed has no effect.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 完成检测更新
		HideLoadingDialog(mDialogDelay);
		String msg ="发现更新";
		int type = Update_Type_NetError;
		if (str != null) {
			// The response is expected as "status:message"; only the text between the first and
			// any second colon becomes the message, and a bare status keeps the default one.
			String[] sArray = str.split(":");
			// An empty body splits to [""], which matches no status and ends as NetError;
			// "foundUpdate:Fixes" gives type Normal with msg "Fixes".
			type = GetUpdateType(sArray[0]);
			msg = sArray.length > 1 ? sArray[1] : msg;
		}
		switch (type) {
		case Update_Type_Normal:
			ShowFoundDialog(msg);
			break;
		case Update_Type_Force:
			ShowForceDialog(msg);
			break;
		case Update_Type_NoNew:
			ShowNoNewUpdateDialog();
			break;
		case Update_Type_NetError:
			NetWorkFailed();
			break;
		}
	}

	/**
	 * Maps the status word in two steps, first to a local index and then to an Update_Type_
	 * constant. "networkFailed" (3) and unknown words both reach the default and yield NetError,
	 * while "forceUpdate" sets 0 and then hits default's break, so it still maps to Force.
	 * Matching is exact and case-sensitive, so surrounding whitespace makes a reply unrecognised.
	 */
	private int GetUpdateType(String s) {
		int intVal = -1;
		switch (s) {
		case "networkFailed":
			intVal = 3;
			break;
		case "noNewUpdate":
			intVal = 2;
			break;
		case "foundUpdate":
			intVal = 1;
			break;
		case "forceUpdate":
			intVal = 0;
		default:
			break;// 如果源字符串未找到匹配，则执行该语句
		}

		int type = Update_Type_NetError;
		switch (intVal) {
		case 0:
			type = Update_Type_Force;
			break;
		case 1:
			type = Update_Type_Normal;
			break;
		case 2:
			type = Update_Type_NoNew;
			break;
		default:
			type = Update_Type_NetError;
			break;
		}
		return type;
	}

	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab", and the reader uses the platform
	 * default charset. A read error is swallowed and the text read so far is returned, so the
	 * result is never null.
	 */
	private static String convertStreamToString(InputStream is) {
		// 将输入流转化为 String 型
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	// 强制更新，无视OK/NO都因该强制退出
	private void ShowForceDialog(final String msg) {
		// The caller is the worker thread, and AlertDialog must be built on the UI thread.
		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				ForceUpdateDialog(msg);
			}
		});
	}

	private void ShowFoundDialog(final String msg) {
		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				FoundUpdateDialog(msg);
			}
		});
	}

	private void ShowNoNewUpdateDialog() {
		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				NoNewUpdateDialog();
			}
		});
	}

	private void NetWorkFailed() {
		// No dialog is shown here; the listener is called after a 2000 ms pause so startup
		// continues.
		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				// The Handler is created inside the UI-thread block so it binds to the main
				// looper; a worker thread has no looper.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mListener.CheckUpdateFinished();
					}
				}, mDialogDelay);
			}
		});
	}

	private void ShowLoadingDialog() {
		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				LoadingDialog();
			}
		});
	}

	private void ForceUpdateDialog(String msg) {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(wc4Activity);
		alert_dialog.setMessage(msg);
		alert_dialog.setTitle("发现新版本");
		// Not cancelable, and both buttons call System.exit(0), so the app can't continue past a
		// forced update.
		alert_dialog.setCancelable(false);
		alert_dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				OpenBrowserLink(OfficialPage);
				System.exit(0);
			}
		});
		alert_dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		AlertDialog dialog = alert_dialog.create();
		dialog.show();
	}

	private void FoundUpdateDialog(String msg) {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(wc4Activity);

		alert_dialog.setMessage(msg);
		alert_dialog.setTitle("发现新版本");
		alert_dialog.setCancelable(false);
		alert_dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				OpenBrowserLink(OfficialPage);
				System.exit(0);
			}
		});
		alert_dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling is the only update choice that keeps the app running, and it hands
				// control back through the listener.
				mListener.CheckUpdateFinished();
			}
		});
		AlertDialog dialog = alert_dialog.create();
		dialog.show();
	}

	private void LoadingDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(wc4Activity);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("正在检查更新......");
		}
		// The dialog is shown only once; the self-scheduled hide after 5000 + 2000 + 1000 = 8000
		// ms clears it if the request path never does.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
			HideLoadingDialog(mNetworkTime + mDialogDelay + 1000);
		}
	}

	private void HideLoadingDialog(final long delay) {

		wc4Activity.runOnUiThread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// The check makes repeated hides harmless, e.g. the 8000 ms safety timer
						// firing after the normal 2000 ms hide has already run.
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				}, delay);
			}
		});
	}

	private void NoNewUpdateDialog() {
		// ShowNoNewUpdateDialog posts this to the UI thread, so the Handler binds to the main
		// looper; only the 2000 ms pause runs before the listener.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListener.CheckUpdateFinished();
			}
		}, mDialogDelay);
	}

	/**
	 * Package-visible rather than private because CheckUpdateErrorDialog calls it too.
	 */
	final void OpenBrowserLink(String address) {
		ecNative.showWebsite(address);
	}

	/**
	 * Implemented by the caller and invoked on the UI thread once per check, unless the process
	 * exits first.
	 */
	public interface CheckUpdateFinishedListener {
		public void CheckUpdateFinished();
	}
}
