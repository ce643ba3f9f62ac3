package com.sun.ymb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ymbserver.YmbServer;

/**
 * Every test runs the app under Robolectric against the stand-in server of stubs/, which the JVM
 * proxy setting points at (as the README's start does).
 */
@RunWith(YmbTestRunner.class)
public abstract class AppTestBase {
	/** the device's own number, known to the stand-in's carrier gateway */
	protected static final String DEVICE_NUMBER = "18955550001";
	protected static YmbServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new YmbServer(0, new File("stubs/ymbserver/ymbserver-data.txt"), DEVICE_NUMBER);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds (the app's threads answer through it); fails after 15 s. */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", cond.call());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Places the widget as the home screen does; its views as drawn come from widgetView(id). */
	protected int placeWidget() {
		int id = widgets().createWidget(WidgetProvider.class, R.layout.widget_main);
		idle();
		return id;
	}

	protected View widgetView(int id) {
		return widgets().getViewFor(id);
	}

	/** A tap or alarm of the widget: the broadcast it registered. */
	protected void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}
}
