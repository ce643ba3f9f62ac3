/*
 * Shows a grid of apps: first a fixed set of built-in entries taken from the AllApp arrays, then
 * server-provided entries whose count is stored under KEY_APP_NUMBER. Each onResume starts a
 * CheckAppThread, which refreshes that stored count and clears outdated per-app dates, then posts
 * CHECK_APP_DONE to messageListener so the adapter can resize and redraw. For server entries,
 * getView takes the icon from AsyncBitmapLoader and the name and hot flag from DBHelper. When
 * either is missing, it clears that app's stored update date so the data is loaded again later.
 * Tapping a cell opens DownloadAndInstallActivity with the cell position.
 */
package com.sun.ymb;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryActivity extends Activity implements OnItemClickListener{
    /**
     * Message code that CheckAppThread posts when its check ends, on success or failure, and that
     * messageListener handles.
     */
    protected static final int CHECK_APP_DONE = 1;
	
    private GridView gridview;
    private static class ViewHolder {
    	ImageView image;
    	ImageView hotImage;
    	TextView text;
    }
    /**
     * Holds the helper most recently opened by getView, so onPause can close it if one exists.
     */
    private DBHelper dbHelper = null;
    MyAdapter adapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_grid_view);

        gridview = (GridView) findViewById(R.id.gridView);
        gridview.setOnItemClickListener(this);
        // the first 9 items are the built-in apps
        adapter = new MyAdapter(Utils.getValue(Const.KEY_APP_NUMBER, 0) + AllApp.TELECOM_NUM);
        gridview.setAdapter(adapter);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (dbHelper != null) {
    		dbHelper.close();
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new thread is started on every resume; its result comes back through messageListener,
        // not through a return value.
        CheckAppThread checkApp = new CheckAppThread(messageListener);
    	checkApp.start();
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
        intent.setClass(CategoryActivity.this, DownloadAndInstallActivity.class);
        // The raw grid position is passed on, so built-in and server entries share one index space
        // starting at 0.
        intent.putExtra("appIndex", position);
        startActivity(intent);
	}
	
    /**
     * The count can change after creation, so the handler can resize the grid without building a
     * new adapter.
     */
    private class MyAdapter extends BaseAdapter{
    	private int mNumber;
    	public MyAdapter(int number)
    	{
    		mNumber = number;
    	}
    	public void setCount(int number)
    	{
    		mNumber = number;
    	}
        public int getCount() {
            return mNumber;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.category_grid_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.image = (ImageView) convertView.findViewById(R.id.icon);
                holder.hotImage = (ImageView)convertView.findViewById(R.id.hot);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.image.setTag(Integer.valueOf(position));
            // Positions below TELECOM_NUM index the static AllApp arrays directly and never touch
            // the database.
            if (position < AllApp.TELECOM_NUM) {
	            holder.image.setImageResource(AllApp.icon_normal[position]);
	        	holder.text.setText(AllApp.name[position]);
	        	holder.hotImage.setImageResource(R.drawable.none);
            } else {
            	AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
            	// A null result means no icon is available yet, and the placeholder is shown.
            	Bitmap bm = asyncBitmapLoader.loadBitmap(holder.image, holder.hotImage, holder.text, position);
            	// Stored update dates are keyed from 1, so grid position 10 uses the key
            	// KEY_APP_UPDATE_DATE + 11.
            	int appIndex = position + 1;
            	String name = "";
            	int ishot = 0;
            	if (bm == null) {
            		holder.image.setImageResource(R.drawable.unknown);
            	} else {
            		holder.image.setImageBitmap(bm);
            		// The database is read only when a bitmap was found; otherwise the name stays
            		// empty and the hot flag stays 0.
            		dbHelper = new DBHelper(CategoryActivity.this);
            		Cursor cursor = null;
            		try {
            			 cursor = dbHelper.query(position);
            			 // Only the first row is used: column 1 is the name and column 7 the hot
            			 // flag. Any exception is swallowed and leaves these defaults in place.
            			 if (cursor.moveToNext()) {
            				 name = cursor.getString(1);
            				 ishot = cursor.getInt(7);
                         }
            		} catch (Exception e) {
            		} finally {
        				if (cursor != null) {
        					cursor.close();
        				}
        				if (dbHelper != null) {
        					dbHelper.close();
        				}
        			}
            	}
        		holder.text.setText(name);
        		if (ishot == 1) {
        			holder.hotImage.setImageResource(R.drawable.hot);
        		} else {
        			holder.hotImage.setImageResource(R.drawable.none);
        		}
        		// clear the stored update date so the app data gets loaded again
        		if (bm == null || name.equals("")) {
        			Utils.setValue(Const.KEY_APP_UPDATE_DATE + appIndex, "");
        		}
            }
            return convertView;
        }
    }
   
    /**
     * Created on the main thread, so handleMessage runs there and can safely touch the adapter,
     * even though the message is sent from CheckAppThread.
     */
    private Handler messageListener = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
            switch (msg.what) { 
	            case CHECK_APP_DONE:
	            	// The count is recomputed from the stored value. If the check failed, this
	            	// simply repeats the previous count.
	            	int appNum = AllApp.TELECOM_NUM + Utils.getValue(Const.KEY_APP_NUMBER, 0);
	            	adapter.setCount(appNum);
	        		adapter.notifyDataSetChanged();
	                break; 
            }
        }
    };
}
