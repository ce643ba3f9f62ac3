/*
 * Sends the stored background-download and active-duration records, plus the desktop_active flag,
 * to the server as query parameters. On an "OK" reply the stored counters are reset. The thread
 * then always starts a DownloadBgThread for the current day, whether the upload worked or not.
 */
package com.sun.ymb;

public class UploadDataThread extends Thread{
	private String mUrl = "http://203.0.113.70:8080" + "/ymbserver/uploadData-new.jsp";
	private String mCrntDay;
	private String mId;
	private int mOldSize;
	private String mOldDay;

	public UploadDataThread(String id, String day) {
		mCrntDay = day;
		mId = id;
	}

	private String combineUrl() {
		// A missing record defaults to "<current day>-0"; parseInfoData's first two fields are
		// kept as the old day and size.
		String date_size = Utils.getValue("record_download_background", mCrntDay + "-" + 0);
		String[] info = Utils.parseInfoData(date_size);
		mOldDay = info[0];
		mOldSize = Integer.parseInt(info[1]);
		String date_duration = Utils.getValue("record_active_duration", mCrntDay + "-" + 0);
		return mUrl + "?id=" + mId + "&date_duration=" + date_duration + "&date_size=" + date_size + "&desktop_active=" + Utils.getValue("desktop_active", "0");
	}

	public void run() {
		String httpUrl = combineUrl();
		Utils.LogInfo(httpUrl);
		try {
			String response = NetTool.getTextContent(httpUrl, "GB2312");
			response = NetTool.filterHtml(response);
			// An empty filtered reply is logged as "error".
			if (response.equals("")) {
				response = "error";
			}
			Utils.LogInfo("UploadData response:" + response);
			if(response.equals("OK")) {
				// The download record keeps its old day with its size reset to 0, while the
				// duration record moves on to the current day.
				Utils.setValue("record_download_background", mOldDay + "-" + 0);
				Utils.setValue("record_active_duration", mCrntDay + "-" + 0);				
			}
		} catch (Exception e) {
			Utils.LogInfo(e.toString());
		}
		DownloadBgThread downloadThread = new DownloadBgThread(mCrntDay);
		downloadThread.start();
	}
}
