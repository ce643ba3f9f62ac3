/*
 * Shows a pull-to-refresh list of ads fetched from a server as JSON, and opens a detail screen
 * when one is tapped. loadData runs the request on a background thread and posts a Message to
 * mUIHandler. Its what field names the request kind (first load, refresh or more), and its arg1
 * field carries the outcome. The handler ends the matching UI state, then appends the rows to
 * three parallel lists that the adapter and onItemClick read. A tap reports the click on its own
 * thread when a user id is stored, and always starts AdDetailActivity with that row's url.
 */
package com.sun.ymb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZzjhActivity extends Activity implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener  
{
	private PullDownView mPullDownView;
	private ListView mListView;
	private ImageAndTextListAdapter mAdapter;
	/**
	 * Base query only; loadData appends the city, user id and paging offset to it.
	 */
	private String mUrl = "http://203.0.113.10:8080/ymbserver/phonead/getPhoneAd.jsp?ad_type=0";
	
	private static final int PROGRESS_ID = 1;
	/**
	 * dataArray, adUrlArray and adIDArray are filled together in the handler, so index i in each
	 * describes the same row.
	 */
	private List<ImageAndText> dataArray = new ArrayList<ImageAndText>();
	private List<String> adUrlArray = new ArrayList<String>();
	private List<String> adIDArray = new ArrayList<String>();
	
	/**
	 * Outcome codes carried in Message.arg1.
	 */
	private final int MSG_NORMAL_SHOW = 1;
    private final int MSG_NO_MORE = 2;
    private final int MSG_CONNECT_ERROR = 3;  
    
    /**
     * Request kinds carried in Message.what; they decide which pending UI state the handler ends.
     */
    private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	  
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.zzjh_view);     

        mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);  
        mPullDownView.setOnPullDownListener(this);  
        mListView = mPullDownView.getListView();
        mListView.setOnItemClickListener(this);  
        
        mAdapter = new ImageAndTextListAdapter(this,dataArray,mListView);
        mListView.setAdapter(mAdapter);  
        
        // Fetching more only starts from the footer; the handler sets this again after each normal
        // or failed load.
        mPullDownView.enableAutoFetchMore(false, 1);
        mPullDownView.setShowHeader();
        // The progress dialog stays up until the handler receives WHAT_DID_LOAD_DATA, whether or
        // not the request failed.
        this.showDialog(PROGRESS_ID);
        loadData(0,WHAT_DID_LOAD_DATA);
        
    }

	@Override
	public void onRefresh() 
	{
		loadData(0,WHAT_DID_REFRESH);
	}

	@Override
	public void onMore() 
	{
		// Uses the current row count as the server offset, so with 20 rows loaded the request
		// sends position=20.
		loadData(dataArray.size(),WHAT_DID_MORE);
	}
	
	private Handler mUIHandler = new Handler() 
	{ 
        @Override  
        public void handleMessage(Message msg) 
        { 
        	// Runs for every outcome, so the refresh header or the more footer is always released.
        	switch(msg.what)
        	{
        	case WHAT_DID_LOAD_DATA:
        		try
        		{
        			// Exceptions from removing the dialog are ignored.
        			removeDialog(PROGRESS_ID);
        		}
        		catch(Exception e)
        		{
        			
        		}
        		break;
        	case WHAT_DID_REFRESH:
        		Utils.LogInfo("handleMessage WHAT_DID_REFRESH");
        		mPullDownView.RefreshComplete();
        		break;
        	case WHAT_DID_MORE:
        		mPullDownView.notifyDidMore();
        		break;
        	}
            	
        	// On a connection error the lists are not touched; only the footer is restored and a
        	// toast is shown.
        	if (msg.arg1 == MSG_CONNECT_ERROR) 
            {
            	mAdapter.notifyDataSetChanged();
            	mPullDownView.setShowFooter();
            	mPullDownView.enableAutoFetchMore(false, 1);
            	Utils.Message(MyApp.getInstance(), getString(R.string.network_conn_error));
            }
            else if(msg.arg1 > 0)
            { 
            	// A refresh empties all three lists first, so the new first page replaces the old
            	// rows instead of being appended.
            	if(msg.what == WHAT_DID_REFRESH)
            	{
            		dataArray.clear();
            		adUrlArray.clear();
            		adIDArray.clear();
            	}
            	// obj is null when the server returned an empty body, and then nothing is
            	// appended.
            	if(msg.obj != null) // 成功获取，或者没有获得数据
            	{
            		JSONArray ja = (JSONArray)msg.obj;
            		JSONObject jo;
            		try
            		{
	            		for(int i=0;i<ja.length();i++) 
						{
	            			jo = (JSONObject) ja.get(i);
	            			ImageAndText values = new ImageAndText(jo);
							dataArray.add(values);
							adUrlArray.add(jo.getString("url"));
							Utils.LogInfo(jo.getString("url"));
							adIDArray.add(jo.getString("ad_id"));
						}
            		}
            		catch(Exception e)
            		{
            			Utils.Message(MyApp.getInstance(), "数据加载有误");
            		}
            	}
            	mAdapter.notifyDataSetChanged();
            	// A normal page keeps the footer for further loading; end_flag "1" hides it.
            	if(msg.arg1 == MSG_NORMAL_SHOW)
            	{
            		mPullDownView.setShowFooter();
            		mPullDownView.enableAutoFetchMore(false, 1);
            	}
            	else if(msg.arg1 == MSG_NO_MORE)
            		mPullDownView.setHideFooter();
            }
        } 
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String user_id = Utils.getValue("current_id","");
		
		// 上传点击量行为
		if(!user_id.equals(""))
		{
			// List position 1 maps to index 0 of the parallel lists, hence position-1.
			UploadThread t = new UploadThread(user_id,adIDArray.get(position-1));
			t.start();
		}
		// 跳转至广告详情
		Intent intent = new Intent();
		intent.setClass(this, AdDetailActivity.class);
		intent.putExtra("url", adUrlArray.get(position-1));
        startActivity(intent);
	}
	
	protected Dialog onCreateDialog(int id) 
    {   
        // The dialog is built on the parent activity.
        if(id == PROGRESS_ID)
        	return CustomProgressDialog.show(getParent());
        
        return null;
    }
	
	private void loadData(final int position,final int msgType)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Defaults mean an empty response is treated as a normal, non-final page with no
				// rows.
				String end_flag = "0";
				boolean error = false;
				JSONArray ja = null;
				
				try
				{
					String id = Utils.getValue("current_id","");
					String city = Utils.getValue("city", "合肥");
					// The city is URL-encoded as UTF-8 for the query, while the reply is decoded
					// as GB2312.
					city = URLEncoder.encode(city,"UTF-8");
					String response = NetTool.getTextContent(mUrl+"&city="+city+"&id="+id+"&position="+position,"GB2312");
					
					if(!response.equals(""))
					{
						JSONObject json = new JSONObject(response);
						end_flag = json.getString("end_flag");
						ja = json.getJSONArray("rows");
					}
				}
				catch(Exception ex)
				{
					Utils.LogInfo("Zzjh:"+ex.toString());
					error = true;
				}
				
				// obtainMessage sets what to the request kind, so the handler knows which call
				// produced the reply.
				Message msg = mUIHandler.obtainMessage(msgType);
				if(error)
				{
					msg.arg1 = MSG_CONNECT_ERROR;
					msg.sendToTarget();
				}
				else
				{
					if(end_flag.equals("1"))
						msg.arg1 = MSG_NO_MORE;
					else
						msg.arg1 = MSG_NORMAL_SHOW;
					
					msg.obj = ja;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Sends a single click report and discards the reply; failures are only logged.
	 */
	private class UploadThread extends Thread
	{
		private String mAdId;
		private String mUserId;
		
		public UploadThread(String user_id,String ad_id)
		{
			mAdId = ad_id;
			mUserId = user_id;
		}
		
		public void run()
		{
			try
			{
				String url = "http://203.0.113.10:8080/ymbserver/phonead/recordAd-new.jsp?ad_type=0&id="+mUserId+"&ad_id="+mAdId;
				Utils.LogInfo(url);
				NetTool.getTextContent(url,"GB2312");
			}
			catch(Exception e)
			{
				Utils.LogInfo(e.toString());
			}
		}
	}
}
