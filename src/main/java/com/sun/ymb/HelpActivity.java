/*
 * Shows a help page bundled in the app assets in a WebView, with a close button that finishes the
 * activity. getHtmlData reads a named asset into a String and returns DEFAULT_PAGE if the asset
 * cannot be opened or read.
 */
package com.sun.ymb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity implements View.OnClickListener{

	private WebView webView;
	private ImageButton mClose;

	private final String DEFAULT_PAGE = "<HTML>暂时无法打开";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        mClose = (ImageButton) findViewById(R.id.close_button);
        mClose.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//侧边
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Pages that declare no charset are decoded as GBK.
        webSettings.setDefaultTextEncodingName("gbk");
        webView.loadUrl("file:///android_asset/help/index.html");
    }
	
	/**
	 * Sizes the buffer from available() and fills it with a single read call, then decodes the
	 * bytes with the platform default charset.
	 */
	private String getHtmlData(String htmlFile){
		String retData = DEFAULT_PAGE;
		
		try {
			InputStream is = getAssets().open(htmlFile);
			// 取得InputStream的长度
			int size = is.available();
	 
			// 建立一个字节数组
			byte[] buffer = new byte[size];
	 
			// 将InputStream读取到字节数组中
			is.read(buffer);
	 
			// 关闭InputStream
			is.close();
	 
			// 将字节数组转换为String类型
			retData = new String(buffer);
        } catch (IOException e) {
			}
		return retData;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mClose) {
			this.finish();
		}
	}

}
