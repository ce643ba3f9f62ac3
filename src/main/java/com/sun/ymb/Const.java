/*
 * Shared constants: the server base address, storage directory names, preference keys, status
 * markers, timer intervals and broadcast action names.
 */
package com.sun.ymb;

public class Const {
	public static final String PACKAGE = "com.sun.ymb";
	public static final String WEBSITE = "http://203.0.113.70:8080/ymbserver";
	public static final String PACKAGE_DIR_NAME = "/package/";
	public static final String DATA_DIR_NAME = "/data/";
	/**
	 * This resolves to "/data//banner/".
	 */
	public static final String BANNER_DIR_NAME = DATA_DIR_NAME + "/banner/";
	public static final String PIC_EXT = ".jpg";
	
	public static final String KEY_CITY = "city";
	public static final String KEY_DAY0_WEATHER = "today_weather";
	public static final String KEY_DAY1_WEATHER = "day1_weather";
	public static final String KEY_DAY2_WEATHER = "day2_weather";
	public static final String KEY_ENGLISH_TEXT = "english_text";
	public static final String KEY_BKG_COLOR = "background_color";
	public static final String KEY_NOTE_TEXT = "note_text";
	public static final String KEY_DEFAULT_SHOW_NOTE = "default_show_note";
	public static final String KEY_FONT_SIZE = "note_font_size";
	public static final String KEY_CRNT_ID = "current_id";
	public static final String KEY_SW_UPDATE = "sw_update";
	public static final String KEY_DESKTOP_ACTIVE = "desktop_active";
	public static final String KEY_FIRST_INSTALL = "first_install";
	public static final String KEY_AD_SPEED = "ad_speed";
	public static final String KEY_WEATHER_UPDATE_TIME = "weather_update";
	public static final String KEY_DURATION_INFO = "record_active_duration";
	public static final String KEY_DOWNLOAD_INFO = "record_download_background";
	public static final String KEY_BANNER_AD_PIC_URL = "banner_ad_pic_url";
	/**
	 * Used as a prefix, with the banner row index appended.
	 */
	public static final String KEY_BANNER_AD_UPDATE_DATE = "banner_ad_update_date";
	public static final String KEY_APP_NUMBER = "app_number";
	/**
	 * Used as a prefix, with the 1-based app position appended.
	 */
	public static final String KEY_APP_UPDATE_DATE = "app_update_date";
	public static final String[] KEY_MY_APP = {"my_app_0","my_app_1","my_app_2"};
	public static final String[] KEY_MY_FAVOR = {"my_favor0","my_favor1","my_favor2","my_favor3"};
	
	/**
	 * Indexed by ad type 0 to 3, which matches the four entries of AD_NAME and LOCAL_AD_NUM.
	 */
	public static final String[] KEY_AD_NUM = {"ad_type0_num","ad_type1_num","ad_type2_num","ad_type3_num"};
	
	public static final String NO_NEED_UPDATE = "no_need_update";
	/**
	 * Marker that CheckVersionThread passes on when the version request fails or returns nothing.
	 */
	public static final String CONNECT_FAILED = "connect_failed";
	/**
	 * Values for CheckVersionThread's source argument, which decide where its result is delivered.
	 */
	public static final String CHECK_VERSION_FROM_ACTIVITY = "CHECK_VERSION_FROM_ACTIVITY";
	public static final String CHECK_VERSION_FROM_SERVICE = "CHECK_VERSION_FROM_SERVICE";
	
	public static final int AD_NAME [] = {R.string.ad_name_0, R.string.ad_name_1, R.string.ad_name_2, R.string.ad_name_3};
	public static final int LOCAL_AD_NUM = 4;
	
	/**
	 * All three are in milliseconds: 3600000 is one hour, 1000 is one second and 60000 is one
	 * minute.
	 */
	public static final int CHECK_UPDATE_INTERVAL = 3600000;
	public static final int CLOCK_UPDATE_INTERVAL = 1000;
	public static final int RECORD_AND_DOWNLOAD_INTERVAL = 60000;
	public static final String ACTION_SW_AUTO_UPDATE = "ymb.action.SW_AUTO_UPDATE";
	public static final String ACTION_WIDGET_UPDATE = "ymb.action.WIDGET_UPDATE";
	public static final String ACTION_RECORD_AND_DOWNLOAD= "ymb.action.RECORD_AND_DOWNLOAD";
	public static final String ACTION_CLOCK_UPDATE = "ymb.action.CLOCK_UPDATE";
	public static final String ACTION_FORCE_WIDGET_UPDATE = "ymb.action.FORCE_WIDGET_UPDATE";
	
}
