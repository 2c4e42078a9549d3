/*
 * Hosts five tabs (home, search, card bag, stream, other), each backed by an activity loaded into
 * the TabHost through the local activity manager, and picks the starting tab from the launching
 * intent. Tapping a tab's indicator while that tab is already selected, and the matching Globals
 * flag is false, clears that group's static stack and relaunches this activity with CLEAR_TOP and
 * an ONCLICK extra naming the tab. On a normal (non-notification) start it reads the privacy table
 * and, when the stored flag is "true", shows a non-cancelable consent dialog. Accepting it stores
 * "false", then runs three full-screen overlay guideline pages in order if the guideline table
 * still marks all three unread. Back key presses are routed to the current tab's activity.
 */
package com.dortario.hktbvalueoffer;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexGroup extends ParentCustomTitle {

	public static String mt;
	public static Context mContext;
	private boolean first_time_home = true;
	private boolean first_time_search = true;
	private boolean first_time_cardbag = true;
	private boolean first_time_stream = true;
	private boolean first_time_others = true;
	public static TabHost mTabHost;
	private static final String PRIVACY_DISCLAIMER = "privacy";
	/**
	 * Two helpers over the same Database class: the first serves the privacy table, the second the
	 * guideline table, which is closed after the guideline update.
	 */
	private Database hktbo2o_database, hktbo2o_database_2;
	/**
	 * Coupon id handed to the home tab through mainIntent; 0 when neither Globals nor the intent
	 * supplies one.
	 */
	private int couponId = 0;
	private boolean notify = false;
	private View myView_1;
	private WindowManager wm;
	private int width;
	private Cursor guideline_cursor;
    private Intent mainIntent;
    private boolean guidelineIsCalled = false;
	// The authentication information
	private WeiboAuth mWeibo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		hktbo2o_database = new Database(this);
		hktbo2o_database_2 = new Database(this);
		width = GetDeviceDetails.getDeviceWidth(this);
		
		// A pending id in Globals wins over the intent extra and is reset to 0, so it is used by
		// one launch only.
		if(Globals.coupon_activity_id != 0) {
			couponId = Globals.coupon_activity_id;
			Globals.coupon_activity_id = 0;
		} else {
			couponId = this.getIntent().getIntExtra("COUPON_ID", 0);
		}
		notify = this.getIntent().getBooleanExtra("NOTIFICATION", false);
		
		// Must be built before setupTab, because the home tab uses this intent as its content.
		mainIntent = new Intent();
        mainIntent.putExtra("COUPON_ID", couponId);
        mainIntent.putExtra("ACTIVITY", "NOTIFICATION");
        mainIntent.setClass(this, MainActivityGroup.class);
        

		Globals.getRatio(this);
		// setupTabHost must run first: addTab needs the host to have been set up with the local
		// activity manager.
		setupTabHost();
		setupTab();
		
		if(notify) {
			mTabHost.setCurrentTab(3);
		} else {
			mTabHost.setCurrentTab(0);
			
			// getFromLocal gives null if the query throws; with no rows isFirstTimes returns "",
			// which does not equal "true", so no dialog is shown.
			Cursor cursor = getFromLocal();
			if(cursor != null){
				if(isFirstTimes(cursor).equals("true")) {
					showCustomDialog();
				}
			}
		}		
		
		// Checked after the notify branch, so a recognised ONCLICK value overrides the tab chosen
		// above; unknown or missing values leave it unchanged.
		String onclick = this.getIntent().getStringExtra("ONCLICK");
		if(onclick != null && onclick.equals("INDEX")) {
			mTabHost.setCurrentTab(0);
		}
		if(onclick != null && onclick.equals("SEARCH")) {
			mTabHost.setCurrentTab(1);
		}
		if(onclick != null && onclick.equals("CARDBAG")) {
			mTabHost.setCurrentTab(2);
		}
		if(onclick != null && onclick.equals("STREAM")) {
			mTabHost.setCurrentTab(3);
		}
		if(onclick != null && onclick.equals("OTHER")) {
			mTabHost.setCurrentTab(4);
		}
		
		
		// Setting a click listener on an indicator replaces the TabWidget's own tab switching, so
		// each listener's else branch must select its tab itself.
		getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final int tab_number = mTabHost.getCurrentTab();
				
				// Reselecting the home tab while Globals says the index screen is not showing
				// resets that tab: the stack is emptied and this activity is restarted on tab 0.
				if(tab_number == 0 && !Globals.is_in_index){
					if(MainActivityGroup.stack!=null)
						MainActivityGroup.stack.clear();
					
					Intent intent = new Intent(IndexGroup.this, IndexGroup.class);
					intent.putExtra("ONCLICK", "INDEX");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
				} else {
					mTabHost.setCurrentTab(0);
				}
			}
		});
		
		getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final int tab_number = mTabHost.getCurrentTab();
				
				if(tab_number == 1 && !Globals.is_in_search){
					if(SearchGroup.stack!=null)
						SearchGroup.stack.clear();
					
					Intent intent = new Intent(IndexGroup.this, IndexGroup.class);
					intent.putExtra("ONCLICK", "SEARCH");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
				} else {
					mTabHost.setCurrentTab(1);
				}
			}
		});
	
		getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final int tab_number = mTabHost.getCurrentTab();
				
				if(tab_number == 2 && !Globals.is_in_cardbag){
					if(CardbagActivityGroup.stack!=null)
						CardbagActivityGroup.stack.clear();
					
					Intent intent = new Intent(IndexGroup.this, IndexGroup.class);
					intent.putExtra("ONCLICK", "CARDBAG");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
				} else {
					mTabHost.setCurrentTab(2);
				}
			}
		});
		
		getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final int tab_number = mTabHost.getCurrentTab();
					
					if(tab_number == 3 && !Globals.is_in_stream){
						if(StreamGroup.stack!=null)
							StreamGroup.stack.clear();
						
						Intent intent = new Intent(IndexGroup.this, IndexGroup.class);
						intent.putExtra("ONCLICK", "STREAM");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
					} else {
						mTabHost.setCurrentTab(3);
					}
				
			}
		});
		
		getTabWidget().getChildAt(4).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final int tab_number = mTabHost.getCurrentTab();
					
					if(tab_number == 4 && !Globals.is_in_other){
						if(OtherGroup.stack!=null)
							OtherGroup.stack.clear();
						
						Intent intent = new Intent(IndexGroup.this, IndexGroup.class);
						intent.putExtra("ONCLICK", "OTHER");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
					} else {
						mTabHost.setCurrentTab(4);
					}
				
			}
		});
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.index_group, menu);
		return true;
	}
	
	/**
	 * Back goes to the current tab's group, whose onKeyDown keeps that tab's back stack, whichever
	 * view of the tab has the focus; a screen inside the group that took the key would finish
	 * itself and leave the group's stack as it is.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				return getCurrentActivity().onKeyDown(event.getKeyCode(), event);
			}
			// Back key-up events are consumed here so they never reach the default handling; only
			// key-down is forwarded.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	

	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(getLocalActivityManager());
	}

	private void setupTab() {
		mTabHost.addTab(mTabHost.newTabSpec("home")
				.setIndicator(LayoutInflater.from(mTabHost.getContext())
						.inflate(R.layout.tab_for_home, null))
						.setContent(mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		mTabHost.addTab(mTabHost.newTabSpec("search")
				.setIndicator(LayoutInflater.from(mTabHost.getContext())
						.inflate(R.layout.tab_for_search, null))
						.setContent(new Intent(this, SearchGroup.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		

		mTabHost.addTab(mTabHost.newTabSpec("cardbag")
				.setIndicator(LayoutInflater.from(mTabHost.getContext())
						.inflate(R.layout.tab_for_cardbag, null))
						.setContent(new Intent(this, CardbagActivityGroup.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		mTabHost.addTab(mTabHost.newTabSpec("stream")
				.setIndicator(LayoutInflater.from(mTabHost.getContext())
						.inflate(R.layout.tab_for_stream, null))
						.setContent(new Intent(this, StreamGroup.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		mTabHost.addTab(mTabHost.newTabSpec("other")
				.setIndicator(LayoutInflater.from(mTabHost.getContext())
						.inflate(R.layout.tab_for_other, null))
						.setContent(new Intent(this, OtherGroup.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
	}
	
	
	/**
	 * Column order matters: isFirstTimes reads index 1, the first_time column.
	 */
	String[] FROM = { "_id", "first_time"};
	
	private Cursor getFromLocal() {
		Cursor c = null;
		try {
			SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
			c = db.query(PRIVACY_DISCLAIMER, FROM, null,
					null, null, null, null);
			// Lets the activity manage the cursor's lifecycle.
			startManagingCursor(c);
		} catch (Exception e) {
			c = null;
		}
		return c;
	}
	
	
	/**
	 * Returns the first_time value of the last row read; "" if there are no rows, null only for a
	 * null cursor. A row whose read throws keeps the previous value.
	 */
	private String isFirstTimes(Cursor c) {
		String first_time;
		if(c == null) {
			first_time = null;
		} else {
			first_time = "";
			while(c.moveToNext()) {
				try {
					first_time = c.getString(1);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
		return first_time;
	}
	
	
	public int addEvent(String value) {
		int flag = 0;
		try {
			SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
			// Every row is deleted before the insert, so the table holds a single current row.
			db.execSQL("DELETE from "+PRIVACY_DISCLAIMER);
			Date myDate = new Date();
			String format = "yyyy-MM-dd HH:mm:ss";
			
			// Timestamp uses the default locale and time zone, in the pattern above.
			SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat(format);
			String created_at_date = mySimpleDateFormat.format(myDate);
			ContentValues initialValues = new ContentValues();
			initialValues.put("first_time", value);
			initialValues.put("created_at", created_at_date);
			db.insertOrThrow(PRIVACY_DISCLAIMER, null, initialValues);
			// Reached only when delete and insert both succeed; any exception leaves the result at
			// 0.
			flag = 1;
		} catch (Exception e) {
			
		}
		return flag;
	}
	
	
	
	protected void showCustomDialog() {
		final Dialog dialog = new Dialog(IndexGroup.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		// The dialog cannot be dismissed with back or an outside touch; only its two buttons close
		// it.
		dialog.setCancelable(false);
		
		final CheckBox check_box = (CheckBox) dialog.findViewById(R.id.custom_alert_confirm);
		
		Button button1 = (Button) dialog.findViewById(R.id.custom_alert_button1);
		button1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Acceptance needs the checkbox; without it a toast prompt is shown and the dialog
				// stays open.
				if(check_box.isChecked()) {
					int insert = addEvent("false");
					// If storing the choice fails, the dialog stays open and the guideline is not
					// started.
					if(insert == 1) {
						Globals.is_privacy_showed = true;
						dialog.dismiss();
						show_guideline();
					}
				} else {
					Toast.makeText(IndexGroup.this, "请先同意条款及细则", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		Button button2 = (Button) dialog.findViewById(R.id.custom_alert_button2);
		button2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Declining ends the whole process.
				System.exit(0);
			}
		});
				
		// now that the dialog is set up, it's time to show it    
        dialog.show();
	}
	
	
	/**
	 * Indexes 1 to 3 of this projection are the three page flags read by show_guideline; ascending
	 * _id makes the last row read the one with the highest id.
	 */
	String[] FROM_2 = { "_id", "guideline_read_p1", "guideline_read_p2", "guideline_read_p3"};
	String ORDER_BY_2 = "_id ASC";
	
	
	private Cursor getFromLocalForGuideline() {
		Cursor c = null;
		try {
			SQLiteDatabase db = hktbo2o_database_2.getReadableDatabase();
			c = db.query("guideline", FROM_2, null,
					null, null, null, ORDER_BY_2);
			startManagingCursor(c);
		} catch (Exception e) {
			c = null;
		}
		return c;
	}
	
	private int updateGuidelineTable() {
		int flg = 0;
		try {
			SQLiteDatabase db = hktbo2o_database_2.getWritableDatabase();
			// No WHERE clause, so every row is marked read.
			String updateQuery = "UPDATE guideline SET guideline_read_p1 = 'true', guideline_read_p2 = 'true', guideline_read_p3 = 'true'";
			db.execSQL(updateQuery);
			flg = 1;
		} catch (Exception e) {
			
		} finally {
			// Closes the second helper on both success and failure.
			hktbo2o_database_2.close();
		}
		return flg;
	}
	
	
    private void invoke_guideline_p1() {
    	
    	// Full-screen translucent overlay window that takes no focus, so key events keep going to
    	// the activity.
    	WindowManager.LayoutParams guide_parameter = new WindowManager.LayoutParams(
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
    			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | 
    				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
    				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
    			PixelFormat.TRANSLUCENT);
		wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        myView_1 = inflater.inflate(R.layout.guideline_p1, null);
        ImageView imgView_1 = (ImageView) myView_1.findViewById(R.id.guide_p1_instruction1);
        // Top padding scales a 50-pixel value from a 1080-wide design, using integer division:
        // width 720 gives 36000 / 1080 = 33.
        int padding_top_1 = (width * 50) / 1080;
        imgView_1.setPadding(0, padding_top_1 , 0, 0);
        // myView_1 is reassigned by each page before its touch can fire, so the listener always
        // removes the page currently shown. Any touch advances to page 2.
        myView_1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					invoke_guideline_p2();
				} catch(Exception e) {
					e.printStackTrace();
				}
				return false;
			}
        });
        wm.addView(myView_1, guide_parameter);
	}
    
    
    
    private void invoke_guideline_p2() {
    	WindowManager.LayoutParams guide_parameter = new WindowManager.LayoutParams(
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
    			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | 
    				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
    				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
    			PixelFormat.TRANSLUCENT);
		wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        myView_1 = inflater.inflate(R.layout.guideline_p2, null);
        ImageView imgView1 = (ImageView) myView_1.findViewById(R.id.guide_p2_instruction1);
        // Same scaling with 20 pixels: width 720 gives 14400 / 1080 = 13.
        int padding_top = (width * 20) / 1080;
        imgView1.setPadding(0, padding_top , 0, 0);
        myView_1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					invoke_guideline_p3();
				} catch(Exception e) {
					e.printStackTrace();
				}
				return false;
			}
        });
        wm.addView(myView_1, guide_parameter);
	}
    
    
    
    private void invoke_guideline_p3() {
    	WindowManager.LayoutParams guide_parameter = new WindowManager.LayoutParams(
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.MATCH_PARENT, 
    			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
    			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | 
    				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
    				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
    			PixelFormat.TRANSLUCENT);
		wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        myView_1 = inflater.inflate(R.layout.guideline_p3, null);
        myView_1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					// The final touch marks all pages read, so show_guideline will not start them
					// again.
					updateGuidelineTable();
				} catch(Exception e) {
					e.printStackTrace();
				}
				return false;
			}
        });
        
        wm.addView(myView_1, guide_parameter);
	}

    
    /**
     * Starts page 1 only when the consent was accepted in this process and the last guideline row
     * has all three flags equal to "false". With no rows the values stay "", so nothing is shown.
     */
    private void show_guideline() {
    	String guide_1 = "", guide_2 = "", guide_3 = "";
    	guideline_cursor = getFromLocalForGuideline();
    	if(guideline_cursor != null) {
    		while(guideline_cursor.moveToNext()) {
    			try {
    				guide_1 = guideline_cursor.getString(1);
    				guide_2 = guideline_cursor.getString(2);
    				guide_3 = guideline_cursor.getString(3);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		if(Globals.is_privacy_showed && guide_1.equals("false") && guide_2.equals("false") && guide_3.equals("false")) {
    			invoke_guideline_p1();
    		}
    	}
    }
	

	
}
