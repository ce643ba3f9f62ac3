/*
 * Draws and drives a home-screen widget that shows city weather, a clock built from digit images,
 * five bottom buttons and a large upper area. What the upper area shows depends on the selected
 * button: rotating ad images, an app banner, or the notes text. Every broadcast enters through
 * onReceive. Alarm actions redraw the widget or record usage. Tap actions open activities or
 * change the selected button, which is stored through Utils under KEY_CRNT_BTN. showWidget builds
 * a fresh RemoteViews each time, registers click handlers on it and pushes it to every instance of
 * this provider. Ad rotation counters live in static fields for as long as the process lives.
 */
package com.sun.ymb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class WidgetProvider extends AppWidgetProvider {
	protected final static int CHECK_HOME_AD_DONE = 1;
	/**
	 * Stored key for the selected button index, 0 to 4; showWidget and the home-image tap both
	 * read it, falling back to Utils.getDefaultBtn().
	 */
	protected final static String KEY_CRNT_BTN = "current_button";
	/**
	 * Stored key for the last drawn date and minute string; clock alarms redraw only when the
	 * current string differs from it.
	 */
	protected final String KEY_CURRENT_TIME = "current_time";
	final private int BTN_NUM = 5;
	/**
	 * Bottom button views, indexed 0 to 4 like BTN_TOP_VIEWS, SELECTOR_VIEWS and BTN_ACTIONS;
	 * showWidget gives slot 0 the ad icon, slots 1 to 3 favourite-app icons and slot 4 the notes
	 * icon.
	 */
	final private int[] BTN_VIEWS = {R.id.view_btn_1, R.id.view_btn_2, R.id.view_btn_3, R.id.view_btn_4, R.id.view_btn_5};
	final private int[] BTN_TOP_VIEWS = {R.id.view_btn_s_1, R.id.view_btn_s_2, R.id.view_btn_s_3, R.id.view_btn_s_4, R.id.view_btn_s_5};
	/**
	 * Indexed by a single decimal digit, so showWidget must only pass values 0 to 9.
	 */
	final private int[] DIGITAL_IMAGE = {R.drawable.nw0, R.drawable.nw1, R.drawable.nw2, R.drawable.nw3, R.drawable.nw4, R.drawable.nw5, R.drawable.nw6, R.drawable.nw7, R.drawable.nw8, R.drawable.nw9};
	/**
	 * Four built-in home images; every lookup wraps the ad counter with modulo 4 first.
	 */
	final private int[] HOME_AD_IMAGE = {R.drawable.home_ad_1, R.drawable.home_ad_2, R.drawable.home_ad_3, R.drawable.home_ad_4};
	final private int[] SELECTOR_VIEWS = {R.id.selector_1, R.id.selector_2, R.id.selector_3, R.id.selector_4, R.id.selector_5};

	final private String ACTION_PRESS_WEATHER = "ymb.action.PRESS_WEATHER";
	final private String ACTION_PRESS_TIME = "ymb.action.PRESS_TIME";
	final private String ACTION_PRESS_DATE = "ymb.action.PRESS_DATE";
	final private String ACTION_PRESS_CITY = "ymb.action.PRESS_CITY";
	final private String ACTION_PRESS_HOUR = "ymb.action.PRESS_HOUR";
	final private String ACTION_PRESS_HOME_IMAGE = "ymb.action.PRESS_HOME_IMAGE";
	final private String ACTION_PRESS_ENGLISH = "ymb.action.PRESS_ENGLISH";
	final private String[] BTN_ACTIONS = {"ymb.action.PRESS_BUTTON_1", "ymb.action.PRESS_BUTTON_2", "ymb.action.PRESS_BUTTON_3", "ymb.action.PRESS_BUTTON_4", "ymb.action.PRESS_BUTTON_5"};
	/**
	 * Slot 0 is empty and every loop over this array starts at 1, so button 0 gets no repress
	 * click target.
	 */
	final private String[] BTN_REPRESS_ACTIONS = {"", "ymb.action.REPRESS_BUTTON_2", "ymb.action.REPRESS_BUTTON_3", "ymb.action.REPRESS_BUTTON_4", "ymb.action.REPRESS_BUTTON_5"};

	/**
	 * Static because a receiver object only serves one broadcast; the counter lasts only while the
	 * process lives, and showWidget wraps it to the current ad count.
	 */
	private static int gAdIndex = 0;
	/**
	 * Folder number of the downloaded ad shown most recently; a home-image tap sends it as the
	 * "adIndex" extra.
	 */
	private static int gAdBrowserAdIndex = 0;
	private static String gAdName = "";
	/**
	 * Toggled between 0 and 1 by the repress action of button 4.
	 */
	private static int gEnglish = 1;

	/**
	 * Attaches a broadcast PendingIntent to each tappable view of the given RemoteViews. It must
	 * run on every fresh RemoteViews, because updateAppWidget replaces the whole view set, click
	 * handlers included.
	 */
	private void registerActions(Context context, RemoteViews views) {
		int i = 0;
		for (i=0;i<BTN_NUM;i++) {
			Intent intent = new Intent(BTN_ACTIONS[i]);
			// All PendingIntents here use request code 0. They stay distinct only because each
			// Intent carries a different action, which is part of PendingIntent matching.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(BTN_VIEWS[i], pendingIntent);
		}
		// Starts at 1, since button 0 has no repress action.
		for (i=1;i<BTN_NUM;i++) {
			Intent intent = new Intent(BTN_REPRESS_ACTIONS[i]);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(BTN_TOP_VIEWS[i], pendingIntent);
		}
				
		//pressed home image
		Intent intent = new Intent(ACTION_PRESS_HOME_IMAGE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.view_home_image, pendingIntent);
		
		//pressed english text
		Intent intent1 = new Intent(ACTION_PRESS_ENGLISH);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, 0);
		views.setOnClickPendingIntent(R.id.english, pendingIntent);
		
		//pressed weather icon
		Intent intent2 = new Intent(ACTION_PRESS_WEATHER);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 0);
		views.setOnClickPendingIntent(R.id.view_weather_icon, pendingIntent);
		// The weather icon and the temperature text share one PendingIntent, so either tap sends
		// the same broadcast.
		views.setOnClickPendingIntent(R.id.view_temperature_text, pendingIntent);
		//pressed hour
		Intent intent3 = new Intent(ACTION_PRESS_HOUR);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent3, 0);
		views.setOnClickPendingIntent(R.id.view_hour_left, pendingIntent);
		views.setOnClickPendingIntent(R.id.view_hour_right, pendingIntent);
		//pressed city
		Intent intent4 = new Intent(ACTION_PRESS_CITY);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent4, 0);
		views.setOnClickPendingIntent(R.id.view_city_text, pendingIntent);
		
		//press minute
		Intent intent5 = new Intent(ACTION_PRESS_TIME);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent5, 0);
		views.setOnClickPendingIntent(R.id.view_minute_left, pendingIntent);
		views.setOnClickPendingIntent(R.id.view_minute_right, pendingIntent);
		
		//press date
		Intent intent6 = new Intent(ACTION_PRESS_DATE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent6, 0);
		views.setOnClickPendingIntent(R.id.view_date_text, pendingIntent);		
	}

	@Override
	public void onEnabled(Context context) {
		Utils.LogInfo("widget onEnabled");
		super.onEnabled(context);
		// Run when the first instance is placed; the same check runs again in onReceive whenever a
		// connection comes up.
		Utils.checkWeatherAdPackage(context);
	}

	@Override
	public void onDisabled(Context context) { 
		//stop alarm
		Utils.LogInfo("widget onDisabled!");
		// Marks the widget inactive and cancels every alarm this class acts on, including
		// WIDGET_UPDATE, which onUpdate never starts directly.
		Utils.setValue("desktop_active", "0");
		Utils.stopAlarm(context, "ymb.action.CLOCK_UPDATE");
		Utils.stopAlarm(context, "ymb.action.WIDGET_UPDATE");
		Utils.stopAlarm(context, "ymb.action.RECORD_AND_DOWNLOAD");
		super.onDisabled(context);
	}
	
	/**
	 * Picks the layout by button: 4 gets the notes layout, 0 the main layout, and 1 to 3 the
	 * second main layout. showWidget then fills in whichever layout is returned.
	 */
	private RemoteViews getRemoteViews(Context context, int crntBtn) {
		RemoteViews views = null;
		if (crntBtn == 4) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);
		} else {
			if (crntBtn == 0) {
				views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			} else {
				views = new RemoteViews(context.getPackageName(), R.layout.widget_main2);
			}
		}
		return views;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Utils.LogInfo("widget onUpdate.....start widget update.");
		// Marks the widget active and sets the defaults before the first draw. Each update resets
		// the selected button to Utils.getDefaultBtn(), so a choice made earlier is replaced here.
		Utils.setValue("desktop_active", "1");
		Utils.setDefaultMyApp();
		Utils.setWhenFirstInstall();
		// Starts the background service on every update.
		Intent intent = new Intent(context, DeamonService.class);
		context.startService(intent);
		int iBtn = Utils.getDefaultBtn();
		Utils.setValue(KEY_CRNT_BTN, iBtn);
		// Switches the image alarm to the restored button before drawing, as a button tap does in
		// onReceive.
		Utils.switchImageUpdateAlarm(context, iBtn);
		showWidget(context, -1);
		//start alarm
		Utils.startAlarm(context, "ymb.action.CLOCK_UPDATE", Const.CLOCK_UPDATE_INTERVAL, AlarmManager.RTC);
		Utils.startAlarm(context, "ymb.action.RECORD_AND_DOWNLOAD", Const.RECORD_AND_DOWNLOAD_INTERVAL, AlarmManager.RTC_WAKEUP);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The incoming intent is later reused with setClass to start activities. Starting an
		// activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK, so it is added up
		// front.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (action.equals(ACTION_PRESS_ENGLISH)) {
			Utils.checkDailyEnglish(context, false);
		} else if (action.equals("android.intent.action.TIME_SET")) {
			// A manual clock change redraws at once instead of waiting for the next clock alarm.
			showWidget(context, -1);
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no network, so both checks are
			// needed before the package check.
			if (netInfo != null && netInfo.isConnected()) {
				Utils.checkWeatherAdPackage(context);
			}
	    } else if (action.equals("ymb.action.CLOCK_UPDATE")) {
	    	// The pattern gives month and day text, hour and minute joined by colons, so the
	    	// string changes only once per minute. Faster alarms therefore cause at most one
	    	// redraw per minute.
	    	SimpleDateFormat formatter = new SimpleDateFormat("M月d日:HH:mm");
	    	Date   curDateTime = new Date(System.currentTimeMillis());
	    	String strDateTime = formatter.format(curDateTime);
	    	String lastTime = Utils.getValue(KEY_CURRENT_TIME, "");
	    	if (!strDateTime.equals(lastTime)) {
	    		Utils.setValue(KEY_CURRENT_TIME, strDateTime);
	    		showWidget(context, -1);
	    	}
	    } else if (action.equals("ymb.action.WIDGET_UPDATE")) {
	    	// Advances the rotation; showWidget wraps this counter to the number of ads available.
	    	gAdIndex++;
	    	showWidget(context, -1);
	    } else if (action.equals("ymb.action.RECORD_AND_DOWNLOAD")) {
	    	Utils.setValue("desktop_active", "1");
	    	// Runs every 60000 ms, so each call adds one to today's stored "day-count" value.
	    	processData();
	    } else if (action.equals(ACTION_PRESS_WEATHER)) {
	    	//start weather activity
	    	intent.setClass(context, WeatherInfoActivity.class);
	    	context.startActivity(intent);	    	
	    } else if (action.equals(ACTION_PRESS_HOUR)) {
	      //start main activity
	      intent.setClass(context, MainActivity.class);
	      // Extra "crntTab" picks the MainActivity tab; this branch uses tabs 1, 4, 2, 3 and 0.
	      intent.putExtra("crntTab", 1);
	      context.startActivity(intent);
	    } else if (action.equals(ACTION_PRESS_CITY)) {
	      //start main activity
	      intent.setClass(context, MainActivity.class);
	      intent.putExtra("crntTab", 4);
	      context.startActivity(intent);	      
	    } else if (action.equals(ACTION_PRESS_DATE)) {
	    	   //detect system app
		  boolean launched = false;
		  PackageManager packageManager = context.getPackageManager();
		  // Looks up a system app by a list of candidate names. An empty result means none was
		  // found. Any failure to launch the match falls through to MainActivity tab 2.
		  String packageName = Utils.getSysAppByName(context, new String[]{"日历", "S日历", "万年历"}, true);
		  if (!packageName.equals("")) {
			  try {
				  Intent aIntent = packageManager.getLaunchIntentForPackage(packageName);
				  context.startActivity(aIntent);
				  launched = true;
			  } catch (Exception e) {}
		  }
		  if (!launched) {
		      intent.setClass(context, MainActivity.class);
		      intent.putExtra("crntTab", 2);
		      context.startActivity(intent);
		  }
		} else if (action.equals(ACTION_PRESS_TIME)) {
			boolean launched = false;
			PackageManager packageManager = context.getPackageManager();
			// Same lookup and fallback as the date tap, with different candidate names.
			String packageName = Utils.getSysAppByName(context, new String[]{"时钟", "闹钟时间", "闹钟"}, true);
			if (!packageName.equals("")) {
				try {
					Intent aIntent = packageManager.getLaunchIntentForPackage(packageName);
					context.startActivity(aIntent);
					launched = true;
				} catch (Exception e) {}
			}
			if (!launched) {
			  //start main activity
			  intent.setClass(context, MainActivity.class);
			  intent.putExtra("crntTab", 2);
			  context.startActivity(intent);	      
			}
	    } else if (action.equals(ACTION_PRESS_HOME_IMAGE)) {
	    	// The home-image tap depends on the selected button: 0 opens the ad browser, or
	    	// registration when no "current_id" is stored; 4 opens the notes editor; 1 to 3 open
	    	// the favourite app.
	    	int crntBtn = Utils.getValue(KEY_CRNT_BTN, Utils.getDefaultBtn());
	    	if (crntBtn == 0) {
	    		String id = Utils.getValue("current_id", "");
	    		if (id.equals("")) {
	    			//register
	    			intent.setClass(context, MainActivity.class);
	    			intent.putExtra("crntTab", 3);
	   				context.startActivity(intent);
	    		} else {
	    			intent.setClass(context, MainActivity.class);
	    			intent.putExtra("crntTab", 0);
	    			// Sends the folder of the ad last drawn, so the browser can open at that
	    			// group.
	    			intent.putExtra("adIndex", gAdBrowserAdIndex);
	    			context.startActivity(intent);
	    		}
	    	} else if (crntBtn == 4) {
	    		//start notes
			    intent.setClass(context, NoteEditActivity.class);
			    context.startActivity(intent);
	    	} else {
	    		appBtnPressed(context, intent, crntBtn);
	    	}
	    } else if (action.equals("ymb.action.FORCE_WIDGET_UPDATE")) {
	    	// The "data" extra is passed on as showWidget's second argument, defaulting to -1.
	    	int data = intent.getIntExtra("data", -1);
	    	showWidget(context, data);
		} else {
			// Everything not matched above is checked first against the five button actions. If
			// none matches, iBtn ends at BTN_NUM.
			int iBtn = 0;
			
			for (iBtn=0;iBtn<BTN_NUM;iBtn++) {
				if (action.equals(BTN_ACTIONS[iBtn])) {
					break;
				}
			}
			if (iBtn < BTN_NUM) {
				// Stores the new selection and switches the image alarm before drawing, so
				// showWidget reads the new index.
				Utils.setValue(KEY_CRNT_BTN, iBtn);
				Utils.switchImageUpdateAlarm(context, iBtn);
				//the notes button has no banner to check
				if (iBtn == (BTN_NUM - 1)) {
					showWidget(context, -1);
				} else {
					// Button 4 skips the banner check. For the other buttons, the check thread
					// runs alongside the redraw, and the redraw does not wait for it.
					CheckBannerAdThread checkThread = new CheckBannerAdThread();
					checkThread.start();
					showWidget(context, -1);
				}
			} else {
				// No button action matched, so the repress actions are tried next. If nothing
				// matches, iBtn ends at 5 and the broadcast goes to the superclass.
				for (iBtn=1;iBtn<BTN_NUM;iBtn++) {
					if (action.equals(BTN_REPRESS_ACTIONS[iBtn])) {
						break;
					}
				}
				if (iBtn == 1 || iBtn == 2 || iBtn == 3) {
					appBtnPressed(context, intent, iBtn);
				} else
				if (iBtn == 4) {
					// Flips the flag between 1 and 0 and redraws.
					gEnglish = (gEnglish + 1) % 2;
					showWidget(context, -1);
				} else {
					// Only broadcasts not handled above reach here, including the standard widget
					// actions that the superclass turns into onUpdate, onEnabled and onDisabled
					// calls.
					super.onReceive(context, intent);
				}
			}
	    }
	}
	
	/**
	 * Buttons 1 to 3 map to favourite slots 0 to 2. Index -1 from AllApp opens MainActivity tab 1;
	 * any other value is passed as "appIndex" to DownloadAndInstallActivity.
	 */
	private void appBtnPressed(Context context, Intent intent, int iBtn) {
		int index = AllApp.getIndexByMyApp(iBtn - 1);
		if (index == -1) {
			intent.setClass(context, MainActivity.class);
			intent.putExtra("crntTab", 1);
			context.startActivity(intent);
		} else {
			intent.setClass(context, DownloadAndInstallActivity.class);
			intent.putExtra("appIndex", index);
			context.startActivity(intent);
		}
	}

	/**
	 * Rebuilds the whole widget from stored values in a fixed order: mask, weather, clock, button
	 * icons, selection, then the upper area for the selected button. It ends by registering clicks
	 * and updating every instance.
	 */
	private void showWidget(Context context, int degree) {
	   String root = Utils.getRootDir();
	   String DATA_DIR = root + "/data/";
	   String BANNER_DIR = root + "/data//banner/";
	   int crntBtn = Utils.getValue(KEY_CRNT_BTN, Utils.getDefaultBtn());
	   String city = Utils.getValue("city", "合肥");
	   RemoteViews views = getRemoteViews(context, crntBtn);
	   String color_0 = context.getString(R.string.color_name_0);
       String strColor = Utils.getValue("background_color", color_0);
       File file = new File(context.getFilesDir(), "weather_clock_mask.png");
       // The mask stays hidden when no mask file exists or when the stored background colour
       // equals the first colour name.
       if (!file.exists() || strColor.equals(color_0)) {
	       views.setInt(R.id.view_weather_clock_mask, "setVisibility", View.INVISIBLE);
       } else {       
           Bitmap newBmp = Utils.getLocalBitmap(file.getAbsolutePath());
           if (newBmp != null) {
     	     views.setInt(R.id.view_weather_clock_mask, "setVisibility", View.VISIBLE);
     	     views.setImageViewBitmap(R.id.view_weather_clock_mask,
 	            Utils.scaleDownBitmap(newBmp, 20, context));
   	        }
       }
       
	   views.setTextViewText(R.id.view_city_text, Utils.getValue("city", "合肥"));	     	        
	   // Stored as "weather,temp,icon". An icon of "0" leaves the layout defaults in place, and a
	   // value with fewer than three parts throws, which the catch below swallows.
	   String[] data = Utils.getValue("today_weather", "0,0,0").split(",");
	   try {
	     String weather = data[0];
	     String temp = data[1];
	     String icon = data[2];
	     if (!icon.equals("0")) {
	        views.setTextViewText(R.id.view_temperature_text, temp);
	        views.setTextViewText(R.id.view_weather_text, weather);
	        // Resolves the icon text as a drawable name in this package.
	        int imgid = context.getResources().getIdentifier(icon, "drawable", "com.sun.ymb");
	        views.setImageViewResource(R.id.view_weather_icon, imgid);
	     }
	   } catch (Exception e) {}
	   boolean is24 = DateFormat.is24HourFormat(context);
	   SimpleDateFormat formatter = new SimpleDateFormat("M月d日:HH:mm");
	   Date   curDateTime = new Date(System.currentTimeMillis());
	   String strDateTime = formatter.format(curDateTime);
       // Splitting on ':' gives three parts: date text, hour and minute.
       String[] str = strDateTime.split(":");	   
       String week = Utils.getWeekOfDate(curDateTime);
       String day = str[0];
       int hour = Integer.parseInt(str[1]);
       int min = Integer.parseInt(str[2]);
       views.setTextViewText(R.id.view_date_text, day + " " + week);

       String pm = "";
       // In 12-hour mode, 15:07 gives PM and hour 3, drawn as digits 0 and 3. Hours from 0 to 12
       // are drawn unchanged.
       if (!is24) {
    	   if (hour >= 12) pm = "PM";
    	   else pm = "AM";
    	   if (hour > 12) hour = hour - 12;
       }
       
       // Splits each two-digit value into tens and units to index DIGITAL_IMAGE, so 47 minutes
       // gives images 4 and 7.
       int hour_left = hour / 10;
       int hour_right = hour % 10;
       int min_left = min / 10;
       int min_right = min % 10;
       views.setImageViewResource(R.id.view_hour_left, DIGITAL_IMAGE[hour_left]);
       views.setImageViewResource(R.id.view_hour_right, DIGITAL_IMAGE[hour_right]);
       views.setImageViewResource(R.id.view_minute_left, DIGITAL_IMAGE[min_left]);
       views.setImageViewResource(R.id.view_minute_right, DIGITAL_IMAGE[min_right]);
       views.setTextViewText(R.id.view_pm_text, pm);
       
       views.setImageViewResource(BTN_VIEWS[0], R.drawable.icon_ad);
       views.setImageViewResource(BTN_TOP_VIEWS[0], R.drawable.icon_ad);
       // Slots 1 to 3 show favourite slots 0 to 2. A resource id is used first, then a bitmap,
       // then the unknown icon. Both the bottom and top views get the same icon.
       for (int i=1;i<4;i++) {    	
    	   int icon = AllApp.getIconByMyFavor(i - 1); 
    	   if (icon != 0) {
    		   views.setImageViewResource(BTN_VIEWS[i], icon);
    		   views.setImageViewResource(BTN_TOP_VIEWS[i], icon);
    	   } else {
    		   Bitmap bm = AllApp.getIconBitmapByMyFavor(i - 1);
    		   if (bm != null) {
    			   views.setImageViewBitmap(BTN_VIEWS[i], bm);
    			   views.setImageViewBitmap(BTN_TOP_VIEWS[i], bm);
    		   } else {
    			   views.setImageViewResource(BTN_VIEWS[i], R.drawable.unknown);
    			   views.setImageViewResource(BTN_TOP_VIEWS[i], R.drawable.unknown); 
    		   }
    	   }
       }
       //board
       views.setImageViewResource(BTN_VIEWS[4], R.drawable.icon_notes);
       views.setImageViewResource(BTN_TOP_VIEWS[4], R.drawable.icon_notes);
       // Resets all five buttons before marking one, so only the selected index shows its selector
       // and top view, with its bottom view hidden.
       for (int i=0;i<BTN_NUM;i++) {
    	   views.setInt(SELECTOR_VIEWS[i], "setVisibility", View.INVISIBLE);
    	   views.setInt(BTN_VIEWS[i], "setVisibility", View.VISIBLE);
    	   views.setInt(BTN_TOP_VIEWS[i], "setVisibility", View.INVISIBLE);
       }
       views.setInt(SELECTOR_VIEWS[crntBtn], "setVisibility", View.VISIBLE);
       views.setInt(BTN_TOP_VIEWS[crntBtn], "setVisibility", View.VISIBLE);
       views.setInt(BTN_VIEWS[crntBtn], "setVisibility", View.INVISIBLE);
       if (crntBtn == 0) {
    	   // Adds up the ad counts of every enabled favourite group; this total sets the size of
    	   // the rotation.
    	   int all_myfavor_ad_num = 0;
		   for (int i=0;i<Const.KEY_MY_FAVOR.length;i++) { 
			   if (Utils.getValue(Const.KEY_MY_FAVOR[i], false)) {
				   all_myfavor_ad_num += Utils.getValue(Const.KEY_AD_NUM[i], 0);	
			   }
		   }
		   if (all_myfavor_ad_num == 0) {
	  			// With no downloaded ads, the counter cycles through the four built-in images.
	  			gAdIndex = gAdIndex % 4;
	  			if (Utils.getValue("current_id", "").equals("")) {
	  				views.setImageViewResource(R.id.new_state, R.drawable.notlogin);	 
	    		} else {
	    			views.setImageViewResource(R.id.new_state, 0);
	    		}
	    		views.setImageViewResource(R.id.view_home_image, HOME_AD_IMAGE[gAdIndex]);
	    	} else {
	    		// Maps the wrapped counter to a group and a file. For example, group 0 enabled
	    		// with 2 ads, group 1 disabled, group 2 enabled with 3 ads, and counter 3: group 0
	    		// leaves 1, group 1 is skipped, and group 2 holds file 1.jpg.
	    		gAdIndex = gAdIndex % all_myfavor_ad_num;
	    		int index = gAdIndex;
	    		int i = 0;
	    		for (i=0;i<Const.KEY_MY_FAVOR.length;i++) {
	    			if (Utils.getValue(Const.KEY_MY_FAVOR[i], false)) {
	    				int ad_num = Utils.getValue(Const.KEY_AD_NUM[i], 0);
	    				if (index < ad_num) {
	    					break;
	    				}
	    				index = index - ad_num;
	    			}
	    		}
	    		boolean failed = true;
	    		File file1 = new File(DATA_DIR + "/" + i, index + ".jpg");
	    		gAdBrowserAdIndex = i;
    			// The badge shows not-logged-in without a "current_id". Otherwise it shows a
    			// new-state badge keyed by city and group.
    			if (Utils.getValue("current_id", "").equals("")) {
    				views.setImageViewResource(R.id.new_state, R.drawable.notlogin);	 
  	    		} else
  	    		  if (Utils.getValue(city + i + "ad_new_state", false)) {
	  	    		  views.setImageViewResource(R.id.new_state, R.drawable.new_state);
	  	    	  } else {
	  	    		  views.setImageViewResource(R.id.new_state, 0);
	  	    	  }
    			if (file1.exists()) {
    				Bitmap newBmp = Utils.getLocalBitmap(file1.getAbsolutePath());
    				if (newBmp != null) {
    					failed = false;
    					gAdName = Utils.getValue(i + "." + index + "name", "");
    					views.setImageViewBitmap(R.id.view_home_image, newBmp);
    				}
    			}	    		
	    		// When the file is missing or cannot be decoded, the stored update value for this
	    		// file is cleared (only when Utils.IsSdCardMounted reports true). The ad name is
	    		// blanked and a built-in image is shown.
	    		if (failed) {
	    			if (Utils.IsSdCardMounted()) {
	    			    Utils.setValue(i + "." + index +"update", "");
	    			}
					gAdName = "";
		    		views.setImageViewResource(R.id.view_home_image, HOME_AD_IMAGE[gAdIndex % 4]);
	    		}
	    	}	    		
       } else if (crntBtn == 4) {
    	  gEnglish = 0;
    	  if (gEnglish == 0) {
    		  //disable gEnglish
    		  views.setInt(R.id.english, "setVisibility", View.INVISIBLE);
    		  views.setInt(R.id.click_change, "setVisibility", View.INVISIBLE);
    		  views.setInt(R.id.view_home_image, "setVisibility", View.VISIBLE);
    		  // Blank or whitespace-only notes show a prompt and a title. Otherwise the whole note
    		  // text is drawn at the stored font size.
    		  String notes = Utils.getValue("note_text", "");
    		  if (notes.trim().equals("")) {
		    	  views.setCharSequence(R.id.click_change, "setText", ">>>点击记录<<<");
		    	  views.setInt(R.id.click_change, "setVisibility", View.VISIBLE);
		    	  views.setCharSequence(R.id.view_home_image, "setText", "【桌面便签】");
    		  } else {
    			  views.setInt(R.id.click_change, "setVisibility", View.INVISIBLE);
    			  Spannable WordtoSpan = new SpannableString(notes);
			      int fontSize = Utils.getNotesFontSize();
    			  // AbsoluteSizeSpan with true reads the size in dp and covers the full text.
    			  WordtoSpan.setSpan(new AbsoluteSizeSpan(fontSize, true), 0, notes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			      views.setCharSequence(R.id.view_home_image, "setText", WordtoSpan);
    		  }
    	  } else {
    		  //enable gEnglish
    		  views.setInt(R.id.view_home_image, "setVisibility", View.INVISIBLE);
    		  views.setInt(R.id.english, "setVisibility", View.VISIBLE);
	    	  views.setCharSequence(R.id.click_change, "setText", ">>>点击换一句<<<");
	    	  views.setInt(R.id.click_change, "setVisibility", View.VISIBLE);
	    	  views.setCharSequence(R.id.english, "setText",
	    			  "【每日英语】" + Utils.getValue("english_text", "I will love you till the end of time.   我会爱你到海枯石烂。"));    		 
    	  }
       } else {
    	   // Buttons 1 to 3 read banner file 0, 1 or 2 from the banner folder. When it is missing,
    	   // a built-in top image is shown and that banner's stored update date is cleared.
    	   Bitmap bitmap = Utils.getLocalBitmap(BANNER_DIR + (crntBtn - 1) + ".jpg");
    	   if (bitmap == null) {
    		  if (crntBtn == 1) {
    		    views.setImageViewResource(R.id.app_bg_top, R.drawable.app_1_bg_top);
    	      } else {
    		    views.setImageViewResource(R.id.app_bg_top, R.drawable.app_2_bg_top);
    	      }  
    		  Utils.setValue("banner_ad_update_date" + (crntBtn - 1), "");
    	   } else {
    	      views.setImageViewBitmap(R.id.app_bg_top, bitmap);
    	   }
    	   if (crntBtn == 1) {
 	        views.setImageViewResource(R.id.view_home_image, R.drawable.app_1_bg_bottom);
 	        // Button 1 takes its icon as a resource id; buttons 2 and 3 use a bitmap, or the
 	        // unknown icon when none is available.
 	        views.setImageViewResource(R.id.app_icon, AllApp.getIconByMyFavor(crntBtn - 1));
 	        views.setTextViewText(R.id.app_text, AllApp.getTextByMyFavor(crntBtn - 1));
    	   } else {
  	        views.setImageViewResource(R.id.view_home_image, R.drawable.app_2_bg_bottom);
  	        Bitmap bm = AllApp.getIconBitmapByMyFavor(crntBtn - 1);
  	        if (bm != null) {
  	            views.setImageViewBitmap(R.id.app_icon, bm);
  	        } else {
  	            views.setImageViewResource(R.id.app_icon, R.drawable.unknown);
  	        }
 	        views.setTextViewText(R.id.app_text, AllApp.getTextByMyFavor(crntBtn - 1));    		   
    	   }
       }
	   // Clicks are registered last, on the same RemoteViews that is pushed out.
	   registerActions(context, views);
	   AppWidgetManager me = AppWidgetManager.getInstance(context);
	   ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
	   // Updates every placed instance of this provider, not only ids passed to onUpdate.
	   int[] appWidgetIds = me.getAppWidgetIds(thisWidget);
	   me.updateAppWidget(appWidgetIds, views);		
	}
	//*******************************
	//* process data and statistics
	//*******************************
	private void processData() {
      // Keeps a "day-count" value under record_active_duration. For a stored count of 5, the same
      // day stores 6. When the stored day differs from today, the count restarts, so the first
      // call on a new day stores 1.
      String crntDay = Utils.getCurrentDay();			
	  String[] info = Utils.parseInfoData(
	          Utils.getValue("record_active_duration", crntDay + "-" + 0));
	  String s = info[0];
	  int duration = Integer.parseInt(info[1]);
	  if (!s.equals(crntDay)) duration = 0;
	  duration++;
	  Utils.setValue("record_active_duration", crntDay + "-" + duration);
	  Utils.LogInfo(Utils.getValue("record_active_duration", ""));
	}

	@SuppressWarnings("unused")
	private void registerSystemIntent(Context context) {
      Utils.LogInfo("registerSystemIntent.......");
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
  	  intentFilter.addAction(Intent.ACTION_SCREEN_ON);
  	  context.getApplicationContext().registerReceiver(this, intentFilter);
	}
}
