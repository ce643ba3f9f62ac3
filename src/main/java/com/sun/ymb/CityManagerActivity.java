/*
 * Shows the stored city in a text field and replaces typing with a single-choice dialog of cities.
 * Picking one stores the city, updates the field and requests fresh weather for it. The close
 * button finishes the activity.
 */
package com.sun.ymb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

public class CityManagerActivity extends Activity implements OnClickListener {
	/**
	 * Id passed to showDialog and recognised in onCreateDialog.
	 */
	private static final int USER_CITY_DIALOG = 2;	
	private ImageButton mClose;
	private EditText mUserCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_manager);
		mClose = (ImageButton)findViewById(R.id.close_button);
		mClose.setOnClickListener(this);
		mUserCity = (EditText)findViewById(R.id.user_city);
		String city = Utils.getValue(Const.KEY_CITY, "合肥");
		mUserCity.setText(city);
		// show the city chooser instead of the soft keyboard
		mUserCity.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(mUserCity.getWindowToken(), 0);
		    	// Setting a null input type stops the field from taking typed text. The event is
		    	// still passed on, so the field reacts to the touch.
		    	mUserCity.setInputType(InputType.TYPE_NULL);
		    	mUserCity.onTouchEvent(event);
		    	showDialog(USER_CITY_DIALOG);
		         // Returning true consumes the touch, so the default handling does not open the
		         // keyboard again.
		         return true;
		     }
		 });
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == USER_CITY_DIALOG) {
	         AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         builder.setTitle(R.string.choose_city);
	         ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
	         // The current city is preselected by its index in the same array that the list shows.
	         builder.setSingleChoiceItems(R.array.all_city, Utils.getCityIndex(Utils.getValue(Const.KEY_CITY, "合肥")), choiceListener);
	         dialog = builder.create();
	    }
	    // Any other id returns null.
	    return dialog;
	}
	
	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		/**
		 * Remembers the last choice, which only getWhich exposes.
		 */
		private int which = 0;
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			this.which = which;
			String cityStr = getResources().getStringArray(R.array.all_city)[which];
			Utils.setValue(Const.KEY_CITY, cityStr);
			mUserCity.setText(cityStr);
			GetWeather.updateData(CityManagerActivity.this, cityStr);
			// The dialog is removed rather than just dismissed, so the next showDialog rebuilds it
			// with the new city preselected.
			removeDialog(USER_CITY_DIALOG);
		}
		
		public int getWhich() {
			return which;
		}
   }

	@Override
	public void onClick(View view) {
		if (view == mClose) {
			finish();
		}
	}

}
