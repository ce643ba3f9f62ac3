package com.sun.ymb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ymbserver.YmbServer;

/**
 * The app's start (README): the stand-in server of stubs/ on a free port, the JVM proxy setting
 * pointed at it, then the launcher (MainActivity) and the widget (WidgetProvider placed through
 * AppWidgetManager), printing what each shows. Not part of the test run.
 */
@RunWith(YmbTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		YmbServer server = new YmbServer(0, new File("stubs/ymbserver/ymbserver-data.txt"), null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			settle();
			System.out.println("== launcher (MainActivity)");
			print(main.getWindow().getDecorView(), "");

			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
			int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
			settle();
			System.out.println("== widget (WidgetProvider)");
			print(widgets.getViewFor(id), "");
		} finally {
			server.stop();
		}
	}

	/** Lets the app's background threads answer, then runs what they posted to the main thread. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && !name.equals("") && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			if (res > 0) {
				System.out.println(indent + name + ": @drawable/" + view.getResources().getResourceEntryName(res));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
