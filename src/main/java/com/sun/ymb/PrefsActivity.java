/*
 * Runs the settings screen from R.xml.all_preference. Each KEY_MY_APP slot opens a picker dialog,
 * and the choice is stored as an app name under that slot's key. Changes to this screen's settings
 * reach onSharedPreferenceChanged, which resets the image alarm for the ad speed, writes the mask
 * picture for the background colour and then refreshes the widget. The change listener is held
 * only between onResume and onPause.
 */
package com.sun.ymb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	// the colours of R.array.all_bkg_color, by index; the first one draws no mask
	private static final int[] COLORS = { 0x00000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };
	private static final String MASK_FILE = "weather_clock_mask.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.all_preference);
		for (int i = 0; i < Const.KEY_MY_APP.length; i++) {
			findPreference(Const.KEY_MY_APP[i]).setOnPreferenceClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so changes made while the screen is not in front
		// are not handled here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// other parts of the app write the same store: only the settings of this screen count
		if (findPreference(key) == null) {
			return;
		}
		Utils.LogInfo("setting changed:" + key);
		if (key.equals(Const.KEY_AD_SPEED)) {
			Utils.switchImageUpdateAlarm(this, Utils.getValue(WidgetProvider.KEY_CRNT_BTN, Utils.getDefaultBtn()));
		} else if (key.equals(Const.KEY_BKG_COLOR)) {
			writeMask(prefs.getString(key, getString(R.string.color_name_0)));
		}
		Utils.forceWidgetUpdate(this, -1);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		for (int i = 0; i < Const.KEY_MY_APP.length; i++) {
			if (preference.getKey().equals(Const.KEY_MY_APP[i])) {
				showMyAppDialog(i);
			}
		}
		return true;
	}

	/*
	 * slot 0 chooses among the built-in apps, slots 1 and 2 among the server's apps
	 */
	private void showMyAppDialog(final int slot) {
		// names runs parallel to the adapter's items, because both branches add a row and its name
		// together, so the dialog's which index picks the right name.
		final ArrayList<String> names = new ArrayList<String>();
		CompanyImageTextAdapter adapter;
		if (slot == 0) {
			adapter = new CompanyImageTextAdapter(this, 0);
			for (int i = 0; i < AllApp.name.length; i++) {
				adapter.addItem(AllApp.icon_normal[i], AllApp.name[i]);
				names.add(AllApp.name[i]);
			}
		} else {
			adapter = new CompanyImageTextAdapter(this, 1);
			DBHelper helper = new DBHelper(this);
			Cursor cursor = null;
			try {
				cursor = helper.query();
				while (cursor.moveToNext()) {
					// In the app table's column order, column 6 is the icon and column 1 is the
					// name.
					byte[] b = cursor.getBlob(6);
					Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
					adapter.addItem(bm, cursor.getString(1));
					names.add(cursor.getString(1));
				}
			} catch (Exception e) {
				Utils.LogInfo(e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				helper.close();
			}
		}
		// indexOf gives -1 when the stored name is not in the list.
		adapter.setCheckedIndex(names.indexOf(Utils.getValue(Const.KEY_MY_APP[slot], "")));

		// getParent() supplies the dialog's context, the activity that hosts this one.
		new AlertDialog.Builder(getParent()).setTitle(R.string.dialog_title_my_app)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// the change listener updates the widget
						Utils.setValue(Const.KEY_MY_APP[slot], names.get(which));
					}
				}).show();
	}

	/*
	 * the widget lays this picture (the colour, solid) over its clock
	 */
	private void writeMask(String color) {
		// Index i in R.array.all_bkg_color picks COLORS[i], so the array may hold no more names
		// than COLORS has entries; the loop starts at 1, so the first name writes no file.
		String[] colors = getResources().getStringArray(R.array.all_bkg_color);
		for (int i = 1; i < colors.length; i++) {
			if (colors[i].equals(color)) {
				Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
				bm.eraseColor(COLORS[i]);
				try {
					// MODE_PRIVATE replaces any earlier mask in the app's private files with this
					// 8 by 8 single-colour PNG.
					FileOutputStream os = openFileOutput(MASK_FILE, MODE_PRIVATE);
					bm.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				} catch (Exception e) {
					Utils.LogInfo(e.toString());
				}
			}
		}
	}
}
