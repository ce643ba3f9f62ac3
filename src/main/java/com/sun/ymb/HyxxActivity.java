/*
 * Shows a city-specific ad page in a WebView, with a progress dialog around each page load and a
 * retry button shown whenever the network is down or a load fails. showWebView looks up a saved
 * URL for the current city and ad type 3. When none is saved, it loads a default server URL,
 * clears this city's update marker and starts CheckADThread. The back key steps back through the
 * WebView history while there is history.
 */
package com.sun.ymb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class HyxxActivity extends Activity implements View.OnClickListener{

	private Activity activity=this;

	private WebView webView;
	private Button btnRetry;
	private static final int PROGRESS_ID = 1;
	/**
	 * Used in the preference keys (for example city+"3url") and as the adType query parameter of
	 * the default URL.
	 */
	private final int mAdType = 3;
	
    private boolean openWithWebView(String url){
    	return url.indexOf("dv.portal.example")!=-1
    			||url.indexOf("www.study.example")!=-1
				||url.indexOf("3gpartner")!=-1
    			||url.indexOf("ymbserver")!=-1;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.hyxx_view);
    	
		btnRetry=(Button)findViewById(R.id.retry_button);
		btnRetry.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webView);
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//侧边
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("gbk");
        webSettings.setJavaScriptEnabled(true);

		// Overrides the four-argument form of onReceivedError; on any load error it replaces the
		// page with the connection-error message and shows the retry button.
		webView.setWebViewClient(new WebViewClient() { //使用过期方法覆盖处理网页加载
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				Utils.showWebMsg(webView,activity.getString(R.string.web_conn_error));
				btnRetry.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showDialog(PROGRESS_ID);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				try{
				    // Any exception from removing the dialog is swallowed, so page completion
				    // still reaches super.
				    removeDialog(PROGRESS_ID);
				}catch(Exception e){
				}
				super.onPageFinished(view, url);
			}
			
		});		  
	   
        if(!Utils.isNetworkConnected(this)){
        	Utils.showWebMsg(webView,activity.getString(R.string.web_conn_error));
        	btnRetry.setVisibility(View.VISIBLE);	
        }else{
        	btnRetry.setVisibility(View.INVISIBLE);
        	showWebView();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id){
    	 if (id == PROGRESS_ID) {
    		 // The dialog is built on the parent activity rather than on this one.
    		 return CustomProgressDialog.show(getParent());
    	 }
    	 return null;
    }
    
    private void showWebView(){
      	String mobile=Utils.getValue("current_id", "");
      	// The city defaults to 合肥 when none is saved; for that city the URL key is "合肥3url" and
      	// the update key is "合肥3ad_update".
      	String city = Utils.getValue("city","合肥");
      	String homeUrl=Utils.getValue(city+mAdType+"url", "");
      	Utils.LogInfo("get "+city+mAdType+"url:"+homeUrl);
      	if(homeUrl.equals("")){
		    	homeUrl="http://203.0.113.10:8080/ymbserver/getDefaultAdURL.jsp?adType="+mAdType+"&id="+mobile+"&city="+city;
		    	// Clears the stored update marker for this city and ad type before
		    	// CheckADThread(3) starts.
		    	Utils.setValue(city+mAdType+"ad_update", "");
		    	CheckADThread checkADThread = new CheckADThread(mAdType);
		            checkADThread.start(); 
      	}else{
		    	// A saved URL gets the stored id appended as the getMob query parameter.
		    	homeUrl+="?getMob="+mobile;
		}
      		Utils.LogInfo(homeUrl);
		webView.loadUrl(homeUrl);
    }
    
	/**
	 * Retry repeats the network check from onCreate: it shows the error again while offline,
	 * otherwise it hides itself and reloads the page.
	 */
	public void onClick(View v) {
		if (v == btnRetry) {			
	        if(!Utils.isNetworkConnected(this)){
	        	Utils.showWebMsg(webView,activity.getString(R.string.web_conn_error));
	        	btnRetry.setVisibility(View.VISIBLE);
	        }else{	        	
	        	btnRetry.setVisibility(View.INVISIBLE);
	    		showWebView();
	        } 
		}
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean goback=false;
	    if( (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  //表示按返回键 时的操作  
	    	webView.goBack();   //后退  
	    	goback=true;
	    }else{
	    	goback=false;
	    }
	    return goback;
    }   

}
