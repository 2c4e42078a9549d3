/*
 * Builds and drives a settings screen inside a tab group. It shows a seven-item list whose fourth
 * entry reads as Weibo login or logout, depending on whether the stored access token is valid.
 * Taps push new screens onto the parent OtherGroup stack, start background API calls, or change
 * local SQLite tables. The notification state is read from the notification_status table when the
 * screen is created and handed to OtherListAdapter. processData rewrites that table when the
 * notification API replies, and GetDataTask then clears every tab stack and pushes a fresh copy of
 * this activity. A full-screen guideline overlay appears while the guideline table's p8 flag reads
 * "false"; touching it marks the flag read.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OtherActivity extends Activity {
	
	private Context mContext;
	private LruCache<String, Bitmap> imageCache;
	/**
	 * Read from AccessTokenKeeper in onCreate and read again right after logout clears it. Whether
	 * its session is valid picks the label at list position 3 and the branch taken when that row
	 * is tapped.
	 */
	public static Oauth2AccessToken mAccessToken;//WeiboAccessToken
    private WeiboAuth mWeibo;//Weibo Login
    private SsoHandler mSsoHandler;
    /**
     * Filled from AccessTokenKeeper.readUid in onCreate before the notification query, which
     * filters on it. It is also sent as "uid" in every API request made here.
     */
    public static String uid = "";
    private ListView setting;
    private OtherListAdapter otherAdapter;
    private List<HashMap<String, Object>> aList;
    private ProgressDialog pDialog;
    /**
     * Holds whichever query ran last: getFromLocalForNotification, getFromLocalForGCMKey and
     * getFromLocalForGuideline all assign it. onDestroy closes only the cursor it holds at that
     * time.
     */
    private Cursor cursor;
    private Cursor guideline_cursor;
    private static NetworkConnection nc;
    /**
     * Sampled once per onCreate. The login and version-check rows read this stored value instead
     * of checking the network again at tap time.
     */
    private static Boolean connected;
    private WeakHashMap<String, Bitmap> mMemoryCache;
    private String gcm_key;
    /**
     * Four helper instances split the work. The first reads and writes notification_status, the
     * second reads gcm_notification, the third reads and marks the guideline p8 flag, and the
     * fourth resets all guideline flags.
     */
    private Database hktbo2o_database, hktbo2o_database_2, hktbo2o_database_3, hktbo2o_database_4;
    private String pt = "";
    /**
     * True when the stored notification row for the current uid holds anything other than "false".
     * It picks enable=0 or enable=1 when position 2 is tapped, and it is handed to the list
     * adapter.
     */
    private boolean notification_status = false;
    private int width = 0;
    private int height = 0;
    private AsyncTask<String, Void, JSONObject> update_notification_records;
    /**
     * The index of each entry is the position tested in the item click listener, so reordering
     * this array changes what each tap does.
     */
    private String[] show_items;
	private Drawable footer_bg, footer_shadow;
	
	// guideline p8 overlay
	private WindowManager wm_others;
	private View myView_others;
	
	/**
	 * Column index 1 here (notify_status) is what getNotificationStatus reads with getString(1).
	 * The same index-1 rule holds for FROM_2 (gcm_regid) and FROM_3 (guideline_read_p8).
	 */
	String[] FROM = {
			"_id",
			"notify_status"
	};
	/**
	 * Bound to uid in getFromLocalForNotification. A row saved under another user id therefore
	 * yields no rows, and notification_status reads as false.
	 */
	String WHERE = "user_id = ?";
	String ORDER_BY = "_id ASC";
	String[] FROM_2 = {
			"_id",
			"gcm_regid"
	};
	String ORDER_BY_2 = "_id ASC";
	String[] FROM_3 = {
			"_id",
			"guideline_read_p8"
	};
	String ORDER_BY_3 = "_id ASC";
	
	/**
	 * Runs on first launch and again from onRestart. It reads the device size, token, uid,
	 * notification state and guideline flag, styles the header and the tab bar, and wires the
	 * list.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		Globals.is_in_other = true;
		
		/* Get pt */
    	pt = GetDeviceDetails.getApiPt(this);
    	
		/* Global Context */
		mContext = this;
		
		// A new list on each call, so the second onCreate from onRestart does not append a
		// duplicate set of seven rows.
		aList = new ArrayList<HashMap<String, Object>>();
		// onRestart runs onCreate again; the helpers made the first time are kept and closed in
		// onDestroy.
		if (hktbo2o_database == null) {
			hktbo2o_database = new Database(this);
			hktbo2o_database_2 = new Database(this);
			hktbo2o_database_3 = new Database(this);
			hktbo2o_database_4 = new Database(this);
		}
		
		width = GetDeviceDetails.getDeviceWidth(this);
	    height = GetDeviceDetails.getDeviceHeight(this);
	    
	    width = GetDeviceDetails.getDeviceWidth(this);
	    guideline_cursor = getFromLocalForGuideline();
	    
	    // The loop keeps the last row's value. With no rows, guide_p8 stays empty, so the overlay
	    // is shown only when a row holds exactly "false".
	    if(guideline_cursor != null) {
	    	String guide_p8 = "";
			while(guideline_cursor.moveToNext()) {
				try {
					guide_p8 = guideline_cursor.getString(1);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(guide_p8.equals("false")) {
				invoke_guideline_p8();
			}
	    }
		
		mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		mSsoHandler = new SsoHandler(getParent(), mWeibo);
		
		//for Network Connection
        nc = new NetworkConnection(this);
	    connected = nc.isConnectingToInternet();
        
        // This activity sits two levels under a TabActivity (inside an OtherGroup in a tab host),
        // so the cast fails if it is launched any other way. The tab bar is looked up there so its
        // background can be replaced below.
        TabActivity parent = (TabActivity) getParent().getParent();
        TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
        ImageView back_to_main = (ImageView) findViewById(R.id.other_back_to_main);
        back_to_main.setVisibility(View.GONE);
        
        // The banner keeps a 178:1080 height-to-width ratio using integer arithmetic. For example,
        // width 720 gives 720*178/1080 = 118 (118.67 truncated) before the float conversion.
        float banner_height = width * 178 / 1080;
		float banner_width = width;
		
		Drawable banner_drawable = resize(getResources().getDrawable(
				R.drawable.header_bg_0), (int) banner_height, (int) banner_width);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.other_header_title);
		rl.setBackgroundDrawable(banner_drawable);
		
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				/* Umeng Analytics - Event */
        		try{
        			HashMap<String,String> map = new HashMap<String,String>();
        			map.put("Category", "common");
        			map.put("Action", "banner_click");
        			map.put("Label", "banner_click");
        			map.put("oid", null);
        			MobclickAgent.onEvent(OtherActivity.this, "banner_click", map);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
				
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.travel-portal.example/login.html"));
				startActivity(browserIntent);
			}
		});
		
		// Here the divisor is a double, so truncation happens only at the int cast. For example,
		// width 720 gives 110.67, which is drawn as 110 pixels high.
		double newFooterHeight = width * 166 / 1080.0;
		int newFooterWidth = width;
		footer_bg = getResources().getDrawable(R.drawable.footer_bg_0);
		Drawable draw_bg = resize(footer_bg, (int) newFooterHeight, newFooterWidth);
		tabHost.setBackgroundDrawable(draw_bg);
		
		// The same ratio scheme applies with 37/1080. For example, width 720 gives 24.67, which
		// becomes 24.
		double shadow_height = width * 37 / 1080.0;		
		double shadow_width = width;
		footer_shadow = getResources().getDrawable(R.drawable.footer_bg_shadow);
		Drawable resizedShadow = resize(footer_shadow, (int) shadow_height, (int) shadow_width);
	    ImageView img = (ImageView) findViewById(R.id.other_bg_shadow);
	    img.setImageDrawable(resizedShadow);
    	
    	mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		// The token and uid must be loaded before getFromLocalForNotification, which binds uid
		// into its WHERE clause.
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		uid = AccessTokenKeeper.readUid(this);
    	
		/* check for notification */
        cursor = getFromLocalForNotification();
        notification_status = getNotificationStatus(cursor);
        
        // The two arrays differ only at index 3 (logout versus login), so positions 0–2 and 4–6
        // keep the same meaning in both states.
        if (mAccessToken.isSessionValid()) {
        	// Array show_items[] - items in the listview 
        	show_items = new String[]{ getResources().getString(R.string.Other_applications), 
        			getResources().getString(R.string.Other_qr_code_scanner), 
        			getResources().getString(R.string.Other_menu_notification),
        			getResources().getString(R.string.Other_weibo_logout),
        			getResources().getString(R.string.Other_menu_check_update),
        			getResources().getString(R.string.Other_terms_conditions),
        			getResources().getString(R.string.Other_reset_guideline)
            	};
        } else {
        	// Array show_items[] - items in the listview 
        	show_items = new String[]{ getResources().getString(R.string.Other_applications), 
        			getResources().getString(R.string.Other_qr_code_scanner), 
        			getResources().getString(R.string.Other_menu_notification),
        			getResources().getString(R.string.Other_weibo_login),
        			getResources().getString(R.string.Other_menu_check_update),
        			getResources().getString(R.string.Other_terms_conditions),
        			getResources().getString(R.string.Other_reset_guideline)
            	};
        }
        
        setting = (ListView) findViewById(R.id.user_settings);
    	
    	if(setting != null) {
    		setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    		    public void onItemClick(AdapterView<?> lv, View item, int position, long id) {
    				// Positions 0, 1 and 5 open a screen by pushing an intent onto the parent
    				// OtherGroup under a random key, so it opens inside the tab rather than as a
    				// separate activity.
    				if(position == 0) {
    					/* Set Action */
    		        	Intent intent = new Intent();
    			        intent.setClass(getParent(), OtherApplicationsListActivity.class);
    			         
    			        OtherGroup activityStack = (OtherGroup)getParent();
    			        String output = Globals.genRandomString();
    			        activityStack.push(output, intent);
    				}else if(position == 1) {
    					
    					/* Umeng Analytics - Event */
                		try{
                			HashMap<String,String> map = new HashMap<String,String>();
                			map.put("Category", "settingscreen");
                			map.put("Action", "item_press");
                			map.put("Label", "setting_qrcode");
                			map.put("oid", null);
                			MobclickAgent.onEvent(OtherActivity.this, "setting_qrcode_press", map);
                		}catch(Exception e){
                			e.printStackTrace();
                		}
                		
    					/* Set Action */
    		        	Intent intent = new Intent();
    			        intent.setClass(getParent(), BarcodeScanningActivity.class);
    			         
    			        OtherGroup activityStack = (OtherGroup)getParent();
    			        String output = Globals.genRandomString();
    			        activityStack.push(output, intent);
    				}else if(position == 2) {
    					
    					// toggle notification ON or OFF
    			        cursor = getFromLocalForGCMKey();
    					gcm_key = getGCMKey(cursor);
    					List<NameValuePair> params = new ArrayList<NameValuePair>(); 
    					
    					// Both branches send the same fields and differ only in enable: "0" turns
    					// notifications off when they are on, and "1" turns them on otherwise.
    					// GetDataTask stores the reply and reloads the screen.
    					if(notification_status) {
    						// notification off, call api
    						
    					    params.add(new BasicNameValuePair("uid", uid));
    			            params.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
    			            params.add(new BasicNameValuePair("pt", pt));
    			            params.add(new BasicNameValuePair("enable", "0"));
    			            params.add(new BasicNameValuePair("dt", gcm_key));
    			            
    			            update_notification_records = new GetDataTask(params, Globals.API_NOTIFICATION);
    			            update_notification_records.execute();
    					}else {
    						// notification on, call api
    						
    						params.add(new BasicNameValuePair("uid", uid));
    			            params.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
    			            params.add(new BasicNameValuePair("pt", pt));
    			            params.add(new BasicNameValuePair("enable", "1"));
    			            params.add(new BasicNameValuePair("dt", gcm_key));
    			            
    			            update_notification_records = new GetDataTask(params, Globals.API_NOTIFICATION);
    			            update_notification_records.execute();
    					}
    				}else if(position == 3) {
    					
    					// The image in the tapped row is switched here. A successful logout also
    					// pushes a fresh OtherActivity, which rebuilds the list from the cleared
    					// token.
    					ImageView on_off_btn = (ImageView)item.findViewById(R.id.other_activity_login_out_imageView1);
    					
    					if (mAccessToken.isSessionValid()) {
    						// GCM dtrmandroid
    				        cursor = getFromLocalForGCMKey();
        			        gcm_key = getGCMKey(cursor);
        			        // The threads below run after the token is cleared and a new screen reads
        			        // the uid again, so they send the values read here.
        			        final String logout_uid = uid;
        			        final String logout_token = mAccessToken.getToken();
          					// The device-key removal call is made only when a non-empty key is
          					// stored, and runs on its own thread without waiting for the response.
          					if(gcm_key != null && !gcm_key.equals("")) {
          			            Thread thread = new Thread() {
          			                @Override
          			                public void run() {
          			                	List<NameValuePair> params = new ArrayList<NameValuePair>(); 
          					            params.add(new BasicNameValuePair("uid", logout_uid));
          					            params.add(new BasicNameValuePair("access_token", logout_token));
          					            params.add(new BasicNameValuePair("pt", pt));
          					            params.add(new BasicNameValuePair("dt", gcm_key));
          					            Globals.getData(OtherActivity.this, Globals.API_LOGOUT_NOTIFICATION_KEY, params);
          			                }
          			            };
          			            thread.start();
          					}
          					
          					// Notifications are disabled on the server only when currently on.
          					// processData stores the reply into notification_status from this
          					// background thread.
          					if(notification_status){
	    						// If the user wants to log out, kill the notification too
	    						Thread thread = new Thread() {
	    			                @Override
	    			                public void run() {
	    			                	List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	    					            params.add(new BasicNameValuePair("uid", logout_uid));
	    					            params.add(new BasicNameValuePair("access_token", logout_token));
	    					            params.add(new BasicNameValuePair("pt", pt));
	    					            params.add(new BasicNameValuePair("enable", "0"));
	    					            params.add(new BasicNameValuePair("dt", gcm_key));
	    					            JSONObject jsonobj = Globals.getData(OtherActivity.this, Globals.API_NOTIFICATION, params);
	    					            processData(jsonobj);
	    			                }
	    			            };
	    			            thread.start();
	    					}
    						
    						// Logout counts as done only if re-reading after the clear yields a
    						// null or empty token. Then every tab group's stack is emptied so no
    						// screen keeps the old session.
    						AccessTokenKeeper.clear(OtherActivity.this);
    						mAccessToken = AccessTokenKeeper.readAccessToken(OtherActivity.this);
    						if (mAccessToken.getToken() == null || mAccessToken.getToken().equals("")) {
    							
    							if(MainActivityGroup.stack != null) {
    					        	MainActivityGroup.stack.clear();
    					        }
    					        
    					        if(SearchGroup.stack != null) {
    					        	SearchGroup.stack.clear();
    					        }
    					        
    					        if(CardbagActivityGroup.stack != null) {
    					        	CardbagActivityGroup.stack.clear();
    					        }
    					        
    					        if(StreamGroup.stack != null) {
    					        	StreamGroup.stack.clear();
    					        }
    					        
    					        if(OtherGroup.stack != null) {
    					        	OtherGroup.stack.clear();
    					        }
    							
    							Toast.makeText(OtherActivity.this, getResources().getString(R.string.Other_logout_success), Toast.LENGTH_SHORT).show();
	    						
    							/* Set Action */
								Intent intent = new Intent();
						        intent.setClass(getParent(), OtherActivity.class);
						         
						        OtherGroup activityStack = (OtherGroup)getParent();
						        String output = Globals.genRandomString();
						        activityStack.push(output, intent);
						        on_off_btn.setImageResource(R.drawable.setting_btn_off);
    						}
    					} else {
    						// not login yet
    						if(connected) {
	                            /* Set Action */
	                            Intent intent_a = new Intent(getParent(), MainLoginActivity.class);
	                        	startActivity(intent_a);
	                        	on_off_btn.setImageResource(R.drawable.setting_btn_on);
	                        	
    						}else {
	    						Toast.makeText(OtherActivity.this, getResources().getString(R.string.Other_connect_internet_for_login), Toast.LENGTH_SHORT).show();
	    					}
    					}
    				}else if(position == 4) {
    					
    					// The reply is compared with the installed versionName in
    					// processDataForCheckVersion. No progress dialog is shown for this call.
    					if(connected) {
    						List<NameValuePair> params = new ArrayList<NameValuePair>(); 
    			            params.add(new BasicNameValuePair("uid", uid));
    			            params.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
    			            params.add(new BasicNameValuePair("pt", pt));
    			            
    			            new GetDataTaskForCheckVersion(params, Globals.API_CHECK_VERSION).execute();
    					}else {
    						Toast.makeText(OtherActivity.this, getResources().getString(R.string.Other_connect_internet_for_check_version), Toast.LENGTH_SHORT).show();
    					}
    				}else if(position == 5) {
    					
    					/* Umeng Analytics - Event */
                		try{
                			HashMap<String,String> map = new HashMap<String,String>();
                			map.put("Category", "settingscreen");
                			map.put("Action", "item_press");
                			map.put("Label", "setting_userguide");
                			map.put("oid", null);
                			MobclickAgent.onEvent(OtherActivity.this, "setting_userguide_press", map);
                		}catch(Exception e){
                			e.printStackTrace();
                		}
    					
    					/* Set Action */
    		        	Intent intent = new Intent();
    			        intent.setClass(getParent(), OtherClauseView.class);
    			         
    			        OtherGroup activityStack = (OtherGroup)getParent();
    			        String output = Globals.genRandomString();
    			        activityStack.push(output, intent);
    				}else if(position == 6) {
    					
        		    	// A failed reset returns 0 and shows nothing. The cleared p8 flag makes
        		    	// the next onCreate (for example after onRestart) show the overlay again.
        		    	int status = resetGuidelineTable();
        		    	
        		    	if(status == 1) {
        		    		Toast.makeText(OtherActivity.this, "指引已被重置", Toast.LENGTH_LONG).show();
        		    	}
    				}
    		    }
    		});
	    	
	    	// Each row map has only the "item_name" key, in show_items order, so list position
	    	// equals array index.
	    	for(int i=0;i<show_items.length;i++) {
	            final HashMap<String,Object> hm = new HashMap<String, Object>();
	            hm.put("item_name",show_items[i]);
	            aList.add(hm);
	        }
            
	        otherAdapter = new OtherListAdapter(this, aList, notification_status);
	        setting.setAdapter(otherAdapter);
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	/**
	 * Sends the notification toggle request. The parent's context is used for the progress dialog
	 * because this activity runs inside an activity group. The reply is stored before the dialog
	 * closes, and the screen reloads only when storing succeeded (status 1). Any other outcome
	 * leaves the screen as it was, with no message.
	 */
	private class GetDataTask extends AsyncTask<String, Void, JSONObject> {
	    String api;
	    List<NameValuePair> params;
	    
	    public GetDataTask(List<NameValuePair> params, String api) {
	        this.params = params;
	        this.api = api;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	pDialog = ProgressDialog.show(getParent(), getResources().getString(R.string.loading), "Work in progress..", false);
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... urls) {
	    	JSONObject jsonobj = Globals.getData(OtherActivity.this, api, params);
	        return jsonobj;
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject jsonobj) {
	    	
	    	int status = processData(jsonobj);
	    	
	    	pDialog.dismiss();
	    	
	        if(status == 1) {
	        	/* 
	        	 * Check the stacks are empty or not.
			     * If it is not empty, clear all of the stacks.
			     */
				try {
					if (!MainActivityGroup.stack.empty()) {
						MainActivityGroup.stack.clear();
					}
			
					if (!SearchGroup.stack.empty()) {
						SearchGroup.stack.clear();
					}
			
					if (!CardbagActivityGroup.stack.empty()) {
						CardbagActivityGroup.stack.clear();
					}
			
					if (!StreamGroup.stack.empty()) {
						StreamGroup.stack.clear();
					}
			
					if (!OtherGroup.stack.empty()) {
						OtherGroup.stack.clear();
					}
					
				} catch (Exception e) {
					
				}
				
	        	// Pushing a new OtherActivity rebuilds the list, so the adapter gets the
	        	// notification state just written.
	        	Intent intent = new Intent();
		        intent.setClass(getParent(), OtherActivity.class);
		        OtherGroup activityStack = (OtherGroup)getParent();
		        String output = Globals.genRandomString();
		        activityStack.push(output, intent);
		        
	        }
	    }
	};
	
	/**
	 * Deletes every row before inserting one, so the table holds at most one row whatever the
	 * user. It returns 1 on success and 0 on any exception. If the insert throws after the delete,
	 * the table is left empty.
	 */
	public int addEventForNotification(String userId, String notifyStatus, String createdAt) {
		int status = 0;
		try {
			SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
			db.execSQL("DELETE from notification_status");
			ContentValues values = new ContentValues();
			values.put("user_id", userId);
			values.put("notify_status", notifyStatus);
			values.put("created_at", createdAt);
			db.insertOrThrow("notification_status", null, values);
			status = 1;
		} catch (Exception e) {
			
		}
		return status;
	}
	
	/**
	 * startManagingCursor ties the cursor to this activity's lifecycle. Only rows whose user_id
	 * equals the current uid are returned.
	 */
	private Cursor getFromLocalForNotification() {
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
		cursor = db.query("notification_status", FROM, WHERE, new String[]{uid}, null, null, ORDER_BY);
		startManagingCursor(cursor);
		return cursor;
	}
	
	private Cursor getFromLocalForGCMKey() {
		SQLiteDatabase db = hktbo2o_database_2.getReadableDatabase();
		cursor = db.query("gcm_notification", FROM_2, null, null, null, null, ORDER_BY_2);
		startManagingCursor(cursor);
		return cursor;
	}
	
	/**
	 * Every row is visited and the last one decides the result. "false" means off and any other
	 * string means on. A null value throws on equals, is caught, and leaves the previous result in
	 * place. No rows, or a null cursor, gives false.
	 */
	private boolean getNotificationStatus(Cursor cursor) {
		boolean status = false;
		
		if (cursor == null) {

		} else {
			while (cursor.moveToNext()) {
				try {
					String s_cursor = cursor.getString(1);
					if (s_cursor.equals("false")) {
						status = false;
					} else {
						status = true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return status;
	}
	
	/**
	 * The last row's gcm_regid wins. An empty table or null cursor returns "", while a NULL column
	 * value returns null, which is why the logout path checks for both.
	 */
	private String getGCMKey(Cursor cursor) {
		String gcm_key = "";
		
		if (cursor == null) {

		} else {
			while (cursor.moveToNext()) {
				try {
					gcm_key = cursor.getString(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return gcm_key;
	}
	
	/**
	 * Returns 1 only when the reply is non-null, "result" is true, "data" is present and the row
	 * insert succeeds. Otherwise it returns 0. The enable flag is stored as the string "true" or
	 * "false", which matches the "false" test in getNotificationStatus.
	 */
	private int processData(JSONObject jsonobj) {
		int status = 0;
		
		if (jsonobj == null) {
			//no records get
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			
			if(result) {
				if(data == null) {
					
				}else {
					String userID = Globals.getJSONString(data, "uid");
					boolean enable = Globals.getJSONBoolean(data, "enable");
					
					Date date = new Date();
					// Create a date formatter using your format string
				    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				    String formattedDate = dateFormat.format(date);
				    
				    status = addEventForNotification(userID, enable+"", formattedDate);
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Runs on the UI thread from onPostExecute, so it can show toasts. Any difference from the
	 * installed versionName counts as out of date, even when the server's string is lower. A null
	 * reply, a false result or missing data gives no feedback.
	 */
	private void processDataForCheckVersion(JSONObject jsonobj) {
		
		if (jsonobj == null) {
			//no records get
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			
			if(result) {
				if(data == null) {
					
				}else {
					String version = Globals.getJSONString(data, "version");
					try {
				        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				        String existing_version = pInfo.versionName;
				        
				        if(existing_version.equals(version)) {
				        	Toast.makeText(OtherActivity.this, getResources().getString(R.string.Other_already_up_to_date), Toast.LENGTH_SHORT).show();
				        }else {
				        	Toast.makeText(OtherActivity.this, getResources().getString(R.string.Other_already_out_of_date), Toast.LENGTH_SHORT).show();
				        }
				    } catch(Exception e) {
				    	e.printStackTrace();
				    }
					
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// An untouched guideline overlay is taken down; onRestart's onCreate shows it again.
		if (myView_others != null && myView_others.getVisibility() == View.VISIBLE) {
			wm_others.removeView(myView_others);
			myView_others.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Passing a null bundle reruns the whole setup. setContentView replaces the layout, so the
		// listeners are attached to the new views and the list is rebuilt from current data.
		onCreate(null);
	}
	
	/**
	 * Same request pattern as GetDataTask but without a progress dialog. The reply only drives the
	 * version toast.
	 */
	private class GetDataTaskForCheckVersion extends AsyncTask<String, Void, JSONObject> {
	    String api;
	    List<NameValuePair> params;
	    
	    public GetDataTaskForCheckVersion(List<NameValuePair> params, String api) {
	        this.params = params;
	        this.api = api;
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... urls) {
	    	JSONObject jsonobj = Globals.getData(OtherActivity.this, api, params);
	        return jsonobj;
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject jsonobj) {
	    	
	    	processDataForCheckVersion(jsonobj);
	    }
	};
	
	/**
	 * Sends its request in the background. onPostExecute reads "result" and "data" but neither
	 * stores them nor changes the screen.
	 */
	private class GetDataTaskUpdatNotificationKey extends AsyncTask<String, Void, JSONObject> {
	    String api;
	    List<NameValuePair> params;
	    
	    public GetDataTaskUpdatNotificationKey(List<NameValuePair> params, String api) {
	        this.params = params;
	        this.api = api;
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... urls) {
	    	JSONObject jsonobj = Globals.getData(OtherActivity.this, api, params);
	        return jsonobj;
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject jsonobj) {
	    	
	    	if (jsonobj == null) {
				//no records get
			} else {
				Globals.getJSONBoolean(jsonobj, "result");
				Globals.getJSONObject(jsonobj, "data");
			}
	    }
	};
	
	/**
	 * The four helpers are closed here. Cursors handed to startManagingCursor are also tied to the
	 * activity lifecycle, and this closes the ones still referenced by the two fields.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
		hktbo2o_database.close();
		hktbo2o_database_2.close();
		hktbo2o_database_3.close();
		hktbo2o_database_4.close();
		// Close the Cursor
        if(cursor != null) {
        	cursor.close();
        }
        if(guideline_cursor != null) {
        	guideline_cursor.close();
        }
	}
	
	/**
	 * Takes height before width and passes them to createScaledBitmap in width-then-height order.
	 * The cast needs a bitmap-backed drawable, otherwise it throws ClassCastException. Filtering
	 * is off, so scaling is nearest-neighbour.
	 */
	private Drawable resize(Drawable image, int height, int width) { 
        Bitmap bitmapResized = Bitmap.createScaledBitmap(
                ((BitmapDrawable) image).getBitmap(), 
                width, 
                height, 
                false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
	
	@SuppressWarnings("deprecation")
	public void invoke_guideline_p8() {
		// A full-screen system-alert window sits above the activity and needs the overlay
		// permission. It is not focusable and not touch-modal, but it covers the whole screen, so
		// a tap reaches it.
		final WindowManager.LayoutParams guideline_params = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.FILL_PARENT, 
        		WindowManager.LayoutParams.FILL_PARENT, 
        		WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
        		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
        			PixelFormat.TRANSLUCENT
        	);
        wm_others = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE); 
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myView_others = inflater.inflate(R.layout.guideline_p8, null);
        
        ImageView imgView1 = (ImageView) myView_others.findViewById(R.id.guide_p8_instruction1);
        int padding_top_1;
        // Narrow screens (width 480 or less) position by height, and wider screens by width. For
        // example, 480x800 gives 800*200/1920 = 83 pixels, and width 1080 gives 1080*170/1080 =
        // 170.
        if(width <= 480) {
        	padding_top_1 = (height * 200) / 1920;
        }else {
        	padding_top_1 = (width * 170) / 1080;
        }
        imgView1.setPadding(0,padding_top_1,0,0);
        
        ImageView imgView2 = (ImageView) myView_others.findViewById(R.id.guide_p8_instruction2);
        int padding_top_2;
        if(width <= 480) {
        	// Same scheme for the second image. For example, 480x800 gives 800*530/1920 = 220, and
        	// width 720 gives 720*450/1080 = 300.
        	padding_top_2 = (height * 530) / 1920;
        }else {
        	padding_top_2 = (width * 450) / 1080;
        }
        imgView2.setPadding(0,padding_top_2,0,0);
        
		// Any touch removes the overlay and then marks p8 read. If removeView throws, the flag is
		// not updated, so the overlay returns on the next onCreate.
		myView_others.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					wm_others.removeView(myView_others);
					myView_others.setVisibility(View.GONE);
					updateGuidelineTable();
				}catch(Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
        
        wm_others.addView(myView_others, guideline_params);
	}
	
	private Cursor getFromLocalForGuideline() {
		SQLiteDatabase db = hktbo2o_database_3.getReadableDatabase();
		cursor = db.query("guideline", FROM_3, null, null, null, null, ORDER_BY_3);
		startManagingCursor(cursor);
		return cursor;
	}
	
	/**
	 * Updates every row of guideline, not one user's row. It returns 1 on success and 0 on any SQL
	 * exception.
	 */
	public int updateGuidelineTable() {
		int status = 0;
		try {
			hktbo2o_database_3.getWritableDatabase().execSQL("UPDATE guideline SET guideline_read_p8 = 'true'");
			status = 1;
		} catch (Exception e) {
		}
		return status;
	}
	
	/**
	 * Sets all eight page flags back to 'false' in every row, so each guideline overlay that
	 * checks its flag shows again.
	 */
	public int resetGuidelineTable() {
		int status = 0;
		try {
			hktbo2o_database_4.getWritableDatabase().execSQL(
					"UPDATE guideline SET "+
							"guideline_read_p1 = 'false', "+
							"guideline_read_p2 = 'false', "+
							"guideline_read_p3 = 'false', "+
							"guideline_read_p4 = 'false', "+
							"guideline_read_p5 = 'false', "+
							"guideline_read_p6 = 'false', "+
							"guideline_read_p7 = 'false', "+
							"guideline_read_p8 = 'false'"
					);
			status = 1;
		} catch (Exception e) {
		}
		return status;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking
        MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Umeng session tracking
        MobclickAgent.onPause(this);
	}
	
	/**
	 * Sends one analytics event through EasyTracker. A null value is sent as 0. Any non-null value
	 * must be a Long, or the cast throws ClassCastException.
	 */
	private void easyTrackerAction(String category, String action, String label, Object value) {
    	/* Get tracker. */
        EasyTracker easyTracker = null;
        /* Event value. */
        long tracker_value = 0;
        if (value != null) {
        	tracker_value = (Long)value;
        }
        easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
            .createEvent(category,     // Event category (required)
                         action,  // Event action (required)
                         label,   // Event label
                         tracker_value)            // Event value
            .build()
        );
    }
}
