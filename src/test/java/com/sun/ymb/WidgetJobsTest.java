/*
 * Robolectric tests that place the app's home-screen widget, drive it with ymb.action.* intents
 * and system broadcasts, and check what it drew, stored, scheduled or started. Views are read from
 * the widget whose id the field id holds, so each test places the widget first, usually through
 * place(), which also waits out the threads the placement starts. After a tap that starts
 * background work, quiet() waits for threads whose class lies in com.sun.ymb and then runs what
 * they posted, and the @After hook does the same so that no thread reaches the next test.
 * Preferences are read through Utils, and alarms and started activities through Robolectric
 * shadows; started() takes one entry off the started-activity queue per call, so checks must
 * follow the taps in order.
 */
package com.sun.ymb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** The widget (WidgetProvider and the threads it starts) against the stand-in. */
public class WidgetJobsTest extends AppTestBase {
	/**
	 * Most taps open MainActivity, so started(MAIN) plus its crntTab or adIndex extra tells which
	 * page was asked for.
	 */
	private static final String MAIN = MainActivity.class.getName();
	/**
	 * Id of the placed widget; view() looks up every asserted view in this widget, so no text, res
	 * or pixel call works before a placement sets it.
	 */
	private int id;

	/** no thread of the app may outlive its test (it would write into the next test's app) */
	@After
	public void waitForAppThreads() throws Exception {
		quiet();
	}

