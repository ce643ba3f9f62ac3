/*
 * Shows today's weather and a two-day forecast from comma-separated values in stored settings. It
 * redraws when the "ymb.action.FORCE_WIDGET_UPDATE" broadcast arrives. The update button starts a
 * CheckVersionThread, and its pressed icon and status text stay until that broadcast restores
 * them. The receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly
 * as long as the activity.
 */
package com.sun.ymb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WeatherInfoActivity extends Activity implements View.OnClickListener {
	private TextView mWeather;
	private TextView mTemp;
	private ImageView mWeatherIcon;
	private TextView mDay1;
	private TextView mWeather1;
	private TextView mTemp1;
	private TextView mDay2;
	private TextView mWeather2;
	private TextView mTemp2;
	private ImageView mUpdate;
	private TextView mUpdateTime;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("");
		setContentView(R.layout.weather_info);		

		mUpdate = (ImageView) findViewById(R.id.update_btn);
		mUpdate.setOnClickListener(this);

		mWeather = (TextView) findViewById(R.id.weather);
		mTemp = (TextView) findViewById(R.id.temp);
		mWeatherIcon = (ImageView) findViewById(R.id.weather_icon);
		
		mDay1 = (TextView) findViewById(R.id.day1);
		mWeather1 = (TextView) findViewById(R.id.day1_weather);
		mTemp1 = (TextView) findViewById(R.id.day1_temp);
		
		mDay2 = (TextView) findViewById(R.id.day2);
		mWeather2 = (TextView) findViewById(R.id.day2_weather);
		mTemp2 = (TextView) findViewById(R.id.day2_temp);
		
		mUpdateTime = (TextView) findViewById(R.id.update_date);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ymb.action.FORCE_WIDGET_UPDATE");
		registerReceiver(boroadcastReceiver, intentFilter);

		// Shows the stored data at once, without waiting for a broadcast.
		display();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(boroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v == mUpdate) {
			mUpdate.setImageResource(R.drawable.update_pressed);
			mUpdateTime.setText(R.string.now_update_weather);
			Thread checkVersionThread = new CheckVersionThread(
					WeatherInfoActivity.this, "CHECK_VERSION_FROM_SERVICE");
			checkVersionThread.start();
		}
	}

	private BroadcastReceiver boroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Utils.LogInfo("weather info receive Action: " + action);

			if (action.equals("ymb.action.FORCE_WIDGET_UPDATE")) {
				// On failure only the old update time and the normal button icon come back; the
				// shown weather is left as it was.
				if(GetWeather.bSuccess) {
					display();
				} else {
					mUpdateTime.setText(Utils.getValue("weather_update", ""));
					mUpdate.setImageResource(R.drawable.update);
				}
			}	
		}
	};	

	private void display() {			
		try {
			// Each entry is stored as three comma-separated fields; for today these are weather,
			// temperature and icon name, and the default "0,0,0" marks that no data exists yet.
			String[] data = Utils.getValue("today_weather", "0,0,0").split(",");
			String weather = data[0];
			String temp = data[1];
			String icon = data[2];
			String updateTime = Utils.getValue("weather_update", "");

			// With icon "0", only the update time and button are refreshed, and the weather views
			// keep their layout contents.
			if (!icon.equals("0")) {
				TextView city = (TextView) findViewById(R.id.city_name);
				city.setText(Utils.getValue("city", "合肥"));
				String[] day1 = Utils.getValue("day1_weather", "0,0,0").split(",");
				String[] day2 = Utils.getValue("day2_weather", "0,0,0").split(",");

				mWeather.setText(weather);
				mTemp.setText(temp);
				// The icon field is a drawable resource name in this package and is resolved at
				// run time.
				int imgid = getResources().getIdentifier(icon, "drawable", "com.sun.ymb");
				mWeatherIcon.setImageResource(imgid);
				mDay1.setText(day1[0]);
				mWeather1.setText(day1[1]);
				mTemp1.setText(day1[2]);
				mDay2.setText(day2[0]);
				mWeather2.setText(day2[1]);
				mTemp2.setText(day2[2]);
			}
			mUpdateTime.setText(updateTime);
			mUpdate.setImageResource(R.drawable.update);
		} catch(Exception e) {}
	}
}
