/*
 * Reads and writes the download_info rows through a DBHelper it owns. A caller checks hasNoInfos
 * for a url and, on a first download, saves the segment rows with saveInfos. Later it loads them
 * with getInfos, moves each thread's progress with updataInfos and removes the url's rows with
 * delete. Every method asks the helper for the writable database, which SQLiteOpenHelper opens
 * once and keeps; closeDb closes it, and the next call opens it again.
 */
package com.bralalio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralalio.DBHelper.DBHelper;
import com.bralalio.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/*
 * the download_info rows of the downloads
 */
public class Dao {
	private DBHelper dbHelper;

	public Dao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/*
	 * true when no row is saved for urlstr (a first download)
	 */
	public boolean hasNoInfos(String urlstr) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// count(*) yields exactly one row even for an unknown url, so moveToFirst always finds a
		// row here.
		Cursor cursor = database.query("download_info", new String[] { "count(*)" }, "url=?",
				new String[] { urlstr }, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count == 0;
	}

	/**
	 * Each info becomes a new row, outside any transaction, so saving the same url twice leaves
	 * duplicate rows.
	 */
	public void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			ContentValues values = new ContentValues();
			values.put("thread_id", info.getThreadId());
			values.put("start_pos", info.getStartPos());
			values.put("end_pos", info.getEndPos());
			values.put("compelete_size", info.getCompeleteSize());
			values.put("url", info.getUrl());
			values.put("name", info.getName());
			database.insert("download_info", null, values);
		}
	}

	public List<DownloadInfo> getInfos(String urlstr) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The column order matches the DownloadInfo constructor's parameter order, which the
		// index-based reads below rely on.
		Cursor cursor = database.query("download_info",
				new String[] { "thread_id", "start_pos", "end_pos", "compelete_size", "url", "name" },
				"url=?", new String[] { urlstr }, null, null, null);
		while (cursor.moveToNext()) {
			DownloadInfo info = new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getString(4), cursor.getString(5));
			list.add(info);
		}
		cursor.close();
		return list;
	}

	public void updataInfos(int threadId, int compeleteSize, String urlstr) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		// A row is picked by the pair of thread id and url, and only its compelete_size changes.
		database.update("download_info", values, "thread_id=? and url=?",
				new String[] { String.valueOf(threadId), urlstr });
	}

	public void closeDb() {
		dbHelper.close();
	}

	public void delete(String url) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("download_info", "url=?", new String[] { url });
	}
}
