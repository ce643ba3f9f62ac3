package com.sun.ymb;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class CustomProgressDialog {

	/*
	 * a dialog of a spinning progress bar and the loading text, shown and returned
	 */
	public static Dialog show(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.show();
		return dialog;
	}
}
