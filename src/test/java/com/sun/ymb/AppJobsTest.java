/*
 * Robolectric tests that start MainActivity with chosen tab extras and drive its screens: the
 * browser and its ad pages, the app grid, settings and the widget, login, the score game and the
 * More list. They check what each screen shows, which activities it starts and which requests
 * reach the shared server object. The later tests each pin down one rule of a screen. Background
 * work is awaited with waitFor from the base class, and holding the server's lock in synchronized
 * blocks keeps its answers back, so a test can see in-between states such as a countdown or a
 * progress notification. Preferences such as current_id and static fields such as
 * AdBrowserActivity2.gBrowseIndex are set at the start of the tests that depend on them.
 */
package com.sun.ymb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The app, from the launcher, against the stand-in; then rules its screens rest on. */
public class AppJobsTest extends AppTestBase {
	private static final String SCORE = "http://203.0.113.10:8080/ymbserver/score/index.jsp?id=";

	/**
	 * Runs MainActivity through create, start and resume, with crntTab choosing the bottom tab and
	 * adIndex the ad page inside the browser.
	 */
	private MainActivity main(int tab, int adIndex) {
		Intent i = new Intent(app, MainActivity.class).putExtra("crntTab", tab).putExtra("adIndex", adIndex);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	/**
	 * Returns the activity an ActivityGroup is currently showing; the browser is itself a group,
	 * so tab(tab(main)) reaches the ad page.
	 */
	private static Activity tab(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String v) {
		((TextView) a.findViewById(id)).setText(v);
	}

	/**
	 * The resource id the image's drawable was created from, as Robolectric records it; the tests
	 * compare icons this way.
	 */
	private static int res(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Pops the next intent the app started as an activity, or null when none is left, which
	 * processSelectChoice relies on.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Only pages loaded by URL appear here; HTML passed as data is read through
	 * getLastLoadDataWithBaseURL instead.
	 */
	private static String url(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/* requests the stand-in counted whose path and arguments hold part */
	private static int count(String path, String part) {
		// The server's private counts map is read by reflection while holding the lock the tests
		// take elsewhere on server; each key is a path followed by the request's arguments.
		synchronized (server) {
			int n = 0;
			for (Map.Entry<String, Integer> e : ReflectionHelpers.<Map<String, Integer>>getField(server, "counts").entrySet()) {
				// Adds up every key that starts with path and contains part, so part can select a
				// single set of arguments.
				n += e.getKey().startsWith(path) && e.getKey().contains(part) ? e.getValue() : 0;
			}
			return n;
		}
	}

	@Test
	public void launcherTabs() {
		// gBrowseIndex is static and outlives earlier tests, so it is reset before the browser tab
		// opens.
		AdBrowserActivity2.gBrowseIndex = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] tabs = { R.id.browser, R.id.application, R.id.settings, R.id.score, R.id.more };
		int[] titles = { R.string.browser, R.string.application, R.string.settings, R.string.score, R.string.more };
		Class<?>[] classes = { AdBrowserActivity2.class, CategoryActivity.class, PrefsActivity.class,
				ScoreActivity.class, MoreActivity.class };
		// Going from the last tab to the first makes every click after the first a switch away
		// from the tab before it; each step checks the custom title and the activity shown.
		for (int i = 4; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(app.getString(titles[i]), text(main, R.id.cust_title));
			assertEquals(classes[i], tab(main).getClass());
		}
		assertEquals(MoreActivity.class, tab(main(4, 0)).getClass());
		// adIndex 3 puts HyxxActivity inside the browser group.
		assertEquals(HyxxActivity.class, tab(tab(main(0, 3))).getClass());
		// already open on another tab: each tap, delivered as the device does, shows its ad tab
		Intent open = new Intent(app, MainActivity.class).putExtra("crntTab", 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(open).putExtra("crntTab", 2)).setup();
		for (int ad : new int[] { 3, 1 }) {
			// pause, newIntent and resume mirror how a running activity receives a new intent; the
			// first tap arrives while tab 2 is shown.
			c.pause().newIntent(new Intent(open).putExtra("adIndex", ad)).resume();
			assertEquals(ad == 3 ? HyxxActivity.class : LiuliangActivity.class, tab(tab(c.get())).getClass());
		}
	}

	@Test
	public void browserTabs() {
		AdBrowserActivity2.gBrowseIndex = 0;
		MainActivity main = main(0, 0);
		Activity browser = tab(main);
		// Ad page 0 is shown when adIndex is 0.
		assertEquals(ZzjhActivity.class, tab(browser).getClass());
		browser.findViewById(R.id.ad_1).performClick();
		assertEquals(LiuliangActivity.class, tab(browser).getClass());
		main.findViewById(R.id.application).performClick(); // the tapped ad tab outlives a switch
		main.findViewById(R.id.browser).performClick();
		assertEquals(LiuliangActivity.class, tab(browser).getClass());
		Utils.setValue("合肥3url", "http://203.0.113.70/a.html"); // no ad check of its own
		Utils.setValue("合肥3ad_new_state", true);
		// The notice for ad type 3 is posted under the id Const.AD_NAME[3], the id the shadow is
		// queried with below.
		Utils.showNewAdNotification(3);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(Const.AD_NAME[3]));
		browser.findViewById(R.id.ad_3).performClick();
		assertEquals(HyxxActivity.class, tab(browser).getClass());
		// Opening the ad's page clears its new flag and cancels its notification.
		assertFalse(Utils.getValue("合肥3ad_new_state", true));
		assertNull(shadowOf(nm).getNotification(Const.AD_NAME[3]));
	}

	@Test
	public void adList() throws Exception {
		// current_id is sent as the id argument of the request recorded when an ad is opened.
		Utils.setValue("current_id", "13700000014");
		ListView list = ((PullDownView) tab(tab(main(0, 0))).findViewById(R.id.pull_down_view)).getListView();
		Adapter a = list.getAdapter(); // header, ads, footer
		// 7 rows: the header, the first 5 ads and the footer, so the footer is at position 6.
		waitFor(() -> a.getCount() == 7);
		assertEquals("火锅店八折", ((ImageAndText) a.getItem(1)).getTitle());
		// This is the footer view PullDownView created, so clicking it goes through onClick to
		// fetchMore.
		View footer = a.getView(6, null, list);
		footer.performClick();
		// Loading more adds 3 ads.
		waitFor(() -> a.getCount() == 10);
		assertEquals(View.GONE, footer.findViewById(R.id.pulldown_footer_text).getVisibility());
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state: the press
		// is at y 0 and the move and release at y 2000, so onTouch computes 1000 minus the header
		// height, which is past 0 for any header shorter than 1000 px, and the release starts a
		// refresh.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == 0 ? 0 : 2000, 0));
		}
		// The refresh reloads the first page: the list is back to 7 rows and the footer text shows
		// again.
		waitFor(() -> a.getCount() == 7);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.pulldown_footer_text).getVisibility());
		// Position 1 is the first ad, because the header takes position 0.
		list.performItemClick(null, 1, 0);
		Intent ad = next();
		assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8080/ymbserver/page/ad_1.html", ad.getStringExtra("url"));
		// Opening the ad is recorded on the server once, with the ad's id and type and the user's
		// number.
		waitFor(() -> count("phonead/recordAd-new.jsp", "ad_id=1, ad_type=0, id=13700000014") == 1);
	}

	@Test
	public void trafficPage() {
		Utils.setValue("current_id", "13700000015");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the page loads an error message as HTML and shows the retry
		// button.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity page = tab(tab(main(0, 1)));
		WebView web = page.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.web_conn_error)));
		View retry = page.findViewById(R.id.retry_button);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The saved NetworkInfo is restored, so the retry loads the page for the user's number and
		// hides the button.
		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		assertEquals("http://203.0.113.20/zzb/index.php?mobile=13700000015", url(page));
		assertEquals(View.INVISIBLE, retry.getVisibility());
	}

	@Test
	public void industryInfo() throws Exception {
		// With nothing stored yet, ad type 3 first loads the server's default-URL page, with an
		// empty id and the city.
		assertEquals("http://203.0.113.10:8080/ymbserver/getDefaultAdURL.jsp?adType=3&id=&city=合肥", url(tab(tab(main(0, 3)))));
		String page = "http://203.0.113.70:8080/ymbserver/page/ad_type_3.html";
		// The app's ad check stores the page URL under the key for 合肥 and type 3; opening the page
		// again loads that stored URL with "?getMob=" appended.
		waitFor(() -> Utils.getValue("合肥3url", "").equals(page));
		assertEquals(page + "?getMob=", url(tab(tab(main(0, 3)))));
	}

	/**
	 * Opens the application tab and waits until the grid holds all 12 cells.
	 */
	private GridView grid() throws Exception {
		GridView g = tab(main(1, 0)).findViewById(R.id.gridView);
		waitFor(() -> g.getAdapter().getCount() == 12);
		return g;
	}

	@Test
	public void appGrid() throws Exception {
		GridView g = grid();
		Adapter a = g.getAdapter();
		// Cell 0 is a built-in app whose icon comes from a resource.
		View v = a.getView(0, null, g);
		assertEquals("智慧安徽", text(v, R.id.text));
		assertEquals(R.drawable.icon_1_8, res(v, R.id.icon));
		View[] s = { a.getView(9, null, g), a.getView(10, null, g), a.getView(11, null, g) };
		// Cells 9 to 11 get their names from the server in the background.
		waitFor(() -> text(s[0], R.id.text).equals("掌上阅读") && text(s[2], R.id.text).equals("手机音乐"));
		assertEquals("天气资讯", text(s[1], R.id.text));
		// Cell 9 carries the hot mark and cell 10 the plain one.
		assertEquals(R.drawable.hot, res(s[0], R.id.hot));
		assertEquals(R.drawable.none, res(s[1], R.id.hot));
		DBHelper h = new DBHelper(app);
		Cursor c = h.query();
		// The three apps from the server are also saved to the database.
		assertEquals(3, c.getCount());
		c.close();
		h.close();
		v = a.getView(9, null, g); // drawn again, from the database
		assertEquals("掌上阅读", text(v, R.id.text));
		assertEquals(R.drawable.hot, res(v, R.id.hot));
		// Drawn from the database, the icon is the saved bitmap rather than a resource.
		assertTrue(((ImageView) v.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Builds DownloadAndInstallActivity from an intent the app started, since Robolectric only
	 * records started activities.
	 */
	private static Activity open(Intent i) {
		return Robolectric.buildActivity(DownloadAndInstallActivity.class, i).setup().get();
	}

	/**
	 * Clicks a button of the newest dialog and runs the looper, so the work the click posted is
	 * done before returning.
	 */
	private static AlertDialog clickIn(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		idle();
		return d;
	}

	/**
	 * Registers a launcher activity for pkg, so the package manager reports the app as installed
	 * and can build its launch intent.
	 */
	private ComponentName install(String pkg) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
		return cn;
	}

	@Test
	public void openApp() throws Exception {
		Utils.setValue("current_id", "13700000017");
		// downloaders is static, so it is emptied before this test.
		MyApp.downloaders.clear();
		ComponentName cn = install("com.wondertek.wirelesscity");
		GridView g = grid();
		View v = g.getAdapter().getView(9, null, g);
		waitFor(() -> text(v, R.id.text).equals("掌上阅读"));
		// Cell 0's app is installed: the activity finishes at once, launches the app, and the open
		// is recorded with the user's number.
		g.performItemClick(null, 0, 0);
		assertTrue(open(next()).isFinishing());
		assertEquals(cn, next().getComponent());
		waitFor(() -> count("recordApp-new.jsp", "id=13700000017, ishot=0, name=智慧安徽") == 1);
		// Cell 9's app is not installed, so each open shows the download dialog: the negative
		// button closes it, the neutral one opens the app's web page and the positive one
		// downloads.
		g.performItemClick(null, 9, 9);
		Intent i = next();
		Activity d = open(i);
		assertEquals(app.getString(R.string.title_if_download), shadowOf(clickIn(AlertDialog.BUTTON_NEGATIVE)).getTitle());
		assertTrue(d.isFinishing());
		d = open(i);
		clickIn(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(d.isFinishing());
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().contains("getAppURL.jsp?id=13700000017&appID=31"));
		open(i);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification's id is the hash of the app's name.
		int id = "掌上阅读".hashCode();
		synchronized (server) { // holds the download back: its progress notification shows
			clickIn(AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> shadowOf(nm).getNotification(id) != null);
		}
		// Once the lock is released the download completes, its notification goes away, and the
		// saved file matches the server's bytes.
		waitFor(() -> shadowOf(nm).getNotification(id) == null);
		byte[] apk = new URL("http://203.0.113.70:8080/ymbserver/data/app_31.apk").openStream().readAllBytes();
		assertArrayEquals(apk, Files.readAllBytes(new File(Utils.getRootDir() + "/package/掌上阅读.apk").toPath()));
	}

	private void choose(PreferenceActivity p, String key, int item) {
		// Clearing broadcasts first means redrawn reads the one sent for this change.
		shadowOf(app).clearBroadcastIntents();
		ListView l = p.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) l.getAdapter().getItem(i)).getKey())) {
				l.performItemClick(null, i, i);
			}
		}
		idle();
		// An item of -1 answers no list dialog here, for a checkbox or for a dialog the test
		// inspects itself.
		if (item >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		idle();
	}

	/* The widget redrawn as the screen asked. Robolectric hands an activity's broadcast a context
	 * whose AppWidgetManager holds no widget, so the request is sent again through the app. */
	private View redrawn(int w) {
		// Index 0 is this change's broadcast, because choose cleared the older ones.
		Intent i = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Const.ACTION_FORCE_WIDGET_UPDATE, i.getAction());
		app.sendBroadcast(i);
		idle();
		return widgetView(w);
	}

	private void row(int position, String name, String url, String pkg, int hot) {
		DBHelper h = new DBHelper(app);
		// Writes a database row at the given grid position with a 4 x 4 bitmap as its icon and the
		// given hot flag.
		h.insertorupdate(position, name, url, 1, pkg, "", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), hot, position);
		h.close();
	}

	@Test
	public void settings() throws Exception {
		// The widget id links the views read through redrawn and widgetView to this widget.
		int w = placeWidget();
		PreferenceActivity p = (PreferenceActivity) tab(main(2, 0));
		choose(p, "my_app_0", -1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView l = d.getListView();
		// The my-app list offers 9 apps; item 3's icon is checked in the list and, once chosen for
		// slot 0, on the widget's view_btn_2.
		assertEquals(9, l.getAdapter().getCount());
		assertEquals(R.drawable.icon_1_3, res(l.getAdapter().getView(3, null, l), R.id.icon));
		shadowOf(d).clickOnItem(3);
		assertEquals("天翼空间", Utils.getValue(Const.KEY_MY_APP[0], ""));
		assertEquals(R.drawable.icon_1_3, res(redrawn(w), R.id.view_btn_2));
		// A database row at position 9 adds that app to the choices; item 0 is then that app, and
		// the widget's view_btn_4 shows its stored bitmap.
		row(9, "掌上阅读", "", "a.b", 0);
		choose(p, "my_app_2", 0);
		assertEquals("掌上阅读", Utils.getValue(Const.KEY_MY_APP[2], ""));
		assertTrue(((ImageView) redrawn(w).findViewById(R.id.view_btn_4)).getDrawable() instanceof BitmapDrawable);
		// A checkbox: one click turns it off.
		choose(p, "my_favor1", -1);
		assertFalse(Utils.getValue("my_favor1", true));
		// Item 3 of the speed list gives an interval of 10000 ms, through switchImageUpdateAlarm's
		// seconds-to-milliseconds step.
		choose(p, "ad_speed", 3);
		boolean found = false; // Robolectric keeps alarms per context: the screen's AlarmManager has it
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) p.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (Const.ACTION_WIDGET_UPDATE.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				assertEquals(10000, a.interval);
				found = true;
			}
		}
		assertTrue(found);
		// Colour item 2 writes a mask image to the app's files and shows the mask on the widget.
		choose(p, "background_color", 2);
		assertTrue(new File(app.getFilesDir(), "weather_clock_mask.png").exists());
		assertEquals(View.VISIBLE, redrawn(w).findViewById(R.id.view_weather_clock_mask).getVisibility());
		// Font size item 4 together with default_show_note makes a newly placed widget show the
		// note text with a size-20 span over its two characters.
		choose(p, "note_font_size", 4);
		choose(p, "default_show_note", -1);
		Utils.setValue(Const.KEY_NOTE_TEXT, "便签");
		Spanned note = (Spanned) ((TextView) widgetView(placeWidget()).findViewById(R.id.view_home_image)).getText();
		assertEquals("便签", note.toString());
		assertEquals(20, note.getSpans(0, 2, AbsoluteSizeSpan.class)[0].getSize());
	}

	private static void forgetDevice() {
		synchronized (server) {
			// Removes the device's number from the server's private loggedIn set while holding its
			// lock.
			ReflectionHelpers.<Set<String>>getField(server, "loggedIn").remove(DEVICE_NUMBER);
		}
	}

	/* The login tab on the device the gateway knows. The stand-in is made to forget that the
	 * device's number logged in (its state outlives tests), so the gateway fills the form. */
	private ScoreActivity loginForm() throws Exception {
		forgetDevice();
		ScoreActivity s = (ScoreActivity) tab(main(3, 0));
		// The form is ready once the number field holds DEVICE_NUMBER.
		waitFor(() -> text(s, R.id.mobile_number).equals(DEVICE_NUMBER));
		return s;
	}

	/* logged off, away to another tab and back: the form is filled by the gateway again */
	private static void reopenLoginForm(ScoreActivity s) throws Exception {
		Utils.setValue("current_id", "");
		forgetDevice();
		// Switching to the More tab and back makes the score tab load again.
		s.getParent().findViewById(R.id.more).performClick();
		s.getParent().findViewById(R.id.score).performClick();
		waitFor(() -> text(s, R.id.mobile_number).equals(DEVICE_NUMBER));
	}

	@Test
	public void login() throws Exception {
		ScoreActivity s = loginForm();
		String n = "13900000020";
		Button get = s.findViewById(R.id.regist_button);
		synchronized (server) { // the countdown runs while the request is on its way
			set(s, R.id.mobile_number, n);
			get.performClick();
			idle();
			// The countdown starts at 60 and the button stays disabled while it runs.
			assertEquals(app.getString(R.string.get_password_s) + "(60)", get.getText().toString());
			assertFalse(get.isClickable());
		}
		// Once the lock is released, the password request completes and a toast confirms it.
		waitFor(() -> ("密码已通过短信发送到" + n).equals(ShadowToast.getTextOfLatestToast()));
		set(s, R.id.password, server.getPassword(n));
		set(s, R.id.friend_number, "13900000021");
		set(s, R.id.user_city, "芜湖");
		s.findViewById(R.id.login_button).performClick();
		// A successful login stores the number as current_id and the chosen city, names the
		// recommender in a dialog and loads the score page for the number.
		waitFor(() -> Utils.getValue("current_id", "").equals(n));
		assertEquals("芜湖", Utils.getValue("city", ""));
		assertEquals("登录成功，推荐人13900000021将获得奖励积分", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(SCORE + n, url(s));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // closed with back; the next message is shown anew
		idle();
		// Second login: the form holds DEVICE_NUMBER, and only the friend number is changed.
		reopenLoginForm(s);
		set(s, R.id.friend_number, "13900000022");
		s.findViewById(R.id.login_button).performClick();
		waitFor(() -> Utils.getValue("current_id", "").equals(DEVICE_NUMBER));
		assertEquals("登录成功，推荐人13900000022将获得奖励积分", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		reopenLoginForm(s);
		synchronized (server) { // a fixed SMS password whose DES text begins with "+": +Zjix0cis40=
			ReflectionHelpers.<Map<String, String>>getField(server, "passwords").put("13900030015", "753690");
		}
		set(s, R.id.mobile_number, "13900030015");
		set(s, R.id.password, "753690");
		set(s, R.id.friend_number, "");
		// Logging in with that number and password, and no friend number, must still succeed.
		s.findViewById(R.id.login_button).performClick();
		waitFor(() -> Utils.getValue("current_id", "").equals("13900030015"));
		assertEquals(SCORE + "13900030015", url(s));
		forgetDevice();
	}

	@Test
	public void autoLogin() throws Exception {
		ScoreActivity s = loginForm();
		// The password field is filled with a fixed prefix followed by the last four digits of the
		// number, which substring(7) gives for an 11-digit number.
		assertEquals("153189" + DEVICE_NUMBER.substring(7), text(s, R.id.password));
		s.findViewById(R.id.login_button).performClick();
		waitFor(() -> Utils.getValue("current_id", "").equals(DEVICE_NUMBER));
		// After current_id is cleared, opening the tab again logs in without a tap and shows a
		// toast saying so.
		Utils.setValue("current_id", "");
		ScoreActivity again = (ScoreActivity) tab(main(3, 0));
		waitFor(() -> Utils.getValue("current_id", "").equals(DEVICE_NUMBER));
		assertEquals("CTWAP自动登录", ShadowToast.getTextOfLatestToast());
		assertEquals(SCORE + DEVICE_NUMBER, url(again));
		forgetDevice(); // as found, for the tests that want the login form
	}

	@Test
	public void score() throws Exception {
		String n = "13900000021";
		Utils.setValue("current_id", n);
		// A stored current_id opens the score page directly.
		ScoreActivity s = (ScoreActivity) tab(main(3, 0));
		assertEquals(SCORE + n, url(s));
		SensorManager sm = (SensorManager) s.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added so that a shake can be sent as sensor events.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		boolean won = false;
		for (int i = 0; i < 3 && !won; i++) { // every third draw wins
			s.findViewById(R.id.start_button).performClick();
			// The second draw is shaken by two accelerometer events with y 16 and 18; a listener
			// is registered only while a draw waits for its shake.
			if (i == 1) {
				for (float y : new float[] { 16, 18 }) {
					assertEquals(1, shadowOf(sm).getListeners().size());
					shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, y, 0 }).build());
				}
			} else {
				s.findViewById(R.id.shake_button).performClick();
			}
			// No listener remains after each draw.
			assertEquals(0, shadowOf(sm).getListeners().size());
			waitFor(() -> s.findViewById(R.id.zhongjiang_info).getVisibility() == View.VISIBLE);
			// Each result shows either the win text with the win image or the miss text with the
			// miss image.
			won = text(s, R.id.zhongjiang_info).equals("恭喜您抽中话费10元");
			assertEquals(won ? R.drawable.zhongle : R.drawable.meizhong, res(s.getWindow().getDecorView(), R.id.zhongjiang_image));
			assertTrue(won || text(s, R.id.zhongjiang_info).equals("很遗憾，没有抽中，再试一次吧"));
		}
		assertTrue(won);
		set(s, R.id.all_zhongjiang, "");
		((SlidingDrawer) s.findViewById(R.id.drawer)).open();
		// Opening the drawer reloads the winners list, with the number masked to its first three
		// and last four digits.
		waitFor(() -> text(s, R.id.all_zhongjiang).contains("139****0021 话费10元"));
		View share = s.findViewById(R.id.share_button);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// Sharing starts a chooser whose wrapped intent holds the text to share, and the share is
		// reported to the server once.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_zzb_yaojiang), send.getStringExtra(Intent.EXTRA_TEXT));
		waitFor(() -> count("score/shareYaojiang.jsp", n) == 1);
		List<JsResult> confirmed = new ArrayList<>();
		JsResult a = new JsResult(confirmed::add), b = new JsResult(confirmed::add), c = new JsResult(confirmed::add);
		WebView web = s.findViewById(R.id.webView);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Messages are split at "|" into a title and a text: the title popup gives a toast and a
		// cancel, any other alert shows a dialog whose positive button confirms, and a confirm
		// answered with the neutral button is cancelled.
		chrome.onJsAlert(web, SCORE, "popup|已兑换", a);
		assertEquals("已兑换", ShadowToast.getTextOfLatestToast());
		chrome.onJsAlert(web, SCORE, "提示|积分不足", b);
		assertEquals("积分不足", shadowOf(clickIn(AlertDialog.BUTTON_POSITIVE)).getMessage());
		chrome.onJsConfirm(web, SCORE, "兑换|确定兑换吗", c);
		assertEquals("兑换", shadowOf(clickIn(AlertDialog.BUTTON_NEUTRAL)).getTitle());
		assertEquals(Arrays.asList(b), confirmed);
		assertTrue(shadowOf(a).wasCancelled() && shadowOf(c).wasCancelled());
	}

	@Test
	public void more() {
		// Five rows, each with its title and icon, and each opening its own screen.
		ListView l = tab(main(4, 0)).findViewById(R.id.listview);
		int[] titles = { R.string.city, R.string.user, R.string.dlmanager, R.string.update, R.string.help };
		int[] icons = { R.drawable.city_item, R.drawable.user_item, R.drawable.dlmanager_item, R.drawable.update_item,
				R.drawable.help_item };
		Class<?>[] screens = { CityManagerActivity.class, UserManagerActivity.class, DownloadManagerActivity.class,
				UpdatePackageActivity.class, HelpActivity.class };
		assertEquals(5, l.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			View row = l.getAdapter().getView(i, null, l);
			assertEquals(app.getString(titles[i]), text(row, R.id.text));
			assertEquals(icons[i], res(row, R.id.icon));
			l.performItemClick(row, i, i);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
	}

	// rule: ScoreActivity's number, password and friend-number checks; a wrong password (DES) refused
	@Test
	public void loginChecks() throws Exception {
		ScoreActivity s = loginForm();
		String n = "13900000030";
		// Each case holds a number, a password, a friend number and the expected toast: an empty
		// number, one not starting with 1, or one of only 10 digits; an empty password; a friend
		// number with the same faults; and a friend number equal to the user's.
		Object[][] cases = { { "", "a", "", R.string.input_number }, { "23900000030", "a", "", R.string.input_number },
				{ "1390000003", "a", "", R.string.input_number }, { n, "", "", R.string.input_password },
				{ n, "a", "23900000031", R.string.input_friend_number }, { n, "a", "1390000003", R.string.input_friend_number },
				{ n, "a", n, R.string.friend_number_same } };
		for (Object[] c : cases) {
			set(s, R.id.mobile_number, (String) c[0]);
			set(s, R.id.password, (String) c[1]);
			set(s, R.id.friend_number, (String) c[2]);
			// Resetting the toasts makes the latest one come from this click.
			ShadowToast.reset();
			s.findViewById(R.id.login_button).performClick();
			assertEquals(app.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
		}
		// The last case leaves a valid number in the field, so a real password is sent; a wrong
		// one is then refused by the server and current_id stays empty.
		s.findViewById(R.id.regist_button).performClick();
		waitFor(() -> ("密码已通过短信发送到" + n).equals(ShadowToast.getTextOfLatestToast()));
		set(s, R.id.friend_number, "");
		set(s, R.id.password, "abcdef");
		s.findViewById(R.id.login_button).performClick();
		waitFor(() -> "密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", Utils.getValue("current_id", ""));
	}

	// rule: ShareYaojiangThread, at most five reports a day
	@Test
	public void shareFiveADay() throws Exception {
		// share_yaojiang_info holds a day and a count joined by a dash.
		String n = "13900000040", today = Utils.getCurrentDay();
		Utils.setValue("current_id", n);
		View share = tab(main(3, 0)).findViewById(R.id.share_button);
		// Each step gives the stored value before a share, the value after it and the total number
		// of reports so far: a count of 4 today becomes 5 and reports; 5 today stays and does not
		// report; a count from another day restarts at 1 and reports.
		String[][] steps = { { today + "-4", today + "-5", "1" }, { today + "-5", today + "-5", "1" },
				{ "20000101-5", today + "-1", "2" } };
		for (String[] st : steps) {
			Utils.setValue("share_yaojiang_info", st[0]);
			share.performClick();
			// The share runs on a ShareYaojiangThread, and joining every live one waits for its
			// write and its request.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof ScoreActivity.ShareYaojiangThread) {
					t.join();
				}
			}
			assertEquals(st[1], Utils.getValue("share_yaojiang_info", ""));
			assertEquals(Integer.parseInt(st[2]), count("score/shareYaojiang.jsp", n));
		}
	}

	private Activity select(int index) {
		// Reset so that any dialog seen afterwards comes from this selection.
		ShadowAlertDialog.reset();
		return open(new Intent(app, DownloadAndInstallActivity.class).putExtra("appIndex", index));
	}

	// rule: AllApp.processSelect's choice of web page, launch, download dialog or error
	@Test
	public void processSelectChoice() {
		// Two database rows: position 9 is a hot app with a page whose package gets installed, and
		// position 10 has neither a page nor an installed package.
		row(9, "掌上阅读", "http://a.example/d.jsp?id=31", "com.example.reader", 1);
		row(10, "无名", "", "com.example.none", 0);
		ComponentName cn = install("com.example.reader");
		assertTrue(select(6).isFinishing()); // not an app: its page
		assertEquals("http://www.51yuyi.com", next().getDataString());
		select(9); // hot, first visit: its page (offering the download) though installed
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(next());
		// Selecting position 9 a second time launches the installed app without a dialog.
		assertTrue(select(9).isFinishing());
		assertEquals(cn, next().getComponent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		select(1); // not installed, "?id=": the download dialog
		assertEquals(app.getString(R.string.title_if_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(select(10).isFinishing()); // not installed, no page
		assertEquals(app.getString(R.string.error_not_found_app), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