	@Test
	public void placeWidget_drawsClockDateCityWeather_startsServiceAndAlarms() throws Exception {
		// The 24-hour setting keeps the AM/PM view empty, so clock() yields just HHmm, for example
		// "0907" at 09:07.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		// The placement must start at least ten seconds before the minute ends, or the drawn
		// minute could lag the LocalDateTime.now() read just after it.
		steady();
		id = placeWidget();
		LocalDateTime now = LocalDateTime.now();
		assertEquals(String.format("%02d%02d", now.getHour(), now.getMinute()), clock());
		// getDayOfWeek runs from 1 (Monday) to 7 (Sunday); % 7 turns Sunday into 0 so that index
		// 0, 日, is Sunday, and Wednesday (3) picks 三.
		assertEquals(String.format("%d月%d日 星期%c", now.getMonthValue(), now.getDayOfMonth(),
				"日一二三四五六".charAt(now.getDayOfWeek().getValue() % 7)), text(R.id.view_date_text));
		assertEquals("合肥", text(R.id.view_city_text));
		// The temperature arrives later from a background thread, hence the wait; the weather text
		// and icon are checked only after it has shown.
		waitFor(() -> text(R.id.view_temperature_text).equals("3~12℃"));
		assertEquals("晴", text(R.id.view_weather_text));
		assertEquals(R.drawable.d0, res(R.id.view_weather_icon));
		assertEquals(R.drawable.notlogin, res(R.id.new_state));
		assertEquals(DeamonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Each entry reads "action type interval": type 1 is AlarmManager.RTC and 0 is RTC_WAKEUP,
		// and the intervals are in milliseconds, so the clock ticks every second, the record job
		// every minute and the widget every five seconds.
		assertTrue(alarms().containsAll(List.of("ymb.action.CLOCK_UPDATE 1 1000",
				"ymb.action.RECORD_AND_DOWNLOAD 0 60000", "ymb.action.WIDGET_UPDATE 1 5000")));
		Utils.setValue("default_show_note", true);
		// The new id is not stored, so the checks below still read the first widget's views.
		placeWidget();
		assertEquals("【桌面便签】", text(R.id.view_home_image));
		// toString() covers the whole list at once: no alarm of any type or interval may carry
		// WIDGET_UPDATE.
		assertFalse(alarms().toString().contains("WIDGET_UPDATE"));
	}

	@Test
	public void clockTick_redrawsOnlyWhenTheMinuteChanged() throws Exception {
		place();
		steady();
		// current_time keeps the last drawn minute in this "M月d日:HH:mm" form; storing the present
		// minute makes the next tick see no change, so the new city must not be drawn yet.
		String minute = new SimpleDateFormat("M月d日:HH:mm").format(new Date());
		Utils.setValue("current_time", minute);
		Utils.setValue("city", "芜湖");
		tap("CLOCK_UPDATE");
		assertEquals("合肥", text(R.id.view_city_text));
		// A stale minute makes the tick redraw, which picks up 芜湖 and writes the present minute
		// back.
		Utils.setValue("current_time", "1月1日:00:00");
		tap("CLOCK_UPDATE");
		assertEquals("芜湖", text(R.id.view_city_text));
		assertEquals(minute, pref("current_time"));
	}

	@Test
	public void bottomButtons_switchPages_adAlarmOnlyOnAdsPage_bannerFetched() throws Exception {
		place();
		banners();
		// java.io.File collapses the doubled slash, so this names data/banner/2.jpg under the root
		// folder.
		assertTrue(new File(Utils.getRootDir() + "/data//banner/2.jpg").exists());
		tap("PRESS_BUTTON_2");
		assertEquals(R.drawable.icon_1_8, res(R.id.app_icon));
		assertEquals("智慧安徽:提供各种政务, 便民, 缴费服务!", text(R.id.app_text));
		// The apps page draws its top background from banner 0.jpg, and ad rotation is not
		// scheduled while that page shows.
		assertEquals(filePixel("/data//banner/0.jpg"), pixel(R.id.app_bg_top));
		assertFalse(alarms().toString().contains("WIDGET_UPDATE"));
		tap("PRESS_BUTTON_3");
		assertEquals(R.drawable.unknown, res(R.id.app_icon));
		tap("PRESS_BUTTON_5");
		assertEquals("【桌面便签】", text(R.id.view_home_image));
		// Back on the ads page the login badge returns and the five-second rotation alarm is
		// scheduled again.
		tap("PRESS_BUTTON_1");
		assertEquals(R.drawable.notlogin, res(R.id.new_state));
		assertTrue(alarms().contains("ymb.action.WIDGET_UPDATE 1 5000"));
	}

	@Test
	public void adRotation_cyclesSavedPicturesOrBuiltInImages_withBadges() throws Exception {
		place();
		// The rotation index is a static field of WidgetProvider, so each test sets it to a known
		// start; from 0 the first tick draws data/0/1.jpg and the next data/0/2.jpg, one picture
		// per tick.
		setAdIndex(0);
		tap("WIDGET_UPDATE");
		assertEquals(filePixel("/data/0/1.jpg"), pixel(R.id.view_home_image));
		assertEquals(R.drawable.notlogin, res(R.id.new_state));
		// Once current_id is set, the badge changes from notlogin to new_state, which
		// 合肥0ad_new_state (city, ad type, suffix) then switches off.
		Utils.setValue("current_id", DEVICE_NUMBER);
		tap("WIDGET_UPDATE");
		assertEquals(filePixel("/data/0/2.jpg"), pixel(R.id.view_home_image));
		assertEquals(R.drawable.new_state, res(R.id.new_state));
		Utils.setValue("合肥0ad_new_state", false);
		tap("WIDGET_UPDATE");
		assertEquals(0, res(R.id.new_state));
		// With all four ad types disabled the rotation falls back to the built-in home_ad_N
		// images, still one per tick.
		for (int i = 0; i < 4; i++) {
			Utils.setValue("my_favor" + i, false);
		}
		tap("WIDGET_UPDATE");
		assertEquals(R.drawable.home_ad_1, res(R.id.view_home_image));
		tap("WIDGET_UPDATE");
		assertEquals(R.drawable.home_ad_2, res(R.id.view_home_image));
	}

	@Test
	public void homeImageTap_opensLoginBrowserNoteEditorOrAppOpener() throws Exception {
		place();
		banners();
		// Logged out, the home image opens tab 3; logged in (current_id set), tab 0 of
		// MainActivity.
		tap("PRESS_HOME_IMAGE");
		tab(3);
		Utils.setValue("current_id", DEVICE_NUMBER);
		tap("PRESS_HOME_IMAGE");
		tab(0);
		tap("PRESS_BUTTON_5");
		tap("PRESS_HOME_IMAGE");
		started(NoteEditActivity.class.getName());
		tap("PRESS_BUTTON_2");
		tap("PRESS_HOME_IMAGE");
		// On the apps page the home image opens the installer for app index 0, and on page 3 it
		// opens tab 1.
		assertEquals(0, started(DownloadAndInstallActivity.class.getName()).getIntExtra("appIndex", -1));
		tap("PRESS_BUTTON_3");
		tap("PRESS_HOME_IMAGE");
		tab(1);
	}

	@Test
	public void secondTapOnAppButton_opensThatFavouriteApp() throws Exception {
		place();
		Utils.setValue("my_app_0", "天翼阅读");
		tap("PRESS_BUTTON_2");
		tap("REPRESS_BUTTON_2");
		// my_app_0 names the first favourite; after PRESS_BUTTON_2 picks that slot, the second tap
		// opens it, and 天翼阅读 is expected at app index 4.
		assertEquals(4, started(DownloadAndInstallActivity.class.getName()).getIntExtra("appIndex", -1));
	}

	@Test
	public void shortcuts_openWeatherTabsAndSystemApps() throws Exception {
		place();
		tap("PRESS_WEATHER");
		started(WeatherInfoActivity.class.getName());
		tap("PRESS_HOUR");
		tab(1);
		tap("PRESS_CITY");
		tab(4);
		// A user app labelled 日历 is not taken, so PRESS_DATE and PRESS_TIME still open tab 2; only
		// system-flagged apps with these labels are launched directly.
		install("user.calendar", "日历", 0);
		tap("PRESS_DATE");
		tab(2);
		tap("PRESS_TIME");
		tab(2);
		install("sys.calendar", "日历", ApplicationInfo.FLAG_SYSTEM);
		install("sys.clock", "时钟", ApplicationInfo.FLAG_SYSTEM);
		tap("PRESS_DATE");
		started("sys.calendar.Main");
		tap("PRESS_TIME");
		started("sys.clock.Main");
	}

	@Test
	public void englishTap_fetchesAnotherSentenceAndStoresIt() throws Exception {
		place();
		List<String> sentences = new ArrayList<>();
		// Expected values are built from the english rows of the same data file YmbServer reads:
		// content and translation joined by three spaces.
		for (String l : Files.readAllLines(Paths.get("stubs/ymbserver/ymbserver-data.txt"))) {
			if (l.startsWith("english|")) {
				sentences.add(l.split("\\|")[1] + "   " + l.split("\\|")[2]);
			}
		}
		tap("PRESS_ENGLISH");
		waitFor(() -> !pref("english_text").isEmpty());
		String first = pref("english_text");
		assertTrue(first, sentences.contains(first));
		tap("PRESS_ENGLISH");
		// The second sentence need only differ from the first, so the test waits for a change
		// rather than a fixed text.
		waitFor(() -> !pref("english_text").equals(first));
		assertTrue(sentences.contains(pref("english_text")));
	}

	@Test
	public void activeTime_uploadResetsRecords_thenBackgroundDownload() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Utils.setValue("current_id", DEVICE_NUMBER);
		// Both records are "yyyyMMdd-count"; placing while logged in uploads today's active count
		// and restarts it at 0, and the stale download day is replaced by today plus the bytes
		// fetched.
		Utils.setValue("record_active_duration", today + "-5");
		Utils.setValue("record_download_background", "20000101-100");
		place();
		assertEquals(today + "-0", pref("record_active_duration"));
		// The expected download count is the size of every file under data, summed after placement
		// has finished.
		long bytes = Files.walk(Paths.get(Utils.getRootDir(), "data")).mapToLong(p -> p.toFile().isFile() ? p.toFile().length() : 0).sum();
		assertTrue(bytes > 0);
		assertEquals(today + "-" + bytes, pref("record_download_background"));
		tap("RECORD_AND_DOWNLOAD");
		tap("RECORD_AND_DOWNLOAD");
		// Each RECORD_AND_DOWNLOAD tick adds one to today's count: 0, then 1, then 2.
		assertEquals(today + "-2", pref("record_active_duration"));
		Utils.setValue("record_active_duration", "20000101-7"); // a day not uploaded: today starts again
		tap("RECORD_AND_DOWNLOAD");
		assertEquals(today + "-1", pref("record_active_duration"));
	}

