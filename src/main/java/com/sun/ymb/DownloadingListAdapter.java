/*
 * Backs the download list with four parallel lists (name, url, file size and bytes done) that
 * addItem always grows together, so one index names one row. getView paints a row from them: the
 * name and url texts, a progress bar whose max is the file size, the percentage, the downloading
 * icon and a "暂停" label, since every listed download has just been restarted. Rows never change
 * once added; DownloadManagerActivity's handler paints live progress directly onto the views.
 */
package com.sun.ymb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * the unfinished downloads; the row's button calls the activity's startPause
 */
public class DownloadingListAdapter extends BaseAdapter {
	private Context mContext;
	private int mItemLayout = R.layout.download_list_item;
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<String> mUrls = new ArrayList<String>();
	private ArrayList<Integer> mFileSizes = new ArrayList<Integer>();
	private ArrayList<Integer> mCompleteSizes = new ArrayList<Integer>();

	public DownloadingListAdapter(Context context) {
		mContext = context;
	}

	public void setItemLayout(int layoutId) {
		mItemLayout = layoutId;
	}

	public void addItem(String name, String url, int fileSize, int completeSize) {
		mNames.add(name);
		mUrls.add(url);
		mFileSizes.add(fileSize);
		mCompleteSizes.add(completeSize);
	}

	public int getCount() {
		return mNames.size();
	}

	/**
	 * A row's item is its url.
	 */
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused views keep the previous row's values, so every field below is set each time.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mItemLayout, null);
		}
		int fileSize = mFileSizes.get(position);
		int completeSize = mCompleteSizes.get(position);

		((TextView) convertView.findViewById(R.id.name)).setText(mNames.get(position));
		((TextView) convertView.findViewById(R.id.url)).setText(mUrls.get(position));
		ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressbar);
		bar.setMax(fileSize);
		// The percentage below: 300 of 1200 bytes gives 25%.
		bar.setProgress(completeSize);
		((TextView) convertView.findViewById(R.id.percent)).setText((int) ((float) completeSize / fileSize * 100) + "%");
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.downloading);
		((Button) convertView.findViewById(R.id.btn)).setText("暂停");
		return convertView;
	}
}
