package com.sun.ymb;

import android.app.Activity;
import android.os.Bundle;

/*
 * opens the app of the grid at "appIndex": AllApp shows its dialog here and finishes this activity
 */
public class DownloadAndInstallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int index = getIntent().getIntExtra("appIndex", -1);
		Utils.LogInfo("DownloadAndInstall:" + index);
		AllApp.processSelect(this, index);
	}
}
