/*
 * Static helpers shared by the app's screens, widget and threads: typed preference reads and
 * writes, toasts and logging, storage and download helpers, package, network and alarm queries,
 * and notifications. Every preference access goes through getPrefs, which keeps one
 * SharedPreferences per MyApp instance behind a lock, and every write is committed at once.
 * Several helpers build on others here: switchImageUpdateAlarm reads a preference and then calls
 * startAlarm or stopAlarm, and both notification helpers end in showNotification.
 */
package com.sun.ymb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {
	private static final String TAG = "ymb";
	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private static SharedPreferences mPrefs;
	private static MyApp mPrefsApp;

	/*
	 * preferences: the app's default store, the one the settings screen writes. Got once per
	 * application: at this targetSdkVersion every getSharedPreferences call may reload the file
	 * and drop what the widget's threads have just put in memory.
	 */
	private static synchronized SharedPreferences getPrefs() {
		// The comparison is by identity, so the store is fetched again only when MyApp.getInstance
		// returns a different object from the one cached.
		if (mPrefsApp != MyApp.getInstance()) {
			mPrefsApp = MyApp.getInstance();
			mPrefs = PreferenceManager.getDefaultSharedPreferences(mPrefsApp);
		}
		return mPrefs;
	}

	public static String getValue(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static int getValue(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static boolean getValue(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	/**
	 * commit writes synchronously, so the value is stored before the call returns; the int and
	 * boolean versions below do the same.
	 */
	public static void setValue(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static void setValue(String key, int value) {
		getPrefs().edit().putInt(key, value).commit();
	}

	public static void setValue(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static void LogInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void Message(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void Message(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/*
	 * yyyyMMdd
	 */
	public static String getCurrentDay() {
		// A new formatter is built on each call, so no SimpleDateFormat, which keeps internal
		// state, is shared between threads; the day follows the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

	/*
	 * "day-n" -> {day, n}
	 */
	public static String[] parseInfoData(String data) {
		// Splits at every dash, giving one element per dash plus one; a value built as today +
		// "-4" gives the day and "4".
		return data.split("-");
	}

	public static String getRootDir() {
		// The folder is made on every call and the result of mkdirs is ignored, so the path is
		// returned even if the folder could not be made.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ymb";
		new File(root).mkdirs();
		return root;
	}

	public static boolean IsSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static File openFile(String dir, String name) {
		// Only the folder is made here; the file is created by whoever opens it, as downloadFile
		// does with a FileOutputStream.
		new File(dir).mkdirs();
		return new File(dir, name);
	}

	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			// The process is started but not waited for, and nothing is returned; only a failure
			// to start it is logged.
			runtime.exec(command);
		} catch (Exception e) {
			LogInfo("chmod: " + e.toString());
		}
	}

	/*
	 * saves the body of url as dir/name
	 */
	public static boolean downloadFile(String url, String dir, String name) {
		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			// Any exception while opening, reading or writing ends the copy, is logged and makes
			// the method return false.
			inStream = NetTool.getStream(url);
			outStream = new FileOutputStream(openFile(dir, name));
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks until read reports the end with -1.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			LogInfo("downloadFile: " + e.toString());
			return false;
		} finally {
			// The streams are closed on both the success and the failure path; an error while
			// closing is only logged and does not change the result.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
				LogInfo(e.toString());
			}
		}
	}

	public static Bitmap getLocalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/*
	 * scaled to newHeight dp, width in proportion
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
		// newHeight is in dp: with density 2.0, a newHeight of 48 gives h = 96, and a 200 x 100
		// photo gives w = 96 * 200 / 100.0 = 192.
		float densityMultiplier = context.getResources().getDisplayMetrics().density;
		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));
		return Bitmap.createScaledBitmap(photo, w, h, true);
	}

	public static String getWeekOfDate(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an index
		// from 0 to 6 into WEEK_DAYS.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		return WEEK_DAYS[w];
	}

	public static int getCityIndex(String city) {
		String[] cities = MyApp.getInstance().getResources().getStringArray(R.array.all_city);
		for (int i = 0; i < cities.length; i++) {
			if (cities[i].equals(city)) {
				return i;
			}
		}
		// A city that is not in the list gives 0, the same as the first city.
		return 0;
	}

	public static int getVersionCode() {
		try {
			MyApp app = MyApp.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			LogInfo(e.toString());
			// Returns 0 when the lookup of the app's own package fails.
			return 0;
		}
	}

	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static void showWebMsg(WebView webView, String text) {
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
				+ "<body><p align=\"center\">" + text + "</p></body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/*
	 * package of an installed (system) app whose label is one of names, else ""
	 */
	public static String getSysAppByName(Context context, String[] names, boolean systemOnly) {
		PackageManager pm = context.getPackageManager();
		// Apps are checked in the order the package manager returns them, and the first exact
		// label match wins.
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			if (systemOnly && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				continue;
			}
			String label = app.loadLabel(pm).toString();
			for (String name : names) {
				if (label.equals(name)) {
					return app.packageName;
				}
			}
		}
		return "";
	}

	/*
	 * type: AlarmManager type, 1 = RTC, 0 = RTC_WAKEUP
	 */
	public static void startAlarm(Context context, String action, long interval, int type) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0, flags 0 and an intent holding only the action: stopAlarm builds the same
		// PendingIntent, so it cancels the alarm that startAlarm set for that action.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
		// The first alarm is due at once and then repeats every interval milliseconds.
		am.setRepeating(type, System.currentTimeMillis(), interval, pendingIntent);
	}

	public static void stopAlarm(Context context, String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
		am.cancel(pendingIntent);
	}

	/*
	 * the ad rotation runs only on the ads page (button 0)
	 */
	public static void switchImageUpdateAlarm(Context context, int btn) {
		if (btn == 0) {
			// The stored speed is in seconds, so "5" gives 5000 ms; a stored value that is not a
			// whole number makes parseInt throw.
			int interval = Integer.parseInt(getValue(Const.KEY_AD_SPEED, "5")) * 1000;
			startAlarm(context, Const.ACTION_WIDGET_UPDATE, interval, AlarmManager.RTC);
		} else {
			stopAlarm(context, Const.ACTION_WIDGET_UPDATE);
		}
	}

	public static int getDefaultBtn() {
		if (getValue(Const.KEY_DEFAULT_SHOW_NOTE, false)) {
			// 4 is the notes button; otherwise the ads button, 0, is the default.
			return 4;
		}
		return 0;
	}

	public static int getNotesFontSize() {
		return Integer.parseInt(getValue(Const.KEY_FONT_SIZE, "16"));
	}

	public static void setWhenFirstInstall() {
		// The flag is set only after the defaults are written, so they are applied once per
		// install.
		if (!getValue(Const.KEY_FIRST_INSTALL, false)) {
			// readAgain true applies the XML defaults even if they were read before; keys that
			// already hold a value keep it.
			PreferenceManager.setDefaultValues(MyApp.getInstance(), R.xml.all_preference, true);
			setValue(Const.KEY_FIRST_INSTALL, true);
		}
	}

	public static void setDefaultMyApp() {
		for (int i = 0; i < Const.KEY_MY_APP.length; i++) {
			// Only empty slots are filled, so an app the user already chose is kept.
			if (getValue(Const.KEY_MY_APP[i], "").equals("")) {
				setValue(Const.KEY_MY_APP[i], AllApp.getDefaultAppNameByMyApp(i));
			}
		}
	}

	public static void forceWidgetUpdate(Context context, int data) {
		Intent intent = new Intent(Const.ACTION_FORCE_WIDGET_UPDATE);
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}

	public static void checkDailyEnglish(Context context, boolean today) {
		new CheckDailyEnglishThread(context, today).start();
	}

	/*
	 * usage upload, weather and version, then the ads of every type
	 */
	public static void checkWeatherAdPackage(Context context) {
		// Starts one version check and then one ad check per ad type, from 0 to LOCAL_AD_NUM - 1,
		// each on its own thread, and returns without waiting for any of them.
		new CheckVersionThread(context, Const.CHECK_VERSION_FROM_SERVICE).start();
		for (int i = 0; i < Const.LOCAL_AD_NUM; i++) {
			new CheckADThread(i).start();
		}
	}

	public static void showNewAdNotification(int adType) {
		MyApp app = MyApp.getInstance();
		// Const.AD_NAME holds string resource ids; the same id also serves as the notification id,
		// so a later notice for the same ad type replaces the earlier one.
		String text = app.getString(R.string.notice_new_ad) + app.getString(Const.AD_NAME[adType]);
		Intent intent = new Intent(app, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("crntTab", 0);
		intent.putExtra("adIndex", adType);
		// Using adType as the request code keeps the PendingIntents of different ad types apart;
		// with one shared code and flags 0, every notice would reuse the first intent's extras and
		// open the same ad.
		PendingIntent contentIntent = PendingIntent.getActivity(app, adType, intent, 0);
		showNotification(Const.AD_NAME[adType], text, contentIntent);
	}

	public static void showNewVersionNotification() {
		MyApp app = MyApp.getInstance();
		Intent intent = new Intent(app, UpdatePackageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);
		// The string resource id doubles as the notification id.
		showNotification(R.string.notice_check_update, app.getString(R.string.notice_check_update), contentIntent);
	}

	private static void showNotification(int id, String text, PendingIntent contentIntent) {
		MyApp app = MyApp.getInstance();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(app)
				.setSmallIcon(R.drawable.notify)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(app.getString(R.string.app_name_zzb))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.build();
		// A notify call with an id that is already showing replaces that notification.
		nm.notify(id, notification);
	}

	public static int getShareYaojiangId() {
		return R.string.share_zzb_yaojiang;
	}

	/*
	 * the request for the phone's own number: a plain GET
	 */
	public static String sendPhoneNumRequest(String url, String charset) throws Exception {
		return NetTool.getTextContent(url, charset);
	}
}