	@Test
	public void networkBack_checksWeatherAdsAndVersion() throws Exception {
		place();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.cancelAll();
		// Clearing preferences except city makes the reconnect reload ad counts and pictures, and
		// a changed city shows the weather comes from 芜湖.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("city", "芜湖").commit();
		File picture = new File(Utils.getRootDir() + "/data/3/1.jpg");
		assertTrue(picture.delete());
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// With no active network the broadcast must change nothing, so the old 合肥 temperature
		// stays.
		shadowOf(cm).setActiveNetworkInfo(null);
		broadcast("android.net.conn.CONNECTIVITY_CHANGE");
		quiet();
		assertEquals("3~12℃", text(R.id.view_temperature_text));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast("android.net.conn.CONNECTIVITY_CHANGE");
		quiet();
		assertEquals("4~13℃", text(R.id.view_temperature_text));
		assertEquals("芜湖", text(R.id.view_city_text));
		// After reconnecting over Wi-Fi the cleared count of type 0 is restored to 8, the deleted
		// picture is fetched again, and both the update check and the type 3 ad post
		// notifications.
		assertEquals(8, Utils.getValue("ad_type0_num", 0));
		assertTrue(picture.exists());
		assertNotNull(shadowOf(nm).getNotification(R.string.notice_check_update));
		assertNotNull(shadowOf(nm).getNotification(R.string.ad_name_3));
	}

