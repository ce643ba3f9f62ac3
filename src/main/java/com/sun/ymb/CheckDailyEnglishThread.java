/*
 * Fetches the daily English sentence, stores its content and translation joined by three spaces,
 * then forces a widget refresh. Failures are logged only.
 */
package com.sun.ymb;

import android.content.Context;

import org.json.JSONObject;

public class CheckDailyEnglishThread extends Thread {
	private int today = 0;
	private Context context;
	private String mUrl = Const.WEBSITE + "/getDailyEnglish.jsp";
	
	public CheckDailyEnglishThread(Context context, boolean today) {
		if (today) {
			// The boolean is sent to the server as today=1 or today=0.
			this.today = 1;
		}
		this.context = context;
	}
	
	/*
	 * thread run function
	 */
	public void run() {
		try {
	    	mUrl += ("?today=" + today);
			String response = NetTool.getTextContent(mUrl, "GB2312");
			if (!response.equals("")) {
				Utils.LogInfo(response);
				JSONObject json = new JSONObject(response);
				String translation = json.getString("translation");
				String content = json.getString("content");
				Utils.setValue(Const.KEY_ENGLISH_TEXT, content + "   " + translation);
				// Runs only after the text is stored, so the refreshed widget reads the new value.
				Utils.forceWidgetUpdate(context, -1);
			}
		} catch (Exception e) {
			Utils.LogInfo("check english excption: " + e.toString());
		}
	}
}
