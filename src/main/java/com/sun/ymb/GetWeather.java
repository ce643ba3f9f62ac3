/*
 * Fetches a weather summary for a city from a server and stores its first four semicolon-separated
 * fields as values through Utils.setValue. It then calls Utils.forceWidgetUpdate; bSuccess is
 * static state that is cleared at the start of every fetch and set only after all four fields are
 * stored.
 */
package com.sun.ymb;

import android.content.Context;

import java.net.URLEncoder;

public class GetWeather {
	private static String mUrl = "http://203.0.113.10:8080/ymbserver/getWeather.jsp";
	static boolean bSuccess=false;

	public static void initData(){
		bSuccess=false;
	}

	private static void getData(String city) {
		initData();
		try {
			city=URLEncoder.encode(city,"UTF-8");
			String cnt = NetTool.getTextContent(mUrl+"?city="+city,"GB2312");
			cnt=NetTool.filterHtml(cnt);
			if(!cnt.equals("")){
				// A reply with fewer than four fields throws, and the exception is only logged, so
				// bSuccess stays false while earlier fields may already be stored.
				String[]data =cnt.split(";");
				Utils.setValue("today_weather",data[0]);
				Utils.setValue("day1_weather",data[1]);
				Utils.setValue("day2_weather",data[2]);
				Utils.setValue("weather_update", data[3]);
				bSuccess=true;
			}
		} catch (Exception e) {
			Utils.LogInfo(e.toString());
		}	
	}

	public static void updateData(Context context,String city){
		getData(city);
		Utils.forceWidgetUpdate(context,-1);
	}

}
