package com.sun.ymb;

import java.io.File;

/**
 * Fetches the ads at most once per day string. run compares the day stored under KEY_DOWNLOAD_INFO
 * with its own and returns if they match. Otherwise it runs CheckADThread for each ad index, then
 * stores "day-size", where size is the byte total of the data folder.
 */
public class DownloadBgThread extends Thread {
	private String mDay;

	public DownloadBgThread(String day) {
		mDay = day;
	}

	/*
	 * once a day: the ads of every type, then "day-bytes" of the pictures saved
	 */
	public void run() {
		String[] info = Utils.parseInfoData(Utils.getValue(Const.KEY_DOWNLOAD_INFO, ""));
		if (info[0].equals(mDay)) {
			return;
		}
		Utils.LogInfo("DownloadBgThread start " + mDay);
		for (int i = 0; i < Const.LOCAL_AD_NUM; i++) {
			// run is called directly, not start, so the checks go one after another on this thread
			// and finish before the size is measured.
			new CheckADThread(i).run();
		}
		long size = getSize(new File(Utils.getRootDir() + Const.DATA_DIR_NAME));
		Utils.setValue(Const.KEY_DOWNLOAD_INFO, mDay + "-" + size);
	}

	private long getSize(File file) {
		long size = 0;
		// listFiles returns null for a missing folder, which then counts as 0 bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					size += getSize(f);
				} else {
					size += f.length();
				}
			}
		}
		return size;
	}
}
