/*
 * Starts a Weibo single sign-on as soon as it is created. On a valid token it stores the token,
 * then starts a thread that reads the stored GCM registration id and sends it with an enable
 * request to the server, and then opens IndexGroup. A successful reply replaces the single row of
 * the local notification_status table. On error or cancel, every tab group's stack is cleared and
 * IndexGroup opens without a login. onActivityResult must pass results to the SsoHandler for the
 * sign-on to finish.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainLoginActivity extends Activity {
	private Context mContext;

	/** 微博授权认证 */
	private WeiboAuth mWeibo;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;

	/**
	 * uid comes from the Weibo reply and pt from GetDeviceDetails; both are sent with every server
	 * request.
	 */
	private String uid = "";
	private String pt = "";
	private String login = "";
	private int login_id = 0;

	private Thread thread;

	/**
	 * Two helpers: the first is read on the background thread for the GCM key, and the second is
	 * written by addEventForNotification. Each is closed after its own use.
	 */
	private Database hktbo2o_database;
	private Database hktbo2o_database_1;

	/**
	 * The definition of every data columns
	 */
	String[] FROM = { "_id", "gcm_regid" };
	/**
	 * Ascending order lets getGCMKey, which keeps the last row it reads, return the key with the
	 * highest _id.
	 */
	String ORDER_BY = "_id ASC";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		this.hktbo2o_database = new Database(this);
		this.hktbo2o_database_1 = new Database(this);

		// Must run before any content is set; this activity sets no layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);

		// Create PT
		this.pt = GetDeviceDetails.getApiPt(this);
		// ----------------使用SSO授權----------------------------------------
		mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		mSsoHandler = new SsoHandler(this, mWeibo);
		mSsoHandler.authorize(new AuthDialogListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** 使用SSO授權,必須調用SsoHandler的authorizeCallBack(int,int,Intent)方法 */
		if (this.mSsoHandler != null) {
			// Without this forwarding, the listener never receives the result of the sign-on
			// activity.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			uid = values.getString("uid");// Get Weibo UID

			mAccessToken = new Oauth2AccessToken(token, expires_in);
			// Only a valid session continues; otherwise a toast is shown and the activity stays
			// open.
			if (mAccessToken.isSessionValid()) {
				// Keep the Token state
				AccessTokenKeeper.keepAccessToken(mContext, mAccessToken, uid);

				// The network calls run off the main thread. The GCM key is read and its database
				// closed before either request.
				thread = new Thread() {
					@Override
					public void run() {
						// Get the users GCM REG ID
						Cursor cursor_2 = getFromLocalForGCMKey();
						String gcm_key = getGCMKey(cursor_2);
						hktbo2o_database.close();

						// Drop a JSON to server for setting notification
						try {
							List<NameValuePair> params_notification = new ArrayList<NameValuePair>();
							params_notification.add(new BasicNameValuePair("uid", uid));
							params_notification.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
							params_notification.add(new BasicNameValuePair("pt", pt));
							params_notification.add(new BasicNameValuePair("dt", gcm_key));

							// The reply to this first request is not read; only the second reply
							// decides what is stored.
							Globals.getData(MainLoginActivity.this,
									Globals.API_UPDATE_NOTIFICATION_KEY, params_notification);

							List<NameValuePair> params_status = new ArrayList<NameValuePair>();
							params_status.add(new BasicNameValuePair("uid", uid));
							params_status.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
							params_status.add(new BasicNameValuePair("pt", pt));
							params_status.add(new BasicNameValuePair("enable", "1"));
							params_status.add(new BasicNameValuePair("dt", gcm_key));
							
							JSONObject jsonobj = Globals.getData(MainLoginActivity.this,
									Globals.API_NOTIFICATION, params_status);

							/** Process the data */
							processData(jsonobj);
						} catch (Exception e) {
						}
					}
				};

				thread.start();

				// Runnable object to start other Activity
				Handler handler = new Handler();
				// IndexGroup opens after 3 ms whether or not the thread has finished, and the
				// thread keeps running after this activity finishes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {// Pass control to Activity
						MainLoginActivity.this.finish();
						Intent intent = new Intent(MainLoginActivity.this, IndexGroup.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}, 3);
			} else {
				Toast.makeText(mContext, "\u5fae\u535a\u767b\u5165\u5931\u8d25\u3002", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(mContext, "\u5fae\u535a\u767b\u5165\u5931\u8d25\u3002", Toast.LENGTH_SHORT).show();
			// After the toast, an error is handled the same way as a cancel.
			onCancel();
		}

		@Override
		public void onCancel() {
			// Setup the stack
			if (MainActivityGroup.stack != null) {
				MainActivityGroup.stack.clear();
			}
			
			if (SearchGroup.stack != null) {
				SearchGroup.stack.clear();
			}
			
			if (CardbagActivityGroup.stack != null) {
				CardbagActivityGroup.stack.clear();
			}
			
			if (StreamGroup.stack != null) {
				StreamGroup.stack.clear();
			}
			
			if (OtherGroup.stack != null) {
				OtherGroup.stack.clear();
			}
			
			MainLoginActivity.this.finish();
			Intent intent = new Intent(MainLoginActivity.this, IndexGroup.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private Cursor getFromLocalForGCMKey() {
		// Create a reference to a database in read mode
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
		Cursor cursor = db.query("gcm_notification", null, // all columns
				null, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				ORDER_BY // The sort order
		);

		// Ties the cursor's lifecycle to this activity.
		this.startManagingCursor(cursor);
		return cursor;
	}

	// Returns the GCM key of the last row, or "" if there is none
	private String getGCMKey(Cursor cursor) {
		String gcmKey = "";

		if (cursor == null) {
			gcmKey = "";
		} else {
			// Walks every row and keeps the last value from column index 1, so rows keyed A then B
			// return B. An empty table returns "".
			while (cursor.moveToNext()) {
				try {
					gcmKey = cursor.getString(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return gcmKey;
	}

	// For Server Storage
	private void processData(JSONObject jsonobj) {
		if (jsonobj != null) {

			boolean result = Globals.getJSONBoolean(jsonobj, "result");

			JSONObject data = Globals.getJSONObject(jsonobj, "data");

			// Needs both a true result and a data object; otherwise nothing is stored.
			if (result && data != null) {
				String userID = Globals.getJSONString(data, "uid");
				boolean enable = Globals.getJSONBoolean(data, "enable");

				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formattedDate = sdf.format(date);

				// The boolean is stored as the text "true" or "false".
				int insert_or_not = addEventForNotification(userID, enable + "", formattedDate);

				if (insert_or_not == 0) {
					System.out.println("Error on inserting notification status!");
				}
			}
		}
	}

	public int addEventForNotification(String uid, String notify_status, String created_at) {

		try {
			// Create an object to a reference of the database in write mode
			SQLiteDatabase mydatabase = hktbo2o_database_1.getWritableDatabase();

			// Deleting every row before the insert keeps the table at a single row.
			mydatabase.execSQL("DELETE from notification_status");

			// Create a map of values, where the column names are the keys
			ContentValues values = new ContentValues();
			values.put("user_id", uid);
			values.put("notify_status", notify_status);
			values.put("created_at", created_at);

			// Returns 1 on success and 0 on any exception; the finally block closes the helper in
			// both cases.
			mydatabase.insertOrThrow("notification_status", null, values);

			return 1;
		} catch (Exception e) {
			return 0;
		} finally {
			hktbo2o_database_1.close();
		}
	}
}
