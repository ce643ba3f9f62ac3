/*
 * Starts either an upload or a background download depending on whether an id is stored, then
 * refreshes the weather. It then asks the server about the installed version code. A failed or
 * empty reply becomes CONNECT_FAILED. The result goes either to the calling UpdatePackageActivity
 * or, for the service, to a notification.
 */
package com.sun.ymb;

import android.content.Context;

public class CheckVersionThread extends Thread {
	private String mUrl = Const.WEBSITE + "/checkVersion.jsp";
	private String mFrom;
	private Context mContext;
	  
	/*
	 * constructor
	 */
	public CheckVersionThread(Context context, String from) {
		mFrom = from;
		mContext = context;
	}
	  
	/*
	 * thread run function
	 */
	public void run() {
		String crntDay = Utils.getCurrentDay();
		String id = Utils.getValue(Const.KEY_CRNT_ID, "");
		
		// upload data when an id is known, otherwise download in background
        if (!id.equals("")) {
        	UploadDataThread uploadData = new UploadDataThread(id, crntDay);		
        	uploadData.start();
        } else {
        	DownloadBgThread downloadThread = new DownloadBgThread(crntDay);
        	downloadThread.start();
        }
        GetWeather.updateData(mContext, Utils.getValue(Const.KEY_CITY, "合肥"));
        
        //version related
		int versionCode = Utils.getVersionCode();
		mUrl += ("?id=" + id + "&versionCode=" + versionCode); 
		Utils.LogInfo(mUrl);
		String response;
		try {
			// Both an empty body and an exception turn into the same CONNECT_FAILED marker for
			// callers.
			response = NetTool.filterHtml(NetTool.getTextContent(mUrl, "GB2312"));
			if(response.equals("")) {
				response = Const.CONNECT_FAILED;
			}
		} catch (Exception e) {
			response = Const.CONNECT_FAILED;
			Utils.LogInfo(e.toString());
		}
		
		if (mFrom.equals(Const.CHECK_VERSION_FROM_ACTIVITY)) {
			((UpdatePackageActivity)mContext).processCheckResult(response);
		} else if (mFrom.equals(Const.CHECK_VERSION_FROM_SERVICE) && response.endsWith(".apk")){
	    	Utils.showNewVersionNotification();
		}
	}
}
