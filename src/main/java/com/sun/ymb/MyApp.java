package com.sun.ymb;

import android.app.Application;

import com.bralalio.service.Downloader;

import java.util.HashMap;

/**
 * Keeps app-wide state in static fields: the instance itself (set in onCreate and null before it),
 * the downloader of each url, and a download state and text.
 */
public class MyApp extends Application {
	private static MyApp mInstance = null;
	// running downloads by url
	public static HashMap<String, Downloader> downloaders = new HashMap<String, Downloader>();
	// UpdatePackageActivity's state, 0 = connecting
	public static int downloadState = 0;
	public static String downloadText = "";

	public static MyApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}
}
