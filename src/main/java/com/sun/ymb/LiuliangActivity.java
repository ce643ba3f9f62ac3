/*
 * Shows a server page in a WebView for the stored user id, with a progress dialog around each page
 * load and a retry button for offline or failed loads. It shares the layout and the error, retry
 * and back-key handling of the ad page screen, but always loads one fixed URL with the id as the
 * mobile parameter.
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

public class LiuliangActivity extends Activity implements View.OnClickListener{

	private Activity activity=this;

	private WebView webView;
	private Button btnRetry;
	private static final int PROGRESS_ID = 1;
	
    private boolean openWithWebView(String url){
		return url.indexOf("203.0.113.20")!=-1;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Reuses the hyxx_view layout, so that layout must contain the retry_button and webView
        // ids looked up below.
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

		webView.setWebViewClient(new WebViewClient() { //使用过期方法覆盖处理网页加载
			// On any load error it replaces the page with the connection-error message and shows
			// the retry button.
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
				    // Any exception from removing the dialog is swallowed, so super.onPageFinished
				    // still runs.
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
	    // With no stored id, current_id defaults to "", so the URL ends in "mobile=" with an empty
	    // value.
	    String rawUrl="http://203.0.113.20/zzb/index.php?mobile=";
      	String homeUrl=rawUrl+mobile;
		webView.loadUrl(homeUrl);
    }
    
	/**
	 * Retry repeats the network check from onCreate before reloading the page.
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
