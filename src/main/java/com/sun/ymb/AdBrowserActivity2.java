/*
 * Same three-tab ad browser as an ActivityGroup, but the selected tab is applied in onResume
 * instead of onCreate. onCreate only binds the views, listeners and the three intents, so every
 * return to the foreground redraws the tab held in the static gBrowseIndex, including a value
 * changed while this activity was in the background. Switching tabs clears the current city's
 * new-ad flag and cancels the notification for that ad type, with tab 2 mapped to type 3.
 */
package com.sun.ymb;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdBrowserActivity2 extends ActivityGroup implements View.OnClickListener
{
	private static final int TAB_NUM = 3;
	private LinearLayout contentViewLayout;
	private LocalActivityManager activityManager;	
	private LinearLayout.LayoutParams contentViewLayoutParams;
	private List<Intent> intentList = new ArrayList<Intent>();
	private FrameLayout buttons[] = new FrameLayout[TAB_NUM]; 
	private TextView text[] = new TextView[TAB_NUM]; 
	private final Class[] classes = new Class[]{
		ZzjhActivity.class,LiuliangActivity.class,HyxxActivity.class};
	
    /**
     * This class's own static selection, separate from AdBrowserActivity's; onResume reads it each
     * time.
     */
    public static int gBrowseIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activityManager = getLocalActivityManager();
		setContentView(R.layout.ad_browser_view);

		contentViewLayout = (LinearLayout)this.findViewById(R.id.contentViewLayout);
		
		buttons[0] = (FrameLayout)findViewById(R.id.ad_0);
		buttons[1] = (FrameLayout)findViewById(R.id.ad_1);
		buttons[2] = (FrameLayout)findViewById(R.id.ad_3);
		text[0] = (TextView)findViewById(R.id.ad_tab_0);
		text[1] = (TextView)findViewById(R.id.ad_tab_1);
		text[2] = (TextView)findViewById(R.id.ad_tab_3);
		
		for (int i=0; i < TAB_NUM; i++) {
			buttons[i].setOnClickListener(this);					
		}
			
		contentViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		for(int i=0; i<TAB_NUM; ++i) {
			Intent linkIntent = new Intent(this, classes[i]);
			intentList.add(linkIntent);			
		}	
	}

	@Override
	public void onResume(){
		super.onResume();
		// Relies on onCreate having bound the views and built intentList first; each resume marks
		// the tab again and puts its embedded activity back into the content area.
		setCurrentTab(gBrowseIndex);
	}
	
	/**
	 * Maps an ad type to a tab index, the reverse of setCurrentTab's mapping: type 3 gives tab 2,
	 * and other values are returned as they are.
	 */
	public static int getBrowseIndex(int adIndex) {
		if(adIndex == 3)return 2;
		else return adIndex;
	}
	
	@Override
	public void onClick(View v) {
		// Falls back to tab 0 when the view matches no tab frame.
		int index = 0;
		for(int i = 0; i<TAB_NUM; i++) {
			if(v.equals(buttons[i]))
				index = i;
		}
		gBrowseIndex = index;
		setCurrentTab(index);
	}

	private void setCurrentTab(int intentSerial) {		
		for (int i=0; i < TAB_NUM; i++) {
			text[i].setTextColor(getResources().getColor(R.color.black));
			buttons[i].setBackgroundResource(0);
		}
		buttons[intentSerial].setBackgroundResource(R.drawable.ad_tab_pressed);
		text[intentSerial].setTextColor(getResources().getColor(R.color.tab_green));
		contentViewLayout.removeAllViews();
		// Each tab's embedded activity is started under the id "ad_tab" plus its index, and its
		// decor view fills the cleared content area.
		contentViewLayout.addView(activityManager.startActivity("ad_tab"+intentSerial, intentList.get(intentSerial)).getDecorView(), contentViewLayoutParams);			
		int ad_type = intentSerial;
		// The third tab is bound to the ad_3 views, so its ad type is 3.
		if(ad_type == 2)ad_type = 3;
		String city = Utils.getValue("city","合肥");
		// Marks this city's ads of that type as seen: city C on tab 1 clears "C1ad_new_state". A
		// default city is used when none is stored.
		Utils.setValue(city+ad_type+"ad_new_state", false);
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Const.AD_NAME[ad_type]);
	}
	
	
}
