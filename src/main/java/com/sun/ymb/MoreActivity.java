/*
 * Shows a menu of five entries built from three parallel arrays (icon, title and target activity)
 * and opens the activity at the tapped position. The arrays must keep the same length and order:
 * ICONS sets the row count, and the click position indexes ACTIVITIES directly.
 */
package com.sun.ymb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int[] ICONS = { R.drawable.city_item, R.drawable.user_item,
			R.drawable.dlmanager_item, R.drawable.update_item, R.drawable.help_item };
	private static final int[] TITLES = { R.string.city, R.string.user,
			R.string.dlmanager, R.string.update, R.string.help };
	private static final Class<?>[] ACTIVITIES = { CityManagerActivity.class, UserManagerActivity.class,
			DownloadManagerActivity.class, UpdatePackageActivity.class, HelpActivity.class };

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_list_view);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Each row is a map whose "icon" and "text" keys the SimpleAdapter below binds to
		// R.id.icon and R.id.text.
		for (int i = 0; i < ICONS.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", ICONS[i]);
			item.put("text", getString(TITLES[i]));
			items.add(item);
		}
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(new SimpleAdapter(this, items, R.layout.more_list_item,
				new String[] { "icon", "text" }, new int[] { R.id.icon, R.id.text }));
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// position equals the array index because the adapter holds the rows in array order.
		intent.setClass(this, ACTIVITIES[position]);
		startActivity(intent);
	}
}
