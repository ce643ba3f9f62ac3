/*
 * Hosts five tabs inside an ActivityGroup and starts DeamonService on creation. Selecting a tab
 * starts that tab's activity through the LocalActivityManager and puts its window's decor view
 * into contentViewLayout. It also highlights the tab's button and shows the tab label as the
 * title. The launching intent, or any later one, picks the tab with the crntTab extra; for tab 0
 * an adIndex extra sets AdBrowserActivity2.gBrowseIndex first.
 */
package com.sun.ymb;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActivityGroup implements View.OnClickListener {

    private static final int TAB_NUM = 5;
	private List<Intent> intentList = new ArrayList<Intent>();
	private LocalActivityManager activityManager;
	private LinearLayout contentViewLayout;
	private LinearLayout.LayoutParams contentViewLayoutParams;
	private TextView custTitle;
	/**
	 * buttons, titleList, classes and intentList are parallel and indexed by tab number 0 to 4, so
	 * their order must match, and their lengths must equal TAB_NUM.
	 */
	private FrameLayout[] buttons = new FrameLayout[TAB_NUM];
	
	private final int[] titleList=new int[]{R.string.browser,R.string.application,
			R.string.settings,R.string.score,R.string.more};
	private final Class[] classes=new Class[]{AdBrowserActivity2.class,CategoryActivity.class,
			PrefsActivity.class,ScoreActivity.class,MoreActivity.class};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent service = new Intent(this,DeamonService.class);
        startService(service);
        activityManager = getLocalActivityManager();
        setContentView(R.layout.tab_host);
        
        custTitle = (TextView) findViewById(R.id.cust_title);
        contentViewLayout = (LinearLayout) findViewById(R.id.contentViewLayout);
        buttons[0] = (FrameLayout) findViewById(R.id.browser);
        buttons[1] = (FrameLayout) findViewById(R.id.application);
        buttons[2] = (FrameLayout) findViewById(R.id.settings);
        buttons[3] = (FrameLayout) findViewById(R.id.score);
        buttons[4] = (FrameLayout) findViewById(R.id.more);
        
        for (int i=0; i<TAB_NUM; i++) {
        	buttons[i].setOnClickListener(this);
        }
        contentViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        for (int i=0; i<TAB_NUM; i++) {
            Intent intent = new Intent(this,classes[i]);
            intentList.add(intent);
        }
        
		// A missing crntTab selects tab 0; any value outside 0..4 would index past the arrays in
		// setCurrentTab.
		int tabIndex=this.getIntent().getIntExtra("crntTab", 0);
		if(tabIndex==0){
			int adIndex=this.getIntent().getIntExtra("adIndex", 0);
			// For the browser tab, adIndex (default 0) goes through
			// AdBrowserActivity2.getBrowseIndex and is stored in that class's static gBrowseIndex
			// before the tab starts.
			AdBrowserActivity2.gBrowseIndex=AdBrowserActivity2.getBrowseIndex(adIndex);
		}
        setCurrentTab(tabIndex);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Utils.setWhenFirstInstall();
		Utils.LogInfo("main activity onresume");

    }    
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);  
		int tabIndex=intent.getIntExtra("crntTab", 0);
		if(tabIndex==0){
			int adIndex=intent.getIntExtra("adIndex", 0);
			AdBrowserActivity2.gBrowseIndex=AdBrowserActivity2.getBrowseIndex(adIndex);
		}
        setCurrentTab(tabIndex);
    }
    
	public void onClick(View v) {
		// A view that matches no button falls back to tab 0; for example, tapping buttons[3] gives
		// tab 3, the score tab.
		int tabIndex = 0;
        for (int i=0; i<TAB_NUM; i++) {
        	if(v.equals(buttons[i])){
        		tabIndex = i;
        	}
        }
        setCurrentTab(tabIndex);
	}
	
	private void setCurrentTab(int i) {
        for (int j=0; j<TAB_NUM; j++) {
        	// Clears every background first, so only the selected button keeps the pressed
        	// background.
        	buttons[j].setBackgroundResource(0);
        }
        buttons[i].setBackgroundResource(R.drawable.pressed_background);
        
        String currentTitle = getString(titleList[i]);
        custTitle.setText(currentTitle);
        
        // Removes the previous tab's view so that only one embedded activity's view is shown at a
        // time.
        contentViewLayout.removeAllViews();
        // The tab label is the LocalActivityManager id, so selecting a tab again passes the same
        // id and Intent to startActivity.
        Window subActivity = activityManager.startActivity(currentTitle, intentList.get(i));
        View contentView = subActivity.getDecorView();
        contentViewLayout.addView(contentView, contentViewLayoutParams);
	}

 
}