	@Test
	public void widgetRemoved_stopsAlarms_marksDesktopInactive() throws Exception {
		place();
		assertEquals("1", pref("desktop_active"));
		// Removing the last widget cancels every alarm, including those the placement scheduled,
		// and stores desktop_active as "0".
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms().isEmpty());
		assertEquals("0", pref("desktop_active"));
	}

	// 12-hour digits with AM/PM, 24-hour without
	@Test
	public void clockDigits_twelveAndTwentyFourHour() throws Exception {
		place();
		TimeZone zone = TimeZone.getDefault();
		// hour() changes the JVM's default time zone, so the finally restores it even when an
		// assertion fails.
		try {
			steady();
			Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
			assertEquals("01PM", hour(13));
			assertEquals("11PM", hour(23));
			assertEquals("12PM", hour(12));
			// Midnight shows as 00AM, while noon shows as 12PM, not 00PM.
			assertEquals("00AM", hour(0));
			assertEquals("11AM", hour(11));
			Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
			assertEquals("13", hour(13));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// the rotation index runs over the enabled ad types' counts; a missing picture falls back
	// to a built-in image and, with the card mounted, clears its update time
	@Test
	public void adRotationIndex_overEnabledTypes_missingPictureFallsBack() throws Exception {
		place();
		// With types 1 and 3 off, types 0 and 2 with 3 and 2 pictures give positions 0 to 2 and 3
		// to 4; from index 3 the tick draws position 4 (2/1.jpg), and the next wraps to 0
		// (0/0.jpg).
		Utils.setValue("my_favor1", false);
		Utils.setValue("my_favor3", false);
		Utils.setValue("ad_type0_num", 3);
		Utils.setValue("ad_type2_num", 2);
		Utils.setValue("current_id", DEVICE_NUMBER);
		setAdIndex(3);
		tap("WIDGET_UPDATE");
		assertEquals(filePixel("/data/2/1.jpg"), pixel(R.id.view_home_image));
		tap("PRESS_HOME_IMAGE");
		assertEquals(2, started(MAIN).getIntExtra("adIndex", -1));
		tap("WIDGET_UPDATE");
		assertEquals(filePixel("/data/0/0.jpg"), pixel(R.id.view_home_image));
		tap("PRESS_HOME_IMAGE");
		assertEquals(0, started(MAIN).getIntExtra("adIndex", -1));
		assertTrue(new File(Utils.getRootDir() + "/data/2/0.jpg").delete());
		// Position 3 is data/2/0.jpg, just deleted, so the built-in home_ad_4 is drawn, and
		// "2.0update" (type.picture) keeps its time while storage is not mounted.
		setAdIndex(2);
		tap("WIDGET_UPDATE");
		assertEquals(R.drawable.home_ad_4, res(R.id.view_home_image));
		assertEquals("2013-05-09 11:00", pref("2.0update"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setAdIndex(2);
		tap("WIDGET_UPDATE");
		assertEquals("", pref("2.0update"));
	}

	// an ad type is flagged new (and notified) only when its allUpdateTime changed
	@Test
	public void newAdFlag_onlyWhenUpdateTimeChanged() throws Exception {
		place();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.cancelAll();
		Utils.setValue("合肥0ad_new_state", false);
		Utils.setValue("合肥1ad_new_state", false);
		// Type 0 keeps the update time the server sends and is not flagged; type 1 gets an older
		// stored time, so the reconnect flags it, notifies it and stores the server's time.
		Utils.setValue("合肥1ad_update", "2013-01-01 00:00");
		broadcast("android.net.conn.CONNECTIVITY_CHANGE");
		quiet();
		assertFalse(Utils.getValue("合肥0ad_new_state", true));
		assertNull(shadowOf(nm).getNotification(R.string.ad_name_0));
		assertTrue(Utils.getValue("合肥1ad_new_state", false));
		assertNotNull(shadowOf(nm).getNotification(R.string.ad_name_1));
		assertEquals("2013-05-10 10:00", pref("合肥1ad_update"));
	}

	/** the hour digits and AM/PM drawn at local hour h (a time zone that makes it so) */
	private String hour(int h) {
		// The offset is the local hour wanted minus the UTC hour, mod 24; above 14 it is taken as
		// negative, since GMT offsets end at +14; at UTC hour 20 and h = 13 floorMod gives 17,
		// then -7, so "GMT-07:00".
		int off = Math.floorMod(h - OffsetDateTime.now(ZoneOffset.UTC).getHour(), 24);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off > 14 ? off - 24 : off)));
		broadcast("android.intent.action.TIME_SET");
		String c = clock();
		// Characters 2 and 3 are the minute digits; what follows them is the AM/PM text.
		return c.substring(0, 2) + c.substring(4);
	}

	/** the four clock digits as drawn, then AM/PM */
	private String clock() {
		String s = "";
		for (int v : new int[] {R.id.view_hour_left, R.id.view_hour_right, R.id.view_minute_left, R.id.view_minute_right}) {
			// Each digit is read from the drawable's resource entry name after its first two
			// characters, so the widget must show a resource, not a bitmap.
			s += app.getResources().getResourceEntryName(res(v)).substring(2);
		}
		return s + text(R.id.view_pm_text);
	}

	private View view(int viewId) {
		return widgetView(id).findViewById(viewId);
	}

	private String text(int viewId) {
		return ((TextView) view(viewId)).getText().toString();
	}

	/** the drawable resource an ImageView shows, 0 for none or a bitmap */
	private int res(int viewId) {
		Drawable d = ((ImageView) view(viewId)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private int pixel(int viewId) {
		// Only pixel (1, 1) is compared, which tells pictures apart only while each file is one
		// colour and colours differ between files.
		return ((BitmapDrawable) ((ImageView) view(viewId)).getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static int filePixel(String path) {
		return BitmapFactory.decodeFile(Utils.getRootDir() + path).getPixel(1, 1);
	}

	private static String pref(String key) {
		// A missing key reads as "", so callers compare with equals without a null check.
		return Utils.getValue(key, "");
	}

	private void tap(String action) {
		broadcast("ymb.action." + action);
	}

	private Intent started(String cls) {
		// Takes the oldest activity start not yet consumed; if none is left it returns null and
		// the next line fails with a NullPointerException.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls, i.getComponent().getClassName());
		return i;
	}

	private void tab(int tab) {
		assertEquals(tab, started(MAIN).getIntExtra("crntTab", -1));
	}

	private List<String> alarms() {
		List<String> l = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Each entry is "action type interval", the form the tests' expected strings use.
			l.add(shadowOf(a.operation).getSavedIntent().getAction() + " " + a.type + " " + a.interval);
		}
		return l;
	}

	/**
	 * Registers a package with a launcher activity pkg + ".Main"; flags decide whether it counts
	 * as a system app.
	 */
	private void install(String pkg, String label, int flags) throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.flags = flags;
		p.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(p);
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(c, f);
	}

	private static void setAdIndex(int i) throws Exception {
		Field f = WidgetProvider.class.getDeclaredField("gAdIndex");
		f.setAccessible(true);
		// The field is static, so there is no instance to pass.
		f.setInt(null, i);
	}

	private void place() throws Exception {
		id = placeWidget();
		quiet();
	}

	/** the ads page fetches the banners first, so that no banner is drawn while it is being written */
	private void banners() throws Exception {
		tap("PRESS_BUTTON_1");
		quiet();
	}

	/** waits until the app's background threads are done, then runs what they posted */
	private static void quiet() throws Exception {
		// Only threads whose own class lies in com.sun.ymb are awaited; a plain Thread running an
		// app Runnable is not matched.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.sun.ymb.")));
		idle();
	}

	/** keeps clear of a minute's end, so that the time read and the time drawn agree */
	private static void steady() throws Exception {
		waitFor(() -> LocalTime.now().getSecond() < 50);
	}
}
