/*
 * Lists the unfinished downloads and drives them. On each onResume the activity builds a fresh
 * DownloadingListAdapter and starts GetListItems. That thread reads every download_info row off
 * the main thread, restarts the unfinished downloads, posts their rows to the list and discards
 * the finished ones. Each url has one Downloader, kept in MyApp.downloaders and made by
 * getDownloader with mHandler; the handler receives progress and error messages and finds the row
 * to repaint through ProgressBars. startPause receives the clicked button and toggles that row's
 * download between paused and running.
 */
package com.sun.ymb;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralalio.DBHelper.DBHelper;
import com.bralalio.service.Downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManagerActivity extends Activity {

    private final Context context = this;

    private ListView listView;
    private static final String URL = "http://203.0.113.10:8080/ymbserver/data/";
    /**
     * Maps each url to its row index in the adapter; mHandler uses it to find a message's row and
     * does nothing while the map is empty.
     */
    private Map<String,Integer> ProgressBars=new ConcurrentHashMap<String,Integer>();

    /**
     * Set in onResume; finished apks are looked up in this folder for installing.
     */
    private String PACKAGE_DIR = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.LogInfo("downloading on create");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_list);

        listView = (ListView) findViewById(R.id.listview);        
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Emptying the map makes mHandler return at once while the activity is not in front;
    	// onResume fills it again through GetListItems.
    	ProgressBars.clear();
    }
        
    @Override
    public void onResume() {
    	super.onResume();
        PACKAGE_DIR = Utils.getRootDir()+"/package/";
        // A new adapter on every resume, so rows from an earlier visit never pile up; GetListItems
        // fills it from the database.
        DownloadingListAdapter listAdapter = new DownloadingListAdapter(this);
        listAdapter.setItemLayout(R.layout.download_list_item);
        listView.setAdapter(listAdapter);
        GetListItems listThread = new GetListItems(this,listAdapter);
        listThread.start();    	
    }
    

    /**
     * Posted to the main thread, because the adapter's lists and the ListView may change only
     * there.
     */
    class RefreshRunnable implements Runnable {
    	String name;
    	String url;
    	int fileSize;
    	int completeSize;
    	DownloadingListAdapter adapter;
    	
        public RefreshRunnable(DownloadingListAdapter adapter, String name, String url, int fileSize, int completeSize) {
        	this.name=name;
        	this.url=url;
        	this.fileSize=fileSize;
        	this.completeSize=completeSize;
        	this.adapter=adapter;
        }
    	public void run() {
    		adapter.addItem(name, url, fileSize, completeSize);
    		adapter.notifyDataSetChanged();
    	}
        
    }

    public class GetListItems extends Thread{
       private Context context;
       DownloadingListAdapter adapter;

       public GetListItems(Context context,DownloadingListAdapter adapter){
    	   this.context = context;
    	   this.adapter = adapter;
       }
       @Override
       public void run()  {
			SQLiteDatabase db=null;
			boolean ok=false;
			// Tries to open the database up to 1000 times and sleeps 50 ms after each failure,
			// about 50 seconds in all.
			for(int j=0;!ok&&j<1000;j++){
				//等到数据库连通成功
				ok=false;
				try {
					DBHelper helper = new DBHelper(context);
					db = helper.getReadableDatabase();
					ok=true;
				} catch (Exception e) {
					try {
						sleep(50);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			}
			// position counts only the unfinished rows, so it equals each row's index in the
			// adapter.
			int position=0;
			Cursor cursor = null;
		   try{
  			   String sql = "select end_pos,compelete_size,url,name from download_info";
           	   cursor = db.rawQuery(sql, new String[]{});
           	   ProgressBars.clear();
  		       while (cursor.moveToNext()) {                 
		           // end_pos is treated as the last byte's index, so one is added: an end_pos of
		           // 1023 gives a 1024-byte file.
		           int fileSize = cursor.getInt(0)+1;                 
		           int completeSize = cursor.getInt(1);   
		           String name = cursor.getString(3);
		           String url =  cursor.getString(2);
		           Downloader downloader=getDownloader(url,name);
	           		if(completeSize<fileSize){//下载未完成
	           			// Any downloader already held for the url is paused and dropped, and a
	           			// fresh one is made, so it carries this activity's mHandler and not one
	           			// from an earlier instance.
	           			downloader.pause();
	           			MyApp.downloaders.remove(url);
	           			downloader=getDownloader(url,name);
	       				// The url's row index is recorded before the row is posted and the
	       				// download starts, so progress messages for it can be matched to the row.
	       				ProgressBars.put(url, position);
	       		    	runOnUiThread(new RefreshRunnable(adapter,name,url,fileSize,completeSize));
	       		    	startDownload(url,name);
	       		    	position++;
	           		}else{
	           			// A row with completeSize at or above fileSize counts as finished and is
	           			// not listed.
	           			downloader.delete(url);
	           			downloader.reset();
	           			MyApp.downloaders.remove(url);
	           		}		            
  		       }
       	   }catch(Exception e){
       	   }finally{
       		   try{
	       		   if(cursor!=null)cursor.close();
	       		   db.close();
	       	   }catch(Exception ignor){
	       	   }
       	   }
       }

    }
    
    /**
     * view is the clicked button; its parent is the row layout, whose url and name text views
     * identify the download.
     */
    public void startPause(View view) {
    	
    	LinearLayout layout=(LinearLayout)view.getParent();
    	RelativeLayout info_layout=(RelativeLayout)layout.findViewById(R.id.info_layout);
    	TextView textView = (TextView) info_layout.findViewById(R.id.url);
    	String urlstr = textView.getText().toString();
    	textView = (TextView) info_layout.findViewById(R.id.name);
    	String name = textView.getText().toString();
    	
    	layout=(LinearLayout)view.getParent();
    	Button btn = (Button) layout.findViewById(R.id.btn);
    	ImageView icon = (ImageView) layout.findViewById(R.id.icon);
    	// The label holds the state: "继续" means paused, so a press resumes the download; any other
    	// label pauses it and switches to "继续".
    	if(btn.getText().toString().equals("继续")){
    		btn.setText("暂停");
    		icon.setImageResource(R.drawable.downloading);
    		startDownload(urlstr,name);
    	}else{
    		btn.setText("继续");
			icon.setImageResource(R.drawable.download_pause);
		    // Pausing needs no new downloader, so a url without one is left alone.
		    Downloader downloader = MyApp.downloaders.get(urlstr);
		    if(downloader!=null){
		    	downloader.pause();
		    }    		    	
    	}
    }
    
    /**
     * Returns the url's downloader from MyApp.downloaders and, on first use, makes one with a
     * single thread and this activity's mHandler, so all callers share one instance per url.
     */
    public Downloader getDownloader(String urlstr,String name){
    	Downloader downloader = MyApp.downloaders.get(urlstr);
		if(downloader==null){    
		         	   int threadcount = 1;
		               downloader = new Downloader(urlstr,name, threadcount, this,mHandler);
		               MyApp.downloaders.put(urlstr, downloader);
		}
		return downloader;
    }
    
    public void startDownload(String urlstr,String name){
    	Utils.LogInfo("startDownload"+urlstr+name);
    	Downloader downloader = getDownloader(urlstr,name);
		downloader.download();				
    }
    
    
    /**
     * Receives the downloaders' messages; obj holds the url for both kinds, and arg1 holds the
     * bytes done for progress.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg){
            int position=-1;
            try{
            	if(ProgressBars==null||ProgressBars.isEmpty())
            		return;
		        String urlstr = (String) msg.obj;
		        int length = msg.arg1;
		        // A url missing from the map unboxes null and lands in the catch block, which logs
		        // it.
		        position=ProgressBars.get(urlstr);
		        int firstItemIndex=listView.getFirstVisiblePosition();
		        
		        // getChildAt counts only the rows on screen, so the index is shifted by the first
		        // visible position: row 5 with row 3 first visible is child 2. A row scrolled away
		        // gives null, and the message is skipped.
		        View view=listView.getChildAt(position-firstItemIndex);
		        if(view!=null){
			        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressbar);
			        TextView percent = (TextView) view.findViewById(R.id.percent);
			        if(bar!=null){
				        if (msg.what == 1) {// 更新进度
				        	
				            bar.setProgress(length);
				            // Example: 512 of 2048 bytes gives 0.25 × 100 = 25%.
				            int per=(int) ((float)length/bar.getMax()*100);
				            percent.setText(per+"%");
				            // The bar's max is the file size set by the adapter, so reaching it
				            // means every byte has arrived.
				            if (bar.getProgress() >= bar.getMax()) {// 下载完成
					        	Downloader downloader = MyApp.downloaders.get(urlstr);
					        	if(downloader!=null){
		                        	 //下载完成，删除记录               	                    	
		                        	 downloader.delete(urlstr);
		                        	 downloader.reset();
		                        	 MyApp.downloaders.remove(urlstr);
			                          //下载完成，安装软件
		                           Utils.installApk(context,PACKAGE_DIR+"/"+downloader.getFileName()+ ".apk");
					        	}		                              	
				            }
				        } else if (msg.what == 2) {// 下载出错,切换回初始界面									
				        	Utils.Message(context,context.getString(R.string.network_conn_error));
				        	// startPause runs on the bar's parent so the row is toggled as if its
				        	// button had been pressed.
				        	startPause((View) bar.getParent());
				        }
			        }
		        }
		    }catch(Exception e){
		    	Utils.LogInfo(e.toString()+position);
		    }
    	}
    };
    
	private String[] names = { "app1","app2","app3", "app4" };
  
  


}
