/*
 * Runs one background check for one ad type in the current city. If the server's overall update
 * time is non-empty and differs from the stored one, it saves the ad's url, title and time, marks
 * it as new and shows a notification. It then downloads the picture of each row whose update time
 * has changed and records how many rows came back. Any failure is only logged.
 */
package com.sun.ymb;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckADThread extends Thread {
	private int mAdType = 0;
	private String mUrl
	= Const.WEBSITE + "/phonead/checkPhoneAd.jsp";
	/*
	 * constructor
	 */
	public CheckADThread(int type) {
		mAdType = type;
	}
	  
	/*
	 * thread run function
	 */
	public void run() {
		try {
			String id = Utils.getValue(Const.KEY_CRNT_ID, "");
	    	String city = Utils.getValue(Const.KEY_CITY, "合肥");
	    	// Keys are prefixed with city and type, so each city and type pair tracks its own
	    	// state.
	    	String crntUpdate = Utils.getValue(city + mAdType + "ad_update", "");
	    	
	    	mUrl += ("?id=" + id + "&ad_type=" + mAdType + "&city=" + URLEncoder.encode(city, "UTF-8"));
			String response = NetTool.getTextContent(mUrl, "GB2312");
			if (!response.equals("")) {
				Utils.LogInfo(response);
				JSONObject json = new JSONObject(response);
				String allUpdateTime = json.getString("allUpdateTime");
				String url = json.getString("url");
				String title = json.getString("title");
				if (!crntUpdate.equals(allUpdateTime) && !allUpdateTime.equals("")) {
					Utils.setValue(city + mAdType + "url", url);
					Utils.LogInfo("set " + city + mAdType + "url:" + url);
					Utils.setValue(city + mAdType + "ad_update", allUpdateTime);
					Utils.setValue(city + mAdType + "ad_new_state", true);
					Utils.setValue(city + mAdType + "ad_title", title);
					Utils.showNewAdNotification(mAdType);
				}
				
				JSONArray ja = json.getJSONArray("rows");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = (JSONObject) ja.get(i);
					// Per-row keys hold only type and row index, not city; for example, type 2 row
					// 0 uses "2.0update".
					String eachAdUpdate = Utils.getValue(mAdType + "." + i + "update", "");
					String newUpdate = jo.getString("updateTime");
					if (!eachAdUpdate.equals(newUpdate)) {
						String picUrl = jo.getString("picurl");
						String DATA_DIR = Utils.getRootDir() + Const.DATA_DIR_NAME;
						// The picture is saved as <row>.jpg in a folder named after the type,
						// inside the data directory.
						if (Utils.downloadFile(picUrl, DATA_DIR + "/" + mAdType, i + Const.PIC_EXT)) {
							// The time is stored only after a successful download, so a failed
							// picture is tried again on the next run.
							Utils.setValue(mAdType + "." + i + "update", newUpdate);
						}
					}
				}
				// KEY_AD_NUM has four entries, so mAdType must be 0 to 3.
				Utils.setValue(Const.KEY_AD_NUM[mAdType], ja.length());
			}
		} catch (Exception e) {
			Utils.LogInfo("check ad excption: " + e.toString());
		}
	}
}
