/*
 * Drives the app's secondary screens, its Downloader, upload and weather code against the
 * YmbServer from AppTestBase, checking what they show and what they store. Tests steer the network
 * through http.proxyPort, either to a second YmbServer or to a closed port, and restore it in
 * finally so that later tests reach the main server again. Download rows are read straight from
 * the download_info table. Most tests end with settle(), so the once-a-day background download has
 * finished before the next test starts. Static state in MyApp and GetWeather is reset by the tests
 * that rely on it.
 */
package com.sun.ymb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralalio.DBHelper.DBHelper;
import com.bralalio.dao.Dao;
import com.bralalio.entity.DownloadInfo;
import com.bralalio.entity.LoadInfo;
import com.bralalio.service.Downloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ymbserver.YmbServer;

/** The screens that MoreActivity, the widget and the notifications open, and the rules under them. */
public class ScreenJobsTest extends AppTestBase {
	/**
	 * A package served at 81920 bytes, the size the paused-download setup and the resume checks
	 * are built around.
	 */
	static final String APP31 = "http://203.0.113.70:8080/ymbserver/data/app_31.apk";

	/** the body of url, fetched through the proxy (the stand-in) */
	static byte[] get(String url) throws Exception {
		// The connection goes through the proxy system properties, so it reads whatever the
		// currently selected server returns; callers use the result as a package's expected bytes.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	static void proxy(int port) {
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Binds an ephemeral port and closes the socket at once, leaving a port with no listener;
	 * pointing the proxy there makes connections fail.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Returns the first download_info row for url as {thread_id, start_pos, end_pos,
	 * compelete_size, row count}, or null when no row exists; the count lets a test see that no
	 * duplicate row was saved.
	 */
	int[] row(String url) {
		try (DBHelper h = new DBHelper(app); Cursor c = h.getReadableDatabase().rawQuery(
				"select thread_id,start_pos,end_pos,compelete_size from download_info where url=?", new String[] { url })) {
			return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getCount() } : null;
		}
	}

