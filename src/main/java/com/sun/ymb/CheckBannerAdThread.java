/*
 * Checks the current city's banner ads and, for each row whose update time differs from the stored
 * one, downloads the picture, decodes it and writes it into the banner directory. Errors are
 * logged only. An exception stops all remaining rows, and it skips the date update for the row
 * being processed.
 */
package com.sun.ymb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckBannerAdThread extends Thread {
	private String mUrl
	= Const.WEBSITE + "/phonead/checkBannerAd.jsp";
	  
	/*
	 * thread run function
	 */
	public void run() {
		try {
			String id = Utils.getValue(Const.KEY_CRNT_ID, "");
	    	String city = Utils.getValue(Const.KEY_CITY, "合肥");
	    	
	    	mUrl += ("?id=" + id + "&city=" + URLEncoder.encode(city, "UTF-8"));
			String response = NetTool.getTextContent(mUrl, "GB2312");
			if (!response.equals("")) {
				JSONObject json = new JSONObject(response);
				JSONArray ja = json.getJSONArray("rows");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = (JSONObject) ja.get(i);
					// Stored dates are keyed by row order, but the file name comes from the row's
					// position field.
					String eachAdUpdate = Utils.getValue(Const.KEY_BANNER_AD_UPDATE_DATE + i, "");
					String newUpdate = jo.getString("updateTime");
					if (!eachAdUpdate.equals(newUpdate)) {
						String picUrl = jo.getString("picurl");
						String BANNER_DIR = Utils.getRootDir() + Const.BANNER_DIR_NAME;
						File dir = new File(BANNER_DIR);
						if (!dir.exists()) {
							// The banner directory is created on first use.
							dir.mkdirs();
						}
						// Position is 1-based, so position 1 is written as 0 followed by PIC_EXT
						// in the banner directory.
						File bitmapFile = new File(BANNER_DIR + (jo.getInt("position") - 1) + Const.PIC_EXT);
						Bitmap bitmap = BitmapFactory.decodeStream(NetTool.getStream(picUrl));
						bitmapFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(bitmapFile);
						try {
							// The image is re-encoded as PNG; the quality value of 100 is ignored
							// for this lossless format.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						} finally {
							fos.close();
						}
						// The date is recorded only after the file has been written, so an
						// interrupted row is fetched again next time.
						Utils.setValue(Const.KEY_BANNER_AD_UPDATE_DATE + i, newUpdate);
					}
				}
			}
		} catch (Exception e) {
			Utils.LogInfo("check banner ad excption: " + e.toString());
			
		}
	}
}
