/*
 * Fills each row from an ImageAndText item and takes its picture from a per-url cache, starting
 * one background download per url on a miss. The loader posts its result back to the main thread,
 * which stores it and sets it on the ImageView tagged with that url if such a view is still shown.
 * Only the main thread touches the cache: getView runs there, and the loader posts its result with
 * runOnUiThread.
 */
package com.sun.ymb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/*
 * the ad list: title, description and the ad's picture, loaded off the main thread
 */
public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	private Activity mActivity;
	private ListView mListView;
	// pictures by url; null while loading
	private HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();

	public ImageAndTextListAdapter(Activity activity, List<ImageAndText> list, ListView listView) {
		super(activity, 0, list);
		mActivity = activity;
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.zzjh_list_item, null);
		}
		ImageAndText item = getItem(position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.descript)).setText(item.getDescript());
		convertView.findViewById(R.id.new_state).setVisibility(item.getNew() == 1 ? View.VISIBLE : View.GONE);

		String url = item.getImageUrl();
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// The tag ties the view to the url it shows; a recycled view gets the new url, so a late
		// picture for the old url no longer finds it.
		image.setTag(url);
		Bitmap bitmap = mImageCache.get(url);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.default_image);
			// A null entry marks a load in flight, so drawing the row again does not start a
			// second one.
			if (!mImageCache.containsKey(url)) {
				mImageCache.put(url, null);
				loadImage(url);
			}
		}
		return convertView;
	}

	private void loadImage(final String url) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// Any exception leaves bitmap null and is only logged.
					InputStream is = NetTool.getStream(url);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					Utils.LogInfo("ImageAndTextListAdapter:" + e.toString());
				}
				final Bitmap bm = bitmap;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (bm == null) {
							// loaded again the next time the row is shown
							mImageCache.remove(url);
							return;
						}
						mImageCache.put(url, bm);
						// The view is looked up by tag when the picture arrives, since the row
						// that asked may now show another item or be gone.
						ImageView image = (ImageView) mListView.findViewWithTag(url);
						if (image != null) {
							image.setImageBitmap(bm);
						}
					}
				});
			}
		}.start();
	}
}
