/*
 * Checks the server for a newer application package, downloads it, and hands the finished file to
 * the installer. Progress appears in this screen's text and in an ongoing notification. Progress
 * state and text live in the static MyApp.downloadState and MyApp.downloadText, so a reopened
 * activity shows the current text instead of starting again. Worker threads never touch views;
 * they post state codes to messageListener, which updates the UI. The back-key dialog stops a
 * running transfer by setting the canceled state, which processCheckResult and the read loop in
 * downloadFile both check.
 */
package com.sun.ymb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdatePackageActivity extends Activity {
	/**
	 * Dialog id passed to showDialog in onKeyDown and matched in onCreateDialog.
	 */
	private final int CONFIRM_DIALOG = 1;
	private NotificationManager nm;
	private RemoteViews contentView;
	private Notification notification;
	private String packageUrl = "";
	private static String PACKAGENAME = "InstallUpdate.apk";

	/**
	 * These codes serve as MyApp.downloadState values, as Handler message codes and as indexes
	 * into TEXT_ID; codes 7 and 8 are never used as indexes, because the Handler lets them fall
	 * through to default.
	 */
	private final int STATE_CONNECTING = 0;
	private final int STATE_CONNECT_FAILED = 1;
	private final int STATE_NO_NEED_UPDATE = 2;
	private final int STATE_ERROR_SD = 3;
	private final int STATE_DOWNLOADING = 4;
	private final int STATE_DOWNLOADING_SIZE = 5;
	private final int STATE_DOWNLOAD_FAILED = 6;
	private final int STATE_CANCELED = 7;
	private final int STATE_FINISH_DOWNLOAD = 8;
	private final int[] TEXT_ID = {
			R.string.text_connecting,
			R.string.text_connect_failed,
			R.string.text_no_need_update,
			R.string.text_error_sd, 
			R.string.text_downloading, 
			R.string.text_downloading, 
			R.string.text_download_failed, 
	};
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.update_package_activity);
		text = (TextView) findViewById(R.id.text);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Utils.LogInfo("MyApp.downloadText" + MyApp.downloadText);

		// A check thread is started only from the idle state; during a running check or download,
		// the saved text is shown instead.
		if (MyApp.downloadState == STATE_CONNECTING) {						
			MyApp.downloadText = getString( R.string.text_connecting);
			text.setText(R.string.text_connecting);			
			Thread checkVersionThread = new CheckVersionThread(UpdatePackageActivity.this, "CHECK_VERSION_FROM_ACTIVITY");
			checkVersionThread.start();
		} else {
			text.setText(MyApp.downloadText);
		}
	}
		
	/**
	 * Only the first press of back during a check or download is intercepted, to ask for
	 * confirmation; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& (MyApp.downloadState == STATE_CONNECTING || MyApp.downloadState == STATE_DOWNLOADING)) {
			showDialog(CONFIRM_DIALOG);
			consumed = true;
		}

		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CONFIRM_DIALOG:
			dialog = new AlertDialog.Builder(UpdatePackageActivity.this).setTitle(R.string.title_info)
			.setMessage(R.string.text_confirm_stop_download)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Setting the canceled state is the only way to stop the work;
					// processCheckResult and the downloadFile read loop both check it.
					MyApp.downloadState = STATE_CANCELED;
				}
			})
			.setNegativeButton(R.string.btn_hide, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Hiding leaves the download running, and the notification keeps showing its
					// progress.
					moveTaskToBack(true);
				}
			}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Created with the activity on the main thread, so every message the worker threads send here
	 * is handled on the UI thread.
	 */
	private Handler messageListener = new Handler() {
		public void handleMessage(Message msg) {
			int percent;
			String tickerText;
			int currentSize = 0;
			int totalSize = 0;
			int icon;
			Intent notificationIntent;
			PendingIntent contentIntent;

			switch (msg.what) {
			case STATE_CONNECT_FAILED:
			case STATE_NO_NEED_UPDATE:
			case STATE_DOWNLOAD_FAILED:
			case STATE_ERROR_SD:
				// Failure codes remove the notification, show the message for that code and end
				// the activity.
				nm.cancel(R.string.notice_check_update);
				Utils.Message(UpdatePackageActivity.this, TEXT_ID[msg.what]);
				tearDown();
				break;
			case STATE_DOWNLOADING:
				// Messages that arrive after a cancel or a finished download are ignored.
				if(MyApp.downloadState == STATE_DOWNLOADING) {
					tickerText = getString(R.string.text_downloading);
					nm.cancel(R.string.notice_check_update);

					icon = R.drawable.notify;
					notificationIntent = new Intent(UpdatePackageActivity.this, UpdatePackageActivity.class);
					contentIntent = PendingIntent.getActivity(UpdatePackageActivity.this, 0, notificationIntent, 0);
					// processCheckResult posts this code before startDownloading runs, so
					// notification and contentView exist before any size message uses them.
					notification = new Notification(icon, tickerText, System.currentTimeMillis());

					contentView = new RemoteViews(getPackageName(), R.layout.update_notifi_progressbar);
					contentView.setTextViewText(R.id.notificationTitle, tickerText);
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;

					nm.notify(R.string.notice_check_update, notification);
					MyApp.downloadText = getString(TEXT_ID[msg.what]);
					text.setText(TEXT_ID[msg.what]);
				}				
				break;
			case STATE_DOWNLOADING_SIZE:
				if(MyApp.downloadState == STATE_DOWNLOADING) {
					currentSize = msg.arg2;
					totalSize = msg.arg1;
					// arg1 is the total and arg2 the bytes so far; multiplying as long keeps large
					// sizes from overflowing int, e.g. 512000 of 1024000 gives 50% and the text
					// "(500K / 1000K)".
					percent = (int) ((currentSize*100L)/totalSize);

					contentView.setTextViewText(R.id.notificationPercent,percent + "%");
					contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
					nm.notify(R.string.notice_check_update, notification);
					MyApp.downloadText = getString(TEXT_ID[msg.what]) + "(" + (currentSize/1024) + "K " + "/ " + (totalSize/1024) + "K)";
					text.setText(MyApp.downloadText);
				}
				break;

			default:
			}
		}
	};

	/**
	 * A result ending in ".apk" is a file name under the server's data path, and it starts the
	 * download; "no_need_update" ends quietly; any other result counts as a failed connection.
	 */
	public void processCheckResult(String result) {
		Utils.LogInfo("process:" + result);
		if(MyApp.downloadState == STATE_CANCELED) {
			tearDown();
		} else if(result.endsWith(".apk")) {
			MyApp.downloadState = STATE_DOWNLOADING;
			messageListener.sendEmptyMessage(MyApp.downloadState);
			packageUrl = "http://203.0.113.70:8080" + 
				"/ymbserver/data/"
				+ result;
			startDownloading();
		} else if(result.equals("no_need_update")) {
			messageListener.sendEmptyMessage(STATE_NO_NEED_UPDATE);
		} else {
			messageListener.sendEmptyMessage(STATE_CONNECT_FAILED);
		}
	}

	/**
	 * Resetting the shared state to connecting means the next launch starts a new check.
	 */
	private void tearDown() {
		MyApp.downloadText = "";
		MyApp.downloadState = STATE_CONNECTING;
		finish();
	}

	private void startDownloading() {
		Thread mDownloadThread = new Thread() {
			public void run() {
				downloadFile(packageUrl);
				// Only the failure codes have a Handler branch, so the notification is removed
				// here for the canceled and finished codes.
				messageListener.sendEmptyMessage(MyApp.downloadState);
				Utils.LogInfo("download install package state:" + MyApp.downloadState);
				if (MyApp.downloadState == STATE_CANCELED || MyApp.downloadState == STATE_FINISH_DOWNLOAD) {
					nm.cancel(R.string.notice_check_update);
				}
				tearDown();
			}
		};
		mDownloadThread.start();
	}

	private void downloadFile(String strUrl) {		
		int totalSize = 0;
		int sumSize = 0;
		int count = 0;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		Utils.LogInfo("startDownloading from " + strUrl);
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(8 * 1000);

			// Any response code other than 200 counts as a failed download.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				totalSize = conn.getContentLength();
				// Progress divides by this length, so a missing length is thrown and caught as a
				// failed download.
				if (totalSize <= 0) {
					throw new RuntimeException("cannot get file size");
				}
				inStream = conn.getInputStream();
				String PACKAGE_DIR = Utils.getRootDir() + "/package/";
				// Data goes to a ".tmp" file, which gets the final name only after a complete read
				// that was not canceled.
				File file = Utils.openFile(PACKAGE_DIR, PACKAGENAME
						+ ".tmp");

				if (!file.exists()) {
					file.createNewFile();
				}

				outStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int number = 0;
				// The cancel flag is checked after each read, so the chunk read at cancel time is
				// not written.
				while ((number = inStream.read(buffer)) != -1
						&& MyApp.downloadState != STATE_CANCELED) {
					count++;
					sumSize += number;
					// A size update is posted once every 20 reads of up to 1024 bytes each.
					if(count%20 == 0) {
						Message msg = new Message();
						msg.what = STATE_DOWNLOADING_SIZE;
						msg.arg1 = totalSize;
						msg.arg2 = sumSize;
						messageListener.sendMessage(msg);
					}
					outStream.write(buffer, 0, number);
				}

				if (MyApp.downloadState != STATE_CANCELED) {
					MyApp.downloadState = STATE_FINISH_DOWNLOAD;
					File rename = new File(PACKAGE_DIR, PACKAGENAME);
					file.renameTo(rename);
					// The directory and the file get mode 755 before installApk receives the path.
					Utils.chmod("755", PACKAGE_DIR);
					Utils.chmod("755", PACKAGE_DIR + PACKAGENAME);
					Utils.installApk(UpdatePackageActivity.this, PACKAGE_DIR + PACKAGENAME);
				}
			} else {
				MyApp.downloadState = STATE_DOWNLOAD_FAILED;
			}
		} catch (Exception e) {
			// The class name is compared exactly, so only a plain IOException becomes the SD
			// error; subclasses such as SocketTimeoutException become a failed download.
			String exceptionName = e.getClass().getName();
			if (exceptionName.equals("java.io.IOException")) {
				MyApp.downloadState = STATE_ERROR_SD;
			} else {
				MyApp.downloadState = STATE_DOWNLOAD_FAILED;
			}
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception ex) {
				Utils.LogInfo("downloadFile:" + ex.toString());
			}
		}
	}

	/**
	 * Returns the text after the last slash, e.g. "a/b/c.apk" gives "c.apk"; with no slash the
	 * index is -1 and the whole string is returned.
	 */
	private String getPackageName(String packageInfo) {
		int index = packageInfo.lastIndexOf("/");
		return packageInfo.substring(index + 1);
	}
}
