/*
 * Adapter for a list of rows, each with an icon and a checkable text, filled through addItem. The
 * type chosen at construction decides whether icons are read as resource ids or bitmaps. Exactly
 * one position, 0 by default, is shown as checked.
 */
package com.sun.ymb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

public class CompanyImageTextAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * This list runs parallel to textItems; addItem appends to both, so the same index refers to
     * one row.
     */
    private ArrayList<Object> imageItems = new ArrayList<Object>();
    private ArrayList<String> textItems = new ArrayList<String>();
    /**
     * setCheckedIndex does not notify the list, so the caller must refresh it to see the change.
     */
    private int mCheckedIndex = 0;
    private int mType = 0;
    private static class ViewHolder {
    	ImageView icon;
    	CheckedTextView text;
    }
    

    public CompanyImageTextAdapter(Context context, int type){
    	mInflater = LayoutInflater.from(context);
    	mType = type;
    }
    
    public void setCheckedIndex(int index){
    	mCheckedIndex = index;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.icon_text_checkbox_item, null);
            
            holder = new ViewHolder();
            holder.text = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(textItems.get(position));
        // type 0 holds resource ids, other types hold bitmaps
        if (mType == 0) {
            // With type 0, each image must be an Integer; anything else throws here, with no
            // fallback.
            holder.icon.setImageResource((Integer)imageItems.get(position));
        } else {
        	try {
        		Bitmap bm = (Bitmap)imageItems.get(position);
            	if (bm != null) {
            		holder.icon.setImageBitmap(bm);
            	} else {
            		holder.icon.setImageResource(R.drawable.unknown);
            	}
        	} catch (Exception e) {
        		holder.icon.setImageResource(R.drawable.unknown);
        	}
        }
        
        // Both states are set explicitly because recycled views keep the check state of their
        // previous row.
        if (position == mCheckedIndex) {
        	holder.text.setChecked(true);
        } else {
        	holder.text.setChecked(false);
        }

       return convertView;
    }
    
    public void addItem(Object image, String text) {
    	textItems.add(text);
    	imageItems.add(image);
    }
    
    /**
     * Returns the position itself, not the stored text or image.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The count comes from the text list; addItem keeps both lists the same length.
     */
    public int getCount() {
        return textItems.size();
    }
}
