/*
 * Keeps the server apps of the app grid in the app table of ymb_app.db, with one row per grid
 * position and each icon stored as PNG bytes. insertorupdate writes a row and replaces whatever
 * sat at that position. The two query methods return open cursors whose columns run position,
 * name, url, isapp, packagename, descript, icon, ishot, app_id, and callers read them by index.
 */
package com.sun.ymb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/*
 * the server apps of the app grid, one row per grid position
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ymb_app.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "app";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + TABLE_NAME + " (position INTEGER PRIMARY KEY, name TEXT, url TEXT, "
				+ "isapp INTEGER, packagename TEXT, descript TEXT, icon BLOB, ishot INTEGER, app_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	public void insertorupdate(int position, String name, String url, int isapp, String packagename,
			String descript, Bitmap icon, int ishot, int app_id) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// icon must not be null; PNG is lossless, so the quality value of 100 has no effect.
		icon.compress(Bitmap.CompressFormat.PNG, 100, os);
		ContentValues values = new ContentValues();
		values.put("position", position);
		values.put("name", name);
		values.put("url", url);
		values.put("isapp", isapp);
		values.put("packagename", packagename);
		values.put("descript", descript);
		values.put("icon", os.toByteArray());
		values.put("ishot", ishot);
		values.put("app_id", app_id);
		// replace deletes any row holding the same position, the primary key, before inserting, so
		// writing position 3 twice leaves one row with the second app.
		getWritableDatabase().replace(TABLE_NAME, null, values);
	}

	/**
	 * Returns every row sorted by position; the caller must close the cursor.
	 */
	public Cursor query() {
		return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "position");
	}

	public Cursor query(int position) {
		return getReadableDatabase().query(TABLE_NAME, null, "position=?",
				new String[] { String.valueOf(position) }, null, null, null);
	}
}
