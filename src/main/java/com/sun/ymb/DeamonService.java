/*
 * A started service that offers no binding; on each start it logs and runs
 * Utils.checkWeatherAdPackage, and START_STICKY asks the system to restart it after it is killed.
 */
package com.sun.ymb;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DeamonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.LogInfo("DeamonService onStartCommand");
		Utils.checkWeatherAdPackage(this);
		return START_STICKY;
	}
}