	/** a download paused at 40000 of 81920 bytes, as Downloader leaves it */
	File pausedDownload() throws Exception {
		Dao dao = new Dao(app);
		// One thread covers bytes 0..81919 (81920 bytes) with 40000 done, so the saved progress is
		// 40000/81920 = 0.488, shown as 48%.
		dao.saveInfos(List.of(new DownloadInfo(0, 0, 81919, 40000, APP31, "app_31")));
		dao.closeDb();
		File f = new File(Utils.getRootDir() + "/package/app_31.apk");
		f.getParentFile().mkdirs();
		// The file gets the real first 40000 bytes of the package, then is stretched to the full
		// 81920, like a partly written download whose tail is still empty.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.write(Arrays.copyOf(get(APP31), 40000));
			raf.setLength(81920);
		}
		return f;
	}

	@Test
	public void downloadManagerResumesPausesAndInstalls() throws Exception {
		// downloaders is static in MyApp, so clearing it keeps entries left by earlier tests out
		// of this screen.
		MyApp.downloaders.clear();
		pausedDownload();
		Activity a;
		ListView list;
		synchronized (server) { // the stand-in holds its answer until the pause
			a = Robolectric.buildActivity(DownloadManagerActivity.class, new Intent(app, DownloadManagerActivity.class)).setup().get();
			list = a.findViewById(R.id.listview);
			// Waiting for isdownloading while the lock is held puts the row on screen before any
			// new byte arrives, so it still shows 48%.
			waitFor(() -> list.getChildCount() == 1 && MyApp.downloaders.get(APP31).isdownloading());
			assertEquals("app_31 48% 暂停", String.join(" ", text(list, R.id.name), text(list, R.id.percent), text(list, R.id.btn)));
			// The pause click happens before the server's reply is released; the button text flips
			// to the resume label at once.
			list.findViewById(R.id.btn).performClick();
			assertEquals("继续", text(list, R.id.btn));
		}
		ProgressBar bar = list.findViewById(R.id.progressbar);
		waitFor(() -> bar.getProgress() > 40000);
		// The saved compelete_size must stay below the full size and match the bar, and the
		// percent uses the same float formula, e.g. 60000 gives (int)(73.24) = 73%.
		int done = row(APP31)[3];
		assertTrue(done < 81920);
		assertEquals(done, bar.getProgress());
		assertEquals((int) ((float) done / 81920 * 100) + "%", text(list, R.id.percent));
		// No install intent is started while the file is incomplete.
		assertNull(shadowOf(app).peekNextStartedActivity());

		// With the proxy on a closed port, resuming fails: the button first shows the pause label,
		// then falls back to resume with the network error toast.
		proxy(closedPort());
		try {
			list.findViewById(R.id.btn).performClick();
			assertEquals("暂停", text(list, R.id.btn));
			waitFor(() -> text(list, R.id.btn).equals("继续"));
			assertEquals(a.getString(R.string.network_conn_error), ShadowToast.getTextOfLatestToast());
		} finally {
			proxy(server.getPort());
		}
		// Resuming through the real server runs to the end, which starts the package installer and
		// removes the download_info row.
		list.findViewById(R.id.btn).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/package/app_31.apk"));
		assertEquals("100%", text(list, R.id.percent));
		assertNull(row(APP31));
	}

	// rule: each download's progress goes to its own row, with the list scrolled
	@Test
	public void downloadProgressFollowsTheScrolledList() throws Exception {
		MyApp.downloaders.clear();
		// Ten downloads, more than fit on screen, each saved as one untouched range 0..size-1,
		// e.g. app_32 as 0..102399.
		String[] names = { "app_31", "app_32", "app_72", "app_1", "app_2", "app_39", "app_37", "app_68", "app_79", "ymb_2" };
		int[] sizes = { 81920, 102400, 65536, 71680, 76800, 61440, 56320, 66560, 51200, 153600 };
		Dao dao = new Dao(app);
		for (int i = 0; i < names.length; i++) {
			dao.saveInfos(List.of(new DownloadInfo(0, 0, sizes[i] - 1, 0, Const.WEBSITE + "/data/" + names[i] + ".apk", names[i])));
		}
		dao.closeDb();
		// Only the package directory is made; the downloads create the files.
		new File(Utils.getRootDir() + "/package").mkdirs();
		ListView list;
		synchronized (server) { // the downloads wait until the list is scrolled to its end
			list = Robolectric.buildActivity(DownloadManagerActivity.class, new Intent(app, DownloadManagerActivity.class)).setup().get()
					.findViewById(R.id.listview);
			waitFor(() -> list.getCount() == names.length);
			// A first visible position above 0 proves that the list really scrolled while the
			// replies were held, so row views now sit at other positions.
			list.setSelection(names.length - 1);
			idle();
			assertTrue(list.getFirstVisiblePosition() > 0);
		}
		// Passes only when every visible row reaches 100%.
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (!text(list.getChildAt(i), R.id.percent).equals("100%")) {
					return false;
				}
			}
			return true;
		});
	}

	/** the once-a-day background download that the version check starts has saved its day */
	void settle() throws Exception {
		// KEY_DOWNLOAD_INFO holds "day-count", as the upload test shows, so a prefix of today's
		// day means the background write has happened.
		waitFor(() -> Utils.getValue(Const.KEY_DOWNLOAD_INFO, "").startsWith(Utils.getCurrentDay()));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window so that ids inside any layout are found.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void cityManagerChoosesCityAndUpdatesWeather() throws Exception {
		Activity a = Robolectric.buildActivity(CityManagerActivity.class, new Intent(app, CityManagerActivity.class)).setup().get();
		assertEquals("合肥", text(a, R.id.user_city));
		// A bare ACTION_DOWN at (5,5) opens the list dialog; idle then runs what it posted.
		a.findViewById(R.id.user_city).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Item 7, the eighth entry, stores its city, shows it on screen and fetches its weather
		// from the server.
		shadowOf(d).clickOnItem(7);
		idle();
		assertEquals("安庆", Utils.getValue("city", ""));
		assertEquals("安庆", text(a, R.id.user_city));
		assertEquals("雷阵雨,8~15℃,d4", Utils.getValue("today_weather", ""));
	}

	@Test
	public void userManagerShowsNumberAndLogsOff() throws Exception {
		// The screen reads the number from current_id, and logging off empties it.
		Utils.setValue("current_id", DEVICE_NUMBER);
		Activity a = Robolectric.buildActivity(UserManagerActivity.class, new Intent(app, UserManagerActivity.class)).setup().get();
		assertEquals(DEVICE_NUMBER, text(a, R.id.number));
		a.findViewById(R.id.logoff_button).performClick();
		assertEquals("", Utils.getValue("current_id", "x"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Logging off opens tab 3 of MainActivity and finishes this screen.
		assertEquals(3, next.getIntExtra("crntTab", -1));
		assertTrue(a.isFinishing());
	}

	/** a second stand-in on a copy of the data file with one text replaced */
	static YmbServer standIn(String from, String to) throws Exception {
		// A temp copy leaves the shared data file unchanged for the main server, and deleteOnExit
		// removes the copy when the JVM ends.
		File data = File.createTempFile("ymb", ".txt");
		data.deleteOnExit();
		Files.writeString(data.toPath(), Files.readString(new File("stubs/ymbserver/ymbserver-data.txt").toPath()).replace(from, to));
		// Port 0 takes any free port; callers read it with getPort and must stop the server
		// themselves.
		return new YmbServer(0, data, null);
	}

	@Test
	public void updateDownloadsWithNotificationAndInstalls() throws Exception {
		// downloadState is static, and 0 lets the screen start a fresh check.
		MyApp.downloadState = 0;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// packages come from a second stand-in, which the test can hold back
		YmbServer packages = new YmbServer(0, new File("stubs/ymbserver/ymbserver-data.txt"), null);
		ProxySelector all = ProxySelector.getDefault();
		// Routes by URL path: .apk requests go to the packages server and everything else goes to
		// the main one; the selector is JVM-wide, hence the restore in finally.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				int port = uri.getPath().endsWith(".apk") ? packages.getPort() : server.getPort();
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Activity a;
			// Holding packages' lock holds back the package reply, so the notification and the
			// downloading text can be checked while the download waits.
			synchronized (packages) {
				a = Robolectric.buildActivity(UpdatePackageActivity.class, new Intent(app, UpdatePackageActivity.class)).setup().get();
				waitFor(() -> shadowOf(nm).getNotification(R.string.notice_check_update) != null);
				assertEquals(a.getString(R.string.text_downloading), text(a, R.id.text));
			}
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(Utils.getRootDir() + "/package/InstallUpdate.apk");
			assertEquals(apk.getPath(), install.getData().getPath());
			// The saved InstallUpdate.apk must equal ymb_2.apk as served, byte for byte.
			assertArrayEquals(get(Const.WEBSITE + "/data/ymb_2.apk"), Files.readAllBytes(apk.toPath()));
			waitFor(a::isFinishing);
			settle();
		} finally {
			ProxySelector.setDefault(all);
			packages.stop();
		}
	}

	// the answers that end the check
	@Test
	public void updateUpToDateOrUnreachableShowsMessageAndFinishes() throws Exception {
		// Data with version 1 in place of 2 makes the check find nothing newer.
		YmbServer current = standIn("version|2|", "version|1|");
		try {
			// Two rounds, first a server with no newer version, then a closed port; both must
			// finish the activity with a toast and leave downloadState at 0.
			for (int port : new int[] { current.getPort(), closedPort() }) {
				proxy(port);
				MyApp.downloadState = 0;
				Activity a = Robolectric.buildActivity(UpdatePackageActivity.class, new Intent(app, UpdatePackageActivity.class)).setup().get();
				waitFor(a::isFinishing);
				assertEquals(a.getString(port == current.getPort() ? R.string.text_no_need_update : R.string.text_connect_failed),
						ShadowToast.getTextOfLatestToast());
				assertEquals(0, MyApp.downloadState);
				settle();
			}
		} finally {
			proxy(server.getPort());
			current.stop();
		}
	}

	// back during the download
	@Test
	public void updateBackDuringDownloadAsksStopOrHide() throws Exception {
		// State 4 with a text marks an update already downloading, and the screen shows that text
		// instead of starting a check.
		MyApp.downloadState = 4;
		MyApp.downloadText = "下载中(10K / 150K)";
		Activity a = Robolectric.buildActivity(UpdatePackageActivity.class, new Intent(app, UpdatePackageActivity.class)).setup().get();
		assertEquals("下载中(10K / 150K)", text(a, R.id.text));
		// onKeyDown returns true, consuming back, and asks whether to stop the download, with hide
		// as the negative button.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.text_confirm_stop_download), shadowOf(d).getMessage().toString());
		assertEquals(a.getString(R.string.btn_hide), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Confirming stop sets downloadState to 7; it is reset to 0 afterwards because the field
		// is static.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(7, MyApp.downloadState);
		MyApp.downloadState = 0;
	}

	@Test
	public void helpShowsTheAssetPage() throws Exception {
		Activity a = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
		// Only the URL handed to the WebView is checked, along with the asset being present and
		// non-empty.
		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(app.getAssets().open("help/index.html").readAllBytes().length > 0);
	}

	@Test
	public void weatherScreenShowsThreeDaysAfterRefresh() throws Exception {
		Utils.setValue("city", "蚌埠");
		// With bSuccess false the screen starts blank until the refresh button fetches the
		// weather.
		GetWeather.bSuccess = false;
		Intent intent = new Intent(app, WeatherInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity a = Robolectric.buildActivity(WeatherInfoActivity.class, intent).setup().get();
		assertEquals("", text(a, R.id.weather));
		a.findViewById(R.id.update_btn).performClick();
		assertEquals(a.getString(R.string.now_update_weather), text(a, R.id.update_date));
		waitFor(() -> text(a, R.id.weather).length() > 0);
		assertEquals("蚌埠 阴 1~9℃ 明天 小雪 -2~3℃ 后天 晴 0~8℃ 12月17日 08:00", String.join(" ", text(a, R.id.city_name),
				text(a, R.id.weather), text(a, R.id.temp), text(a, R.id.day1), text(a, R.id.day1_weather), text(a, R.id.day1_temp),
				text(a, R.id.day2), text(a, R.id.day2_weather), text(a, R.id.day2_temp), text(a, R.id.update_date)));
		settle();
	}

	@Test
	public void noteSavedShowsOnWidgetInFontSize() throws Exception {
		// The font size pref is stored as a string and comes back as an AbsoluteSizeSpan of size
		// 24 on the widget's note.
		Utils.setValue("note_font_size", "24");
		int id = placeWidget();
		broadcast("ymb.action.PRESS_BUTTON_5");
		Activity a = Robolectric.buildActivity(NoteEditActivity.class, new Intent(app, NoteEditActivity.class)).setup().get();
		((TextView) a.findViewById(R.id.note)).setText("买牛奶");
		a.findViewById(R.id.save_button).performClick();
		idle();
		assertTrue(a.isFinishing());
		// view_home_image is read as a TextView here; the note arrives as spanned text.
		CharSequence note = ((TextView) widgetView(id).findViewById(R.id.view_home_image)).getText();
		assertEquals("买牛奶", note.toString());
		AbsoluteSizeSpan[] spans = ((Spanned) note).getSpans(0, note.length(), AbsoluteSizeSpan.class);
		assertEquals(24, spans[0].getSize());
		settle();
	}

	@Test
	public void backgroundChecksNotifyNewAdAndNewVersion() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// startCommand(0, 1) passes flags 0 and start id 1.
		Robolectric.buildService(DeamonService.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(nm).getNotification(R.string.ad_name_1) != null
				&& shadowOf(nm).getNotification(R.string.notice_check_update) != null);
		// The intents saved inside each notification's PendingIntent show where a tap goes; the ad
		// notification opens tab 0 of MainActivity with ad index 1.
		Intent ad = shadowOf(shadowOf(nm).getNotification(R.string.ad_name_1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals(0, ad.getIntExtra("crntTab", -1));
		assertEquals(1, ad.getIntExtra("adIndex", -1));
		Intent update = shadowOf(shadowOf(nm).getNotification(R.string.notice_check_update).contentIntent).getSavedIntent();
		assertEquals(UpdatePackageActivity.class.getName(), update.getComponent().getClassName());
		settle();
	}

	@Test
	public void adPageShowsTheAdAddressAndCloses() throws Exception {
		String url = "http://203.0.113.70:8080/ymbserver/page/ad_1.html";
		Activity a = Robolectric.buildActivity(AdDetailActivity.class, new Intent(app, AdDetailActivity.class).putExtra("url", url)).setup().get();
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		a.findViewById(R.id.close_button).performClick();
		assertTrue(a.isFinishing());
	}

	// rule: Downloader's ranges, resume from saved rows; Dao's first-download answer
	@Test
	public void downloaderSavesRangesAndResumes() throws Exception {
		String url32 = Const.WEBSITE + "/data/app_32.apk";
		Downloader first = new Downloader(url32, "app_32", 1, app, null);
		// No download info exists before the first download.
		assertNull(first.getDownloaderInfors());
		synchronized (server) { // a second call while the first download is still connecting starts nothing
			first.download();
			waitFor(first::isdownloading);
			first.download();
		}
		// All 102400 bytes end up in one row covering 0..102399.
		waitFor(() -> row(url32) != null && row(url32)[3] == 102400);
		assertArrayEquals(new int[] { 0, 0, 102399, 102400, 1 }, row(url32));
		assertArrayEquals(get(url32), Files.readAllBytes(new File(Utils.getRootDir() + "/package/app_32.apk").toPath()));
		LoadInfo info = first.getDownloaderInfors();
		// fileSize and complete are private fields of LoadInfo, so they are read by reflection.
		assertEquals("102400 102400", field(info, "fileSize") + " " + field(info, "complete"));

		File f31 = pausedDownload();
		// A new Downloader on the same url picks up the saved row and fetches from byte 40000 on;
		// the finished file then equals the served package.
		Downloader resumed = new Downloader(APP31, "app_31", 1, app, null);
		resumed.download();
		waitFor(() -> row(APP31)[3] >= 81920);
		assertArrayEquals(get(APP31), Files.readAllBytes(f31.toPath()));
	}

	/**
	 * Looks only at fields declared by the object's own class, so inherited fields throw
	 * NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// rule: UploadDataThread resets the day records only on the server's OK
	@Test
	public void uploadResetsDayRecordsOnlyOnOk() throws Exception {
		// Both records are "day-number" strings.
		Utils.setValue(Const.KEY_DOWNLOAD_INFO, "20240101-5000");
		Utils.setValue(Const.KEY_DURATION_INFO, "20240101-30");
		// run() is called directly, so the upload runs on the test thread and its effect can be
		// checked right after.
		new UploadDataThread(DEVICE_NUMBER, "20240102").run();
		// On OK the download count is zeroed but keeps its day, while the duration record takes
		// the given day 20240102.
		assertEquals("20240101-0", Utils.getValue(Const.KEY_DOWNLOAD_INFO, ""));
		assertEquals("20240102-0", Utils.getValue(Const.KEY_DURATION_INFO, ""));
		// A later write stamps the download record with 20240102; waiting for it keeps that write
		// out of the second half.
		waitFor(() -> Utils.getValue(Const.KEY_DOWNLOAD_INFO, "").startsWith("20240102-"));

		Utils.setValue(Const.KEY_DOWNLOAD_INFO, "20240102-5000");
		Utils.setValue(Const.KEY_DURATION_INFO, "20240101-30");
		// With the server unreachable, both records stay exactly as they were set.
		proxy(closedPort());
		try {
			new UploadDataThread(DEVICE_NUMBER, "20240102").run();
		} finally {
			proxy(server.getPort());
		}
		assertEquals("20240102-5000", Utils.getValue(Const.KEY_DOWNLOAD_INFO, ""));
		assertEquals("20240101-30", Utils.getValue(Const.KEY_DURATION_INFO, ""));
	}

	// rule: GetWeather stores the four parts for a known city only
	@Test
	public void weatherParsedForKnownCityOnly() throws Exception {
		// For a known city, today's weather, the next two days and the update time are all stored.
		GetWeather.updateData(app, "淮南");
		assertTrue(GetWeather.bSuccess);
		assertEquals("小雨,2~8℃,d7|明天,多云,3~10℃|后天,晴,2~11℃|12月17日 08:00", String.join("|", Utils.getValue("today_weather", ""),
				Utils.getValue("day1_weather", ""), Utils.getValue("day2_weather", ""), Utils.getValue("weather_update", "")));
		// For a city the data lacks, bSuccess is false and the earlier values are left in place.
		GetWeather.updateData(app, "黄山");
		assertFalse(GetWeather.bSuccess);
		assertEquals("小雨,2~8℃,d7", Utils.getValue("today_weather", ""));
	}
}
