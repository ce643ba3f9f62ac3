/*
 * Shows one of two screens in a single activity: a phone-number login form when no current id is
 * stored, or a score screen built around a WebView once one is. Button handlers start worker
 * threads that call the server over HTTP and return results by broadcasting intents with private
 * action strings. A receiver registered in onCreate handles those intents and updates the views.
 * On the score screen, the start button arms shaking; then a strong accelerometer reading or the
 * shake button sends one draw request, and the reply shows a result image and reloads the page.
 * Each load method sets the view fields for its own screen only when it runs.
 */
package com.sun.ymb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * YMB score view
 */
public class ScoreActivity extends Activity implements View.OnClickListener {
	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate on each shake.
	 */
	private static final int VIBRATOR_DURATION = 600;
	/**
	 * Dialog ids for showDialog and onCreateDialog; together with DIALOG (0), the three ids are
	 * distinct.
	 */
	private static final int PROGRESS_ID = 1;
	private static final int USER_CITY_DIALOG = 2;
	/**
	 * Static, so the armed state outlives an activity instance. It is set true by the start button
	 * and false when a draw result arrives, and onResume and the drawer-open listener re-register
	 * the accelerometer only while it is true.
	 */
	private static boolean mPrepareShake = false;
	private Activity activity = this;
	private WebView webView;
	/**
	 * Score page loaded into the WebView, always with "?id=" and the current id appended.
	 */
	private String mScoreUrl = "http://203.0.113.10:8080/ymbserver/score/index.jsp";
	private Button btnRetry;
	private ImageView mUpArrow;
	private ImageView mDownArrow;
	private ImageView mShakeImage;
	private ImageButton mShakeButton;
	private ImageView mZJImage;
	private TextView mZJInfo;
	private TextView mAllZj;
	private SlidingDrawer mSlidingDrawer;
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private Button btnStart;
	private Button btnShare;
	private Button mGetPassword;
	private Button mLogin;
	private EditText mNumberEdit, mFriendNumEdit, mPasswordEdit;
	private EditText mUserCity;
	private static final int SENSOR_SHAKE = 10;
	/**
	 * Action strings shared by the worker threads that send intents and the filter in onCreate;
	 * sender and filter must use the same values.
	 */
	private final String UPDATE_UI_ACTION = "update_ui";
	private final String UPDATE_MY_ZHONGJIANG = "UPDATE_MY_ZHONGJIANG";
	private final String UPDATE_ALL_ZHONGJIANG = "UPDATE_ALL_ZHONGJIANG";
	private final String WAP_LOGIN = "WAP_LOGIN";
	/**
	 * Resend countdown, started by the GetPasswordThread constructor and stopped early by the
	 * receiver when a password response arrives.
	 */
	private TimeCount time = null;
	/**
	 * Message for the DIALOG id; the receiver sets it before calling showDialog(DIALOG), and
	 * onCreateDialog reads it.
	 */
	private String mDialogMsg = "";
	private final int DIALOG = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the score view is built here, and only when logged in; onResume, which runs right
		// after, builds the login view otherwise.
		if (!Utils.getValue("current_id", "").equals("")) {
			loadScoreView();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_UI_ACTION);
		intentFilter.addAction(UPDATE_MY_ZHONGJIANG);
		intentFilter.addAction(UPDATE_ALL_ZHONGJIANG);
		intentFilter.addAction(WAP_LOGIN);
		// Registered for the whole life of the activity and released in onDestroy, so results
		// still arrive while the activity is paused.
		registerReceiver(boroadcastReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		String id = Utils.getValue("current_id", "");
		// Not logged in: the login form is rebuilt on every resume, a spinner is shown, and a
		// phone-number lookup starts; the spinner is removed by the thread on failure or by the
		// WAP_LOGIN branch of the receiver on success.
		if (id.equals("")) {
			loadLoginView();
			this.showDialog(PROGRESS_ID);
			Thread getPhoneNumThread = new GetPhoneNumThread(this,
					"http://203.0.113.10:8080/ymbserver/getPhoneNum-new.jsp");
			getPhoneNumThread.start();
		} else {
			// Without a connection, an error message is shown in the WebView and the retry button
			// is offered instead of loading the page.
			if (!Utils.isNetworkConnected(this)) {
				Utils.showWebMsg(webView, activity.getString(R.string.web_conn_error));
				btnRetry.setVisibility(View.VISIBLE);
			} else {
				btnRetry.setVisibility(View.INVISIBLE);
				webView.loadUrl(mScoreUrl + "?id=" + id);
			}
			// Restores the sensor listener that onPause removed, but only when a shake is armed.
			if (mPrepareShake == true && sensorManager != null) {
				sensorManager.registerListener(sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// sensorManager is set only by loadScoreView, so before the score view is loaded it is
		// still null.
		if (!Utils.getValue("current_id", "").equals("") && sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; it is done before super.onDestroy.
		unregisterReceiver(boroadcastReceiver);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Share opens a chooser with text from the resource id that Utils.getShareYaojiangId
		// returns, and reports the share on a thread straight away without waiting for the
		// chooser.
		if (v == btnShare) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(Utils.getShareYaojiangId()));
			startActivity(Intent.createChooser(intent, "分享"));
			Thread t = new ShareYaojiangThread();
			t.start();
		} else if (v == mShakeButton) {
			startShake();
		} else if (v == btnRetry) {
			if (!Utils.isNetworkConnected(this)) {
				Utils.showWebMsg(webView, activity.getString(R.string.web_conn_error));
				btnRetry.setVisibility(View.VISIBLE);
			} else {
				String id = Utils.getValue("current_id", "");
				btnRetry.setVisibility(View.INVISIBLE);
				webView.loadUrl(mScoreUrl + "?id=" + id);
			}
		} else if (v == btnStart) {
			btnShare.setVisibility(View.INVISIBLE);
			btnStart.setVisibility(View.INVISIBLE);
			mZJImage.setVisibility(View.INVISIBLE);
			mZJInfo.setVisibility(View.INVISIBLE);
			mShakeImage.setVisibility(View.VISIBLE);
			mShakeButton.setVisibility(View.VISIBLE);
			if (sensorManager != null) {
				sensorManager.registerListener(sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
			mPrepareShake = true;
		} else {
			// This branch handles the two login-screen buttons; any other clicked view also lands
			// here and goes through the number check.
			String number = mNumberEdit.getText().toString().trim();
			String friend_number = mFriendNumEdit.getText().toString().trim();
			// Number must be 11 characters starting with '1'; for example "12345678901" passes,
			// while "2345678901" and an empty field show the input_number message.
			if (!number.equals("") && number.charAt(0) == '1' && number.length() == 11) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
				if (v == mGetPassword) {
					imm.hideSoftInputFromWindow(mNumberEdit.getWindowToken(), 0);
					String url = "http://203.0.113.10:8080/ymbserver/getPassword.jsp?id=" + number;
					Thread getPasswordThread = new GetPasswordThread(this, url);
					getPasswordThread.start();
				} else if (v == mLogin) {
					imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
					String password = mPasswordEdit.getText().toString().trim();
					String city = mUserCity.getText().toString();
					// City is stored before the checks below, so it is saved even when the login
					// is rejected.
					Utils.setValue("city", city);
					if (password.equals("")) {
						Utils.Message(this, R.string.input_password);
					} else if (!friend_number.equals("")
							&& (friend_number.charAt(0) != '1' || friend_number.length() != 11)) {
						Utils.Message(this, R.string.input_friend_number);
					} else if (friend_number.equals(number)) {
						Utils.Message(this, R.string.friend_number_same);
					} else {
						// DES key is characters 1 to 8 of the number; "12345678901" gives
						// "23456789".
						String key = number.substring(1, 9);
						String enPassword = "";
						try {
							enPassword = DES.encryptDES(password, key);
							// Spaces become %20 and the city is URL-encoded as UTF-8 so both fit
							// in the query string. An exception here is only logged, and the
							// request below goes out with the values set so far.
							enPassword = enPassword.replace(" ", "%20");
							city = URLEncoder.encode(city, "UTF-8");
						} catch (Exception e) {
							Utils.LogInfo(e.toString());
						}
						// Spinner is removed by the receiver when the login thread broadcasts
						// UPDATE_UI_ACTION.
						this.showDialog(PROGRESS_ID);
						String url = "http://203.0.113.10:8080/ymbserver/login.jsp?id=" + number + "&password="
								+ enPassword + "&friend_number=" + friend_number + "&city=" + city;
						// Number goes with the thread so that the receiver can store it as current
						// id on login_ok.
						Thread loginThread = new LoginThread(this, number, url);
						loginThread.start();
					}
				}
			} else {
				Utils.Message(this, R.string.input_number);
			}
		}
	}

	/*
	 * load login view
	 */
	private void loadLoginView() {
		// Replaces the whole content view and rebinds the login fields, so it runs again on each
		// resume while logged out.
		this.setContentView(R.layout.login_view);
		mGetPassword = (Button) findViewById(R.id.regist_button);
		mGetPassword.setOnClickListener(this);
		mLogin = (Button) findViewById(R.id.login_button);
		mLogin.setOnClickListener(this);
		mNumberEdit = (EditText) findViewById(R.id.mobile_number);
		mFriendNumEdit = (EditText) findViewById(R.id.friend_number);
		mPasswordEdit = (EditText) findViewById(R.id.password);
		TextView mHint = (TextView) findViewById(R.id.hint);
		mHint.setText("提示：用户登录后才可赚取积分\n" + "<1>首次使用，请输入手机号码，点击“获取密码(免费)”注册。\n"
				+ "<2>登录系统，可进行积分赚取、查询、兑换，电信号码登录可享专属优惠。\n" + "<3>首次登录时输入推荐人号码，并添加桌面插件，推荐人可获得奖励积分（每位用户只能被推荐一次）。\n"
				+ "<4>如忘记密码，可重新获取。");
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		mUserCity = (EditText) findViewById(R.id.user_city);
		// Touching the city field hides the keyboard, blocks typing with TYPE_NULL, passes the
		// event on to the field and opens the city picker; returning true consumes the touch.
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(mUserCity.getWindowToken(), 0);
				mUserCity.setInputType(InputType.TYPE_NULL);
				mUserCity.onTouchEvent(event);
				ScoreActivity.this.showDialog(USER_CITY_DIALOG);
				return true;
			}
		};
		mUserCity.setOnTouchListener(listener);
	}

	/*
	 * load score view
	 */
	private void loadScoreView() {
		Utils.LogInfo("loadScoreView");
		// Replaces the content view and rebinds every score-screen field; the WAP_LOGIN and
		// login_ok branches call this before loadUrl because webView is assigned here.
		this.setContentView(R.layout.score_view);
		btnRetry = (Button) findViewById(R.id.retry_button);
		btnRetry.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		webView.requestFocusFromTouch();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript is needed for the page's alerts and confirms, which reach MyWebChromeClient.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Any load error replaces the page with the connection message and shows the retry
			// button.
			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description,
					final String failingUrl) {
				Utils.showWebMsg(webView, activity.getString(R.string.web_conn_error));
				btnRetry.setVisibility(View.VISIBLE);
			}

			// Each page start shows the spinner and each finish removes it; any exception from
			// removeDialog is ignored.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ScoreActivity.this.showDialog(PROGRESS_ID);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				try {
					ScoreActivity.this.removeDialog(PROGRESS_ID);
				} catch (Exception e) {
				}
				super.onPageFinished(view, url);
			}
		});
		webView.setWebChromeClient(new MyWebChromeClient());

		// sensorManager and vibrator are set only here, so shake code can work only after the
		// score view has loaded.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		mUpArrow = (ImageView) findViewById(R.id.up_arrow);
		mDownArrow = (ImageView) findViewById(R.id.down_arrow);

		mShakeImage = (ImageView) findViewById(R.id.shake_image);
		mShakeButton = (ImageButton) findViewById(R.id.shake_button);
		mShakeButton.setOnClickListener(this);
		mZJImage = (ImageView) findViewById(R.id.zhongjiang_image);
		mZJInfo = (TextView) findViewById(R.id.zhongjiang_info);
		mAllZj = (TextView) findViewById(R.id.all_zhongjiang);
		// Opening the drawer swaps the arrows, re-registers the accelerometer if a shake is armed,
		// and fetches the overall result text.
		mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				mSlidingDrawer.setClickable(true);
				mUpArrow.setVisibility(View.INVISIBLE);
				mDownArrow.setVisibility(View.VISIBLE);
				if (mPrepareShake == true && sensorManager != null) {
					sensorManager.registerListener(sensorEventListener,
							sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				}
				Thread getAllZJThread = new GetAllZJThread(ScoreActivity.this,
						"http://203.0.113.10:8080/ymbserver/score/getAllZj.jsp?id="
								+ Utils.getValue("current_id", ""));
				getAllZJThread.start();
			}
		});
		// Closing unregisters the accelerometer whatever mPrepareShake holds; the flag stays as it
		// is, so opening the drawer again re-registers the listener.
		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mSlidingDrawer.setClickable(false);
				mDownArrow.setVisibility(View.INVISIBLE);
				mUpArrow.setVisibility(View.VISIBLE);
				if (sensorManager != null) {
					sensorManager.unregisterListener(sensorEventListener);
				}
			}
		});
		btnStart = (Button) findViewById(R.id.start_button);
		btnStart.setOnClickListener(this);
		btnShare = (Button) findViewById(R.id.share_button);
		btnShare.setOnClickListener(this);
	}

	/**
	 * Accelerometer listener registered by the start button, onResume and the drawer; startShake
	 * removes it.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		/**
		 * 手机摇晃要做的事情
		 */
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// Threshold in m/s², the accelerometer's unit. At rest, gravity gives about 9.8 on one
			// axis, so only a sharp movement passes; for example x = 18 triggers a draw, while x =
			// 12 does not.
			int medumValue = 17;
			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
				// startShake unregisters this listener first, so a burst of readings starts only
				// one request.
				startShake();
			}
		}
	};

	/**
	 * onCreateDialog runs once per id until removeDialog is called, so the handlers below remove
	 * their dialog instead of only dismissing it, and the next show rebuilds it with fresh
	 * content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == PROGRESS_ID) {
			dialog = CustomProgressDialog.show(this);
		} else if (id == DIALOG) {
			// Id is copied to a final local so the anonymous listeners can remove this dialog.
			final int dialogID = id;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_info));
			builder.setMessage(mDialogMsg);
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ScoreActivity.this.removeDialog(dialogID);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ScoreActivity.this.removeDialog(dialogID);
				}
			});
			dialog = builder.create();
		} else if (id == USER_CITY_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_city);
			ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
			// Preselects the entry Utils.getCityIndex gives for the city currently in the field.
			builder.setSingleChoiceItems(R.array.all_city, Utils.getCityIndex(mUserCity.getText().toString()),
					choiceListener);
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Records the picked index and writes the matching all_city entry into the city field.
	 */
	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		private int which = 0;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
		 * int)
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			this.which = which;
			String[] allCity = getResources().getStringArray(R.array.all_city);
			String cityStr = allCity[which];
			mUserCity.setText(cityStr);
			// Removing the dialog rather than dismissing it makes the next open rebuild it,
			// preselecting the city just chosen.
			removeDialog(USER_CITY_DIALOG);
		}

		public int getWhich() {
			return which;
		}
	}

	/**
	 * Vibrates, stops listening for shakes so the draw is requested once, shows the spinner and
	 * starts the draw request; it relies on loadScoreView having set vibrator.
	 */
	private void startShake() {
		vibrator.vibrate(VIBRATOR_DURATION);
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		ScoreActivity.this.showDialog(PROGRESS_ID);
		String id = Utils.getValue("current_id", "");
		Thread yaoJiangThread = new YaoJiangThread(this, "http://203.0.113.10:8080/ymbserver/score/yaoJiang.jsp?id="
				+ id);
		yaoJiangThread.start();
	}

	/* Get All Zhongjiang by requesting server */
	class GetAllZJThread extends Thread {
		private Context mContext;
		private String mUrl;

		public GetAllZJThread(Context mContext, String url) {
			this.mContext = mContext;
			this.mUrl = url;
		}

		/**
		 * Fetches the reply as GB2312 text and reads its allZj field; any failure leaves allZj
		 * empty, and an empty value means nothing is broadcast.
		 */
		public void run() {
			String allZj = "", data = "";
			try {
				data = NetTool.getTextContent(mUrl, "GB2312");
				JSONObject obj = new JSONObject(data);
				allZj = obj.getString("allZj");
			} catch (Exception e) {
				allZj = "";
				Utils.LogInfo("YaoJiangThread" + e.toString());
			}
			if (!allZj.equals("")) {
				Intent intent = new Intent(UPDATE_ALL_ZHONGJIANG);
				intent.putExtra("allZj", allZj);
				mContext.sendBroadcast(intent);
			}
		}
	}

	/* Get My Zhongjiang by requesting server */
	class YaoJiangThread extends Thread {
		private Context mContext;
		private String mUrl;

		public YaoJiangThread(Context mContext, String url) {
			this.mContext = mContext;
			this.mUrl = url;
		}

		/**
		 * Always broadcasts a result, so the spinner shown by startShake is always removed by the
		 * receiver.
		 */
		public void run() {
			String type = "0", text = "", allZj = "";
			try {
				String data = NetTool.getTextContent(mUrl, "GB2312");
				JSONObject obj = new JSONObject(data);
				type = obj.getString("type");
				text = obj.getString("text");
				allZj = obj.getString("allZj");
			} catch (Exception e) {
				// Values are reset because parsing can fail partway, for example after type was
				// read but before text. Type "0" with the network error text makes the receiver
				// show the not-won image.
				type = "0";
				allZj = "";
				text = (String) getResources().getText(R.string.network_conn_error);
				Utils.LogInfo("YaoJiangThread" + e.toString());
			}
			Intent intent = new Intent(UPDATE_MY_ZHONGJIANG);
			intent.putExtra("type", type);
			intent.putExtra("text", text);
			intent.putExtra("allZj", allZj);
			mContext.sendBroadcast(intent);
		}

	}

	/* Reports a share to the server, counted at most five times a day */
	class ShareYaojiangThread extends Thread {
		/**
		 * Daily count is stored as "day-count". On the same day, a stored "D-2" becomes "D-3" and
		 * the request is sent, while "D-5" gives 6, which is above 5, so the thread returns
		 * without sending. Any other stored day restarts at 1.
		 */
		public void run() {
			String current_id = Utils.getValue("current_id", "");
			String shareYaojiangInfo = Utils.getValue("share_yaojiang_info", "yyyymmdd-0");
			String day = shareYaojiangInfo.split("\\-")[0];
			if (day.equals(Utils.getCurrentDay())) {
				int num = Integer.parseInt(shareYaojiangInfo.split("\\-")[1]);
				num++;
				if (num > 5) {
					return;
				} else {
					Utils.setValue("share_yaojiang_info", day + "-" + num);
				}
			} else {
				Utils.setValue("share_yaojiang_info", Utils.getCurrentDay() + "-1");
			}
			// Response is ignored and failures are swallowed; the count above is already stored
			// either way.
			try {
				NetTool.getTextContent("http://203.0.113.10:8080/ymbserver/score/shareYaojiang.jsp?id="
						+ current_id, "GB2312");
			} catch (Exception e) {
			}
		}
	}

	// Shows JavaScript alerts and confirms as native dialogs
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Alert text is split at the first '|' into title and body. "popup|Saved" shows a
			// toast with "Saved" and cancels the result. "Note|Hi" shows a dialog titled "Note".
			// With no '|', the index is 0, so the title is empty and the body is the whole text,
			// because indexOf returns -1 and adding 1 gives 0.
			int index = message.indexOf("|");
			if (index == -1)
				index = 0;
			String info = message.substring(0, index);
			if (info.equals("popup")) {
				Utils.Message(getApplicationContext(), message.substring(index + 1));
				result.cancel();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ScoreActivity.this);
				builder.setTitle(info);
				builder.setMessage(message.substring(message.indexOf("|") + 1));
				builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				// Not cancelable, so the page's JsResult is always confirmed through OK; returning
				// true tells the WebView that the app handles the alert.
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			int index = message.indexOf("|");
			if (index == -1)
				index = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(ScoreActivity.this);
			builder.setTitle(message.substring(0, index));
			builder.setMessage(message.substring(message.indexOf("|") + 1));
			builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}
	}

	/*
	 * BroadcastReceiver on update ui upon the receive of login
	 */
	private BroadcastReceiver boroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// GetAllZJThread only sends non-empty text, but the check is kept before replacing the
			// label.
			if (action.equals(UPDATE_ALL_ZHONGJIANG)) {
				String allZj = intent.getStringExtra("allZj");
				if (!allZj.equals("")) {
					mAllZj.setText(allZj);
				}
			} else if (action.equals(UPDATE_MY_ZHONGJIANG)) {
				// Removes the spinner that startShake showed.
				try {
					ScoreActivity.this.removeDialog(PROGRESS_ID);
				} catch (Exception e) {
				}

				String type = intent.getStringExtra("type");
				String text = intent.getStringExtra("text");
				String allZj = intent.getStringExtra("allZj");
				int imageID = R.drawable.meizhong;
				// Only type "1" shows the winning image and the share button; any other value,
				// including the failure default "0", shows the other image.
				if (type.equals("1")) {
					imageID = R.drawable.zhongle;
					btnShare.setVisibility(View.VISIBLE);
				}
				btnRetry.setVisibility(View.INVISIBLE);
				String id = Utils.getValue("current_id", "");
				// Page is reloaded so it shows the score after the draw.
				webView.loadUrl(mScoreUrl + "?id=" + id);

				// Disarms shaking and swaps the shake controls for the result; the start button
				// comes back for another round.
				mPrepareShake = false;
				mShakeImage.setVisibility(View.INVISIBLE);
				mShakeButton.setVisibility(View.INVISIBLE);
				mZJImage.setVisibility(View.VISIBLE);
				mZJImage.setImageResource(imageID);
				mZJInfo.setVisibility(View.VISIBLE);
				mZJInfo.setText(text);
				if (!allZj.equals("")) {
					mAllZj.setText(allZj);
				}
				btnStart.setVisibility(View.VISIBLE);
			} else if (action.equals(WAP_LOGIN)) { // over wap
				try {
					ScoreActivity.this.removeDialog(PROGRESS_ID);
				} catch (Exception e) {
				}
				String response = intent.getStringExtra("response");
				String id = intent.getStringExtra("number");
				String city = intent.getStringExtra("city");
				String password = intent.getStringExtra("password");
				// getPhoneNum_ok logs in at once: it stores city and id, updates weather data and
				// switches to the score screen. getPhoneNum_first only fills the login form.
				if (response.equals("getPhoneNum_ok")) {
					Utils.setValue("city", city);
					GetWeather.updateData(ScoreActivity.this, city);
					Utils.Message(context, "CTWAP自动登录");
					Utils.setValue("current_id", id);
					loadScoreView();
					webView.loadUrl(mScoreUrl + "?id=" + id);
				} else if (response.equals("getPhoneNum_first")) {
					mUserCity.setText(city);
					mNumberEdit.setText(id);
					if (password.equals("")) {
						// Empty password gets a fixed prefix plus the number from index 7 on,
						// which is the last four characters of an 11-character number.
						mPasswordEdit.setText("153189" + id.substring(7));
					} else {
						mPasswordEdit.setText(password);
					}
				}
			} else if (action.equals(UPDATE_UI_ACTION)) {
				try {
					ScoreActivity.this.removeDialog(PROGRESS_ID);
				} catch (Exception e) {
				}
				// Response must look like "code;message". "login_ok;empty" logs in with no dialog.
				// Text with fewer than two parts, such as "login_ok" or "x;" (split drops trailing
				// empty strings), makes items[1] throw, and the receiver returns silently.
				String response = intent.getStringExtra("response");
				String id = intent.getStringExtra("number");
				Utils.LogInfo(response);
				String msg = "";
				try {
					String[] items = response.split(";");
					response = items[0];
					msg = items[1];
				} catch (Exception e) {
					return;
				}
				// Must be set before showDialog(DIALOG), which reads it in onCreateDialog.
				mDialogMsg = msg;
				if (response.equals("login_ok")) {
					if (!msg.equals("empty")) {
						ScoreActivity.this.showDialog(DIALOG);
					}
					Utils.setValue("current_id", id);
					loadScoreView();
					webView.loadUrl(mScoreUrl + "?id=" + id);
				} else if (!response.equals("")) {
					// Only GetPasswordThread sends an empty number, so this stops its countdown
					// early and calls onFinish to restore the button at once.
					if (time != null && id.equals("")) {
						time.cancel();
						time.onFinish();
						time = null;
					}
					// "popup" responses become a toast; any other code shows the dialog unless the
					// message is "empty".
					if (response.equals("popup")) {
						Utils.Message(activity, msg);
					} else {
						if (!msg.equals("empty")) {
							ScoreActivity.this.showDialog(DIALOG);
						}
					}
				}
			}
		}
	};

	/*
	 * Logs in with number and encrypted password, then broadcasts the response
	 */
	class LoginThread extends Thread {
		private Context mContext;
		private String mUrl;
		private String mNumber;

		public LoginThread(Context mContext, String number, String url) {
			this.mContext = mContext;
			this.mUrl = url;
			this.mNumber = number;
		}

		/**
		 * Body is read as GB2312 and passed through filterHtml; a failed request is turned into a
		 * "popup;" response so the receiver shows a toast.
		 */
		public void run() {
			String response = "";
			try {
				response = NetTool.filterHtml(NetTool.getTextContent(mUrl, "GB2312"));
			} catch (Exception e) {
				response = "popup;" + getString(R.string.text_connect_failed);
			}
			Intent intent = new Intent(UPDATE_UI_ACTION);
			intent.putExtra("response", response);
			intent.putExtra("number", mNumber);
			mContext.sendBroadcast(intent);
		}
	}

	/*
	 * Requests a password for the number and starts the resend countdown
	 */
	class GetPasswordThread extends Thread {
		private Context mContext;
		private String mUrl;

		public GetPasswordThread(Context mContext, String url) {
			// Countdown is created in the constructor, which runs on the clicking thread, since
			// CountDownTimer needs a thread with a Looper. 60000 ms at 1000 ms steps gives about
			// sixty ticks.
			ScoreActivity.this.time = new TimeCount(60000, 1000);
			ScoreActivity.this.time.start();
			this.mContext = mContext;
			this.mUrl = url;
		}

		public void run() {
			String response = "";
			try {
				response = NetTool.filterHtml(NetTool.getTextContent(mUrl, "GB2312"));
			} catch (Exception e) {
				Utils.LogInfo("GetPasswordThread:" + e.toString());
				response = "popup;" + getString(R.string.text_connect_failed);
			}
			Intent intent = new Intent(UPDATE_UI_ACTION);
			intent.putExtra("response", response);
			// Empty number tells the receiver this is a password response, not a login.
			intent.putExtra("number", "");
			mContext.sendBroadcast(intent);
		}
	}

	/* time count to get password again */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label, background and clickability when the time is up or when the
			// receiver ends the countdown early.
			mGetPassword.setText(R.string.get_password);
			mGetPassword.setBackgroundResource(R.drawable.regist_ymb);
			mGetPassword.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mGetPassword.setClickable(false);
			mGetPassword.setBackgroundResource(R.drawable.regist_disable);
			// Integer division shows whole seconds; 42999 ms left shows "(42)".
			mGetPassword.setText(getString(R.string.get_password_s) + "(" + millisUntilFinished / 1000 + ")");
		}
	}

	/*
	 * Gets the phone number over CTWAP
	 */
	class GetPhoneNumThread extends Thread {
		private Context mContext;
		private String mUrl;

		public GetPhoneNumThread(Context mContext, String url) {
			this.mContext = mContext;
			this.mUrl = url;
		}

		/**
		 * Broadcasts WAP_LOGIN only when the reply's success field is true; every field must be
		 * present, or the exception leaves success false.
		 */
		public void run() {
			String num = "", city = "", data = "", response = "";
			String password = "";
			boolean success = false;
			try {
				data = Utils.sendPhoneNumRequest(mUrl, "GB2312");
				JSONObject json = new JSONObject(data);
				success = json.getBoolean("success");
				response = json.getString("response");
				num = json.getString("num");
				city = json.getString("city");
				password = json.getString("password");
			} catch (Exception e) {
				response = "getPhoneNum_error";
				Utils.LogInfo("GetPhoneNumThread" + e.toString());
			}
			if (success) {
				Intent intent = new Intent(WAP_LOGIN);
				intent.putExtra("response", response);
				intent.putExtra("number", num);
				intent.putExtra("city", city);
				intent.putExtra("password", password);
				mContext.sendBroadcast(intent);
			} else {
				// On failure there is no broadcast, so the spinner from onResume is removed here,
				// posted to the main thread where dialogs must be handled.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							ScoreActivity.this.removeDialog(PROGRESS_ID);
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}
}
