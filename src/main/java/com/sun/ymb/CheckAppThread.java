/*
 * Fetches the city's app list, stores its total, and blanks the stored update date for every
 * position whose server updateTime differs. CategoryActivity treats a blank date as a reason to
 * reload that app. CHECK_APP_DONE is posted to the listener whether the request succeeds or fails.
 */
package com.sun.ymb;

import android.os.Handler;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckAppThread extends Thread {
	private String mUrl
	= Const.WEBSITE + "/phoneapp/checkApp.jsp";
	private Handler mListener;
	
	/*
	 * constructor
	 */
	public CheckAppThread(Handler listener) {
		mListener = listener;
	}
	  
	/*
	 * thread run function
	 */
	public void run() {
		String rawCity = Utils.getValue(Const.KEY_CITY, "合肥");
		
		try {
	    	String city = URLEncoder.encode(rawCity, "UTF-8");
	    	// An empty response leaves the stored count and dates untouched.
	    	String response = NetTool.getTextContent(mUrl + "?city=" + city, "GB2312");
			if (!response.equals("")) {
				JSONObject json = new JSONObject(response);
				Utils.setValue(Const.KEY_APP_NUMBER, json.getInt("total"));
				JSONArray ja = json.getJSONArray("rows");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = (JSONObject) ja.get(i);
					// The key uses the server's "position" field, which matches the 1-based
					// appIndex used by CategoryActivity.
					String eachAppUpdate = Utils.getValue(Const.KEY_APP_UPDATE_DATE + jo.getString("position"), "");
					if (!eachAppUpdate.equals(jo.getString("updateTime"))) {	
						Utils.setValue(Const.KEY_APP_UPDATE_DATE + jo.getString("position"), "");
					}
				}
			}
		} catch (Exception e) {
			// The message is also sent on failure, so the grid still refreshes using the
			// previously stored count.
			mListener.sendEmptyMessage(CategoryActivity.CHECK_APP_DONE);
			return;
		}
		mListener.sendEmptyMessage(CategoryActivity.CHECK_APP_DONE);
	}
}
