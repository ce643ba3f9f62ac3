/*
 * Shows the stored current_id and offers close and log-off buttons; logging off clears current_id
 * and reopens MainActivity with crntTab set to 3.
 */
package com.sun.ymb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class UserManagerActivity extends Activity implements View.OnClickListener {
	private ImageButton mClose;
	private Button mLogoff;
	private TextView mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_manager);

		mClose = (ImageButton) findViewById(R.id.close_button);
		mClose.setOnClickListener(this);

		
		mLogoff = (Button) findViewById(R.id.logoff_button);
		mLogoff.setOnClickListener(this);

		mNumber = (TextView) findViewById(R.id.number);
		mNumber.setText(Utils.getValue("current_id", ""));
	}
	@Override
	public void onClick(View v) {		
		if (v == mClose) {
			finish();
		} else if (v == mLogoff) {
			// finish() only schedules closing, so the steps after it still run.
			finish();
			Utils.setValue("current_id", "");
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("crntTab", 3);
			startActivity(intent);
		}
	}
}
