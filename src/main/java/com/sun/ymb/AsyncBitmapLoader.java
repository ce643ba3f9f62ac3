/*
 * Supplies the icon for a grid slot, where slot number n is index+1. Until the
 * "app_update_date<n>" preference is set, each call starts a thread that fetches the slot's entry
 * from the server. The thread decodes the icon, caches it, stores the entry through
 * DBHelper.insertorupdate and posts the result to a Handler that updates the views. Every call
 * then returns the cached bitmap, or the database copy via AllApp.getAppIcon, or null, without
 * waiting for that thread.
 */
package com.sun.ymb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AsyncBitmapLoader {

    /**
     * Soft references let the bitmaps be reclaimed under memory pressure. The keys are path
     * strings built from the slot number and are used only as names here.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = null;

    public AsyncBitmapLoader() {
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * Carries the fetched name, bitmap and hot flag from the worker thread to the handler.
     */
    class Task {
        String appname;
        Bitmap bitmap;
        int ishot;
    }

    public Bitmap loadBitmap(final ImageView imageView, final ImageView hotImage, final TextView textView, final int index) {
        final String imageUrl = "/data/app_icon/" + (index+1) + ".png";
        synchronized (Integer.valueOf(index)) {
            if (Utils.getValue("app_update_date"+(index+1), "").equals("")) {
                // new Handler() binds to the calling thread's Looper, so loadBitmap must run on a
                // thread that has one, such as the UI thread, for handleMessage to update the
                // views.
                final Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        Task task = (Task) msg.obj;
                        // imageView must carry an Integer tag. If the view has since been given
                        // another slot, the result is dropped so it does not overwrite that slot.
                        if (((Integer)imageView.getTag()).intValue() == index) {
                            imageView.setImageBitmap(task.bitmap);
                            textView.setText(task.appname);
                            if (task.ishot == 1) {
                                hotImage.setImageResource(R.drawable.hot);
                            } else {
                                hotImage.setImageResource(R.drawable.none);
                            }
                        }
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        String name = "";
                        Bitmap bitmap = null;
                        String update_date = "";
                        boolean success = true;
                        int ishot = 0;
                        int app_id = 0;
                        DBHelper helper = null;
                        try {
                            String city = URLEncoder.encode(Utils.getValue("city", "合肥"), "UTF-8");
                            int position = index+1;
                            String url = "http://203.0.113.70:8080/ymbserver/phoneapp/checkApp.jsp?city=" + city
                                    + "&position=" + position;
                            String json = NetTool.getTextContent(url, "GB2312");

                            // An empty response still counts as success. The views then get a null
                            // bitmap and empty text, and "" is stored as the date, so the next
                            // call fetches again.
                            if (!json.equals("")) {
                                JSONObject jsonObject = new JSONObject(json);
                                name = jsonObject.getString("name");
                                String descript = jsonObject.getString("descript");
                                String appUrl = jsonObject.getString("url");
                                String packagename = jsonObject.getString("packagename");
                                update_date = jsonObject.getString("updateTime");
                                int isapp = jsonObject.getInt("isapp");
                                app_id = jsonObject.getInt("app_id");
                                ishot = jsonObject.getInt("ishot");

                                InputStream in = NetTool.getStream("http://203.0.113.70:8080/ymbserver"
                                        + jsonObject.getString("iconurl"));
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                                // The cache is filled before the database write, so a failure in
                                // insertorupdate still leaves the bitmap cached, even though
                                // success becomes false.
                                imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                                helper = new DBHelper(MyApp.getInstance());
                                helper.insertorupdate(index, name, appUrl, isapp, packagename, descript, bitmap, ishot, app_id);
                            }
                        } catch (Exception e) {
                            Utils.LogInfo("AsyncBitmapLoader:"+e.toString());
                            // On failure the views are left as they are and the date stays unset,
                            // so the next call retries.
                            success = false;
                        } finally {
                            if (helper != null) {
                                helper.close();
                            }
                        }

                        if (success) {
                            Task task = new Task();
                            task.appname = name;
                            task.bitmap = bitmap;
                            task.ishot = ishot;
                            Message message = handler.obtainMessage(0, task);
                            handler.sendMessage(message);
                            // The date is stored only after the message is posted, which lets
                            // calls made meanwhile start another fetch for the same slot.
                            Utils.setValue("app_update_date"+(index+1), update_date);
                        }
                    }

                }.start();
            }

            // This runs right after the thread starts, so on a first load the cache is usually
            // empty and the database copy is returned. If the key exists but its bitmap has been
            // reclaimed, null is returned without consulting the database.
            if (imageCache.containsKey(imageUrl)) {
                SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
                Bitmap bitmap = softReference.get();
                if (bitmap != null) {
                    return bitmap;
                }
            } else {
                Bitmap bitmap = AllApp.getAppIcon(index);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            return null;
        }
    }
}
