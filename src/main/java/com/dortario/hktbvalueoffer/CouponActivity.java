/*
 * Shows one coupon's details inside a tabbed activity group and lets the signed-in user download
 * and then redeem it, whether or not the device is online. generate_layout reads the intent extras
 * and scales the header and footer art, then gets the coupon JSON. Online it fetches it through
 * GetDataTask; offline it reads the cached copy from the coupon_details table. Both paths end in
 * processDataGenLayout, which fills data_list and picks which button area to show. Button actions
 * run in small AsyncTask subclasses whose onPostExecute calls a callback that swaps the button
 * layout, while offline type 1 downloads and redeems are queued in local tables and sent,
 * comma-joined, on the next online action for the same coupon. The coupon image is queued in
 * couponimagelist and loaded by updateImageTask from the memory cache, external storage or HTTP,
 * in that order.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.WriteImageToFile;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Must run inside an activity group (MainActivityGroup, CardbagActivityGroup, SearchGroup,
 * StreamGroup or OtherGroup) whose own parent is a TabActivity: dialogs are built on getParent(),
 * navigation casts getParent() to the group named by last_activity, and the tab bar is looked up
 * on the grandparent.
 */
public class CouponActivity extends Activity {
	
	/**
	 * cursor is reassigned by every local query (getFromLocal, getFromLocalDownload,
	 * getFromLocalRedeem, getFromLocalForGuideline), so it holds whichever ran last; onDestroy
	 * closes only that one, and the earlier ones are registered with startManagingCursor.
	 * guideline_cursor keeps the guideline rows apart so the later queries do not replace it.
	 */
	private Cursor cursor, guideline_cursor;
	/**
	 * Two helpers built on the same Database class: the first serves the coupon_details,
	 * coupon_download and coupon_redeem tables, the second only the guideline table; onDestroy
	 * closes both.
	 */
	private Database hktbo2o_database, hktbo2o_database_1;
	private ProgressDialog progressDialog;/* Progress Dialog */
	/**
	 * Each task field keeps only the most recent instance of its kind, so onPause and onDestroy
	 * can cancel it; starting another task of the same kind overwrites the reference to the
	 * earlier one.
	 */
	private AsyncTask<String, Void, Bitmap> downloadImageTask;
	private AsyncTask<String, Void, JSONObject> loadApiData, updateOfflineDownloadRecords, updateOnlineDownloadRecords, updateOfflineRedeemRecords, 
												updateOnlineRedeemRecords, updateOnlineDownloadRecords_type_2, updateOnlineRedeemRecords_type_2;
	/**
	 * Static, so every instance shares them; connected is sampled once per generate_layout call
	 * and then read by click handlers, callbacks and the image task, so a network change is not
	 * seen until the layout is generated again.
	 */
	private static NetworkConnection nc;
	private static Boolean connected;
	private WeiboAuth mWeibo;
	/**
	 * Read from AccessTokenKeeper in generate_layout; the download button uses isSessionValid() on
	 * it to choose between sending the request and opening the login screen.
	 */
	public static Oauth2AccessToken accessToken;
	public Context mContext;
	private ImageView img;
	private View myView_coupon;
	private WindowManager wm_coupon;
	private Drawable bd;
	/**
	 * Points at the shared cache from GlobalResources and is set in generate_layout; the static
	 * add/get helpers below dereference it, so they rely on at least one generate_layout having
	 * run.
	 */
	public static LruCache<String, Bitmap> couponImageCache;
	/**
	 * Both are -1 while no drag is in progress. The first ACTION_MOVE of a drag stores the bar's
	 * scroll offset and the touch x here, and ACTION_UP puts both back to -1 so the next drag
	 * starts fresh.
	 */
	private int redeemScrollOffset = -1;
	private int redeemScrollInit = -1;
	/**
	 * Coupon fields as strings keyed by their JSON names, plus brand_* entries and
	 * is_download/is_redeem; filled by processDataGenLayout and read by the click handlers, so
	 * before data arrives every get returns null.
	 */
	private HashMap<String, String> data_list;
	private ArrayList<String> slideImageList = new ArrayList<String>();
	/**
	 * The redeem slide bar; assigned in layout_coupon_download_success and driven by the touch
	 * listener installed there.
	 */
	private HorizontalScrollView hsv;
	/**
	 * coupon repeats Coupon_id and is the key for every local table query and API call; pixel_*
	 * come from the display metrics; margin_horizontal is the left plus right image margin,
	 * subtracted from the screen width to size the coupon image.
	 */
	private int coupon = 0, pixel_height, pixel_width, margin_horizontal;
	/**
	 * pt comes from GetDeviceDetails.getApiPt and is sent with every API call; uid_for_tb and
	 * token_for_tb come from AccessTokenKeeper, with the token set to "" when none is stored;
	 * last_activity comes from the ACTIVITY extra and decides where the back and address buttons
	 * navigate.
	 */
	private String pt = "", uid_for_tb = "", token_for_tb = "", last_activity = "";
	private TabWidget tabHost;
	
	/**
	 * Projection for coupon_download rows; the sync code reads them by position, index 1 as
	 * user_id and index 3 as download_time, so the column order here must not change. WHERE is
	 * bound to this.coupon.
	 */
	String[] FROM = { "_id", "user_id", "coupon_id", "download_time" };
    String WHERE = "coupon_id = ?";
    String ORDER_BY = "_id ASC";
    
    /**
     * Same layout for coupon_redeem rows: index 1 is user_id and index 3 is redeem_time, read by
     * position in layout_coupon_redeem_count_update.
     */
    String[] FROM_1 = { "_id", "user_id", "coupon_id", "redeem_time" };
    String WHERE_1 = "coupon_id = ?";
    String ORDER_BY_1 = "_id ASC";
    
    /**
     * Projection for the cached coupon JSON; getJsonObject reads index 1 (json_data), and WHERE_2
     * is bound to this.coupon.
     */
    String[] FROM_2 = { "_id", "json_data" };
    String WHERE_2 = "coupon_label_id = ? ";
    String ORDER_BY_2 = "_id ASC";
    
    /**
     * Projection for the guideline table; index 1 holds the "true"/"false" string checked before
     * showing the overlay.
     */
    String[] FROM_3 = { "_id", "guideline_read_p7" };
    String ORDER_BY_3 = "_id ASC";
    
    /**
     * Device size from GetDeviceDetails; the art is scaled as width × design size / 1080, so a
     * 1080-wide screen gets the design sizes unchanged.
     */
    private int width=0, height=0;
    /**
     * Set from the coupon JSON's is_download and is_redeem flags; together with the coupon type
     * they choose which button layout is shown.
     */
    private boolean is_downloaded=false, is_redeemed=false;
    /**
     * Coupon_id defaults to 0 when the COUPON_ID extra is missing; QS_value picks the footer art;
     * brand_id comes from the brand JSON and is passed back to BrandActivity by the back button.
     */
    private int Coupon_id=0, QS_value=0, brand_id=0;
    
    private IWeiboShareAPI  mWeiboAPI;
    /**
     * Queue of image requests, each a map of image_path, targeted_width and targeted_height.
     * updateImageTask reads the head in the background but removes it only in onPostExecute, so a
     * task cancelled in onPause leaves the entry for onResume to start again.
     */
    private ArrayList<HashMap<String, String>> couponimagelist;
    /**
     * Set in onStop and not cleared anywhere in this class; once true, every onResume with a
     * non-empty image queue starts another updateImageTask.
     */
    private boolean coupon_process_stopped = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		/* Toggle Flags */
		Globals.is_in_index = false;
		Globals.is_in_search = false;
		Globals.is_in_cardbag = false;
		Globals.is_in_stream = false;

		// Besides onCreate, this also runs again from onResume when the screen was opened from a
		// notification, and through onRestart, which calls onCreate.
		generate_layout();
	}

	public void generate_layout(){
		// The progress dialog is attached to the parent group, not to this activity, and is closed
		// by whichever path finishes loading.
		setContentView(R.layout.activity_coupon);
		progressDialog = ProgressDialog.show(this.getParent(), "", this.getResources().getString(R.string.Common_loading));
		mContext = this;
		
		// A fresh map on each call, so a regenerated layout does not keep fields from an earlier
		// coupon.
		data_list = new HashMap<String, String>();
		couponImageCache = GlobalResources.getInstance().getResourceCouponImageCache();
		
		// Device size from GetDeviceDetails, used for the 1080-based art scaling; pixel_height and
		// pixel_width below come from DisplayMetrics and size the coupon image.
		width = GetDeviceDetails.getDeviceWidth(this);
		height = GetDeviceDetails.getDeviceHeight(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pixel_height = dm.heightPixels;
		pixel_width = dm.widthPixels;
		// Both margins are summed for the width calculation; for example, left 30 px plus right 30
		// px gives 60, so a 1080 px screen leaves a 1020 px wide image.
		margin_horizontal = (int)getResources().getDimension(R.dimen.coupon_activity_image_margin_left) + 
							(int)getResources().getDimension(R.dimen.coupon_activity_image_margin_right);
		
		img = (ImageView)findViewById(R.id.coupon_top_img);
		couponimagelist = new ArrayList<HashMap<String, String>>();
		
		// A missing extra gives 0 for both values; QS_value 0 selects footer_bg_0 below.
		Coupon_id = getIntent().getIntExtra("COUPON_ID", 0);
		QS_value = getIntent().getIntExtra("QS_VALUE", 0);
		// getStringExtra returns null when ACTIVITY is absent, and the button handlers and
		// onResume call equals on this value.
		last_activity = getIntent().getStringExtra("ACTIVITY");
		coupon = Coupon_id;
		
		hktbo2o_database = new Database(this);
		hktbo2o_database_1 = new Database(this);
		// Connectivity is checked once here and stored in the static flag used by all later
		// branches.
		nc = new NetworkConnection(this);
	    connected = nc.isConnectingToInternet();
		
		// The share SDK key is also passed again in initWeiboSDK.
		mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
        accessToken = AccessTokenKeeper.readAccessToken(this);
		// A null or empty stored token becomes "", so API parameters never carry null for
		// access_token.
		if (accessToken.getToken() != null && !accessToken.getToken().equals("")){
			token_for_tb = accessToken.getToken();	
		}else{
			token_for_tb = "";
		}
		// The stored uid is sent as the uid parameter of online requests and recorded as user_id
		// in offline queue rows.
		uid_for_tb = AccessTokenKeeper.readUid(this);
		
		
		
		// The tab bar belongs to the TabActivity two levels up; it is made visible and later gets
		// the footer image chosen by QS_value.
		TabActivity parent = (TabActivity)this.getParent().getParent();	 
		tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);	
		tabHost.setVisibility(View.VISIBLE);	
		
		/* Changing header background */
		bd = getResources().getDrawable(R.drawable.header_bg_0);
		// width is an int, so width*178/1080 is computed in integer arithmetic before becoming a
		// float: width 720 gives 128160/1080 = 118.
		float banner_height = width*178/1080;
		float banner_width = width;
	    Drawable resizedBanner = resize(bd, (int)banner_height, (int)banner_width);
	    RelativeLayout rl = (RelativeLayout) findViewById(R.id.coupon_header_title);
	    rl.setBackgroundDrawable(resizedBanner);
	    
	    // The banner logs a Umeng "banner_click" event, then opens a fixed web page in the
	    // browser; a tracker exception is caught so the page still opens.
	    rl.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
				/* Umeng Tracker START */
				try{					
					HashMap<String, String> coupon_download = new HashMap<String, String>();
					coupon_download.put("Category", "common");
					coupon_download.put("Action", "banner_click");
					coupon_download.put("Label", "banner_click");
					coupon_download.put("oid", null);
					MobclickAgent.onEvent(CouponActivity.this, "banner_click", coupon_download);
				}catch(Exception e){
					e.printStackTrace();
				}
				
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.visitor-portal.example/login.html"));
        		startActivity(browserIntent);
			}	    	
        });
	    
	    // QS_value 0–6 picks footer_bg_0 to footer_bg_6. For any other value bd still holds the
	    // header drawable loaded above, and the tab bar gets that image.
	    if(QS_value==0){
	    	bd = getResources().getDrawable(R.drawable.footer_bg_0);
		}
		if(QS_value==1){
			bd = getResources().getDrawable(R.drawable.footer_bg_1);
		}else if(QS_value==2){
			bd = getResources().getDrawable(R.drawable.footer_bg_2);
		}else if(QS_value==3){
			bd = getResources().getDrawable(R.drawable.footer_bg_3);
		}else if(QS_value==4){
			bd = getResources().getDrawable(R.drawable.footer_bg_4);
		}else if(QS_value==5){
			bd = getResources().getDrawable(R.drawable.footer_bg_5);
		}else if(QS_value==6){
			bd = getResources().getDrawable(R.drawable.footer_bg_6);
		}
		
		// Computed in double and truncated by the int cast: width 720 gives 720*166/1080 = 110.67,
		// so 110 px high.
		double image_footer_height = (double)(width*166)/(double)1080;
		int image_footer_width = width;
	    Drawable draw_bg = resize(bd, (int)image_footer_height, image_footer_width);    
	    tabHost.setBackgroundDrawable(draw_bg);
	    
	    
	    // Sent as the pt parameter with every API request from this screen.
	    pt = GetDeviceDetails.getApiPt(this);
	    
	    // Sizes and greys the image area before any data arrives, so the page does not jump when
	    // the bitmap is set.
	    layoutBeforeLoadData();
	    
		// Offline, the page is built from the JSON last cached by addEvent; online, the server
		// response arrives later through GetDataTask.
		if (!connected) {
			cursor = getFromLocal();
			if (cursor == null){
				LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
				coupon_top_area.setVisibility(View.GONE);
				LinearLayout btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
				btn_area.setVisibility(View.GONE);
				RelativeLayout coupon_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
				coupon_empty.setVisibility(View.VISIBLE);
				progressDialog.dismiss();
				return;
			}
			else{
				// When the cursor has no rows this gives null, and processDataGenLayout then shows
				// the empty view.
				JSONObject jObject = getJsonObject(cursor);
				processDataGenLayout(jObject);
			}
		} else {
			// Runs asynchronously; its result reaches processDataGenLayout through
			// GetDataTask.onPostExecute.
			getFromServer();
		}
		
		/* Share to Weibo Button */ 
		ImageView shareToWeiboButton = (ImageView)findViewById(R.id.coupon_share_to_weibo_btn);
		shareToWeiboButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				// Uses the connectivity flag sampled at load time; it prepares the Weibo SDK and
				// passes the coupon name (null if data never loaded) and id to the share screen.
				if(connected){
					initWeiboSDK();
					Intent intent = new Intent(CouponActivity.this, CouponShareToWeiboActivity.class);
					intent.putExtra("COUPON_NAME", data_list.get("name"));
					intent.putExtra("COUPON_ID", Coupon_id);
					
					startActivity(intent);
				}else{
					/* Dialog - No network connection */
					AlertDialog no_network = new AlertDialog.Builder(getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(R.string.Common_no_connection_title)
				    .setMessage(R.string.Common_no_connection)
				    .setPositiveButton(R.string.Common_confirm, null)
				    .create();        				    
					no_network.show();  
				}				
			}
		});
		
		/* Address Button */ 
		ImageView coupon_address = (ImageView)findViewById(R.id.coupon_address_btn);
		coupon_address.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Maps the origin to the group that will host the address screen: CATEGORY,
				// BROWSER, COUPON, NOTIFICATION and AFTERLOGIN all go to MAIN. Any other value,
				// including NOTIFICATION_2, does nothing.
				if(last_activity.equals("MAIN")){	
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}else if(last_activity.equals("CARDBAG")){
					couponAddressIntentAction(coupon, QS_value, "CARDBAG");
				}else if(last_activity.equals("CATEGORY")){
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}else if(last_activity.equals("BRAND")){
					couponAddressIntentAction(coupon, QS_value, "BRAND");
				}else if(last_activity.equals("SEARCH")){
					couponAddressIntentAction(coupon, QS_value, "SEARCH");
				}else if(last_activity.equals("STREAM")){
					couponAddressIntentAction(coupon, QS_value, "STREAM");
				}else if(last_activity.equals("BARCODE")){
					couponAddressIntentAction(coupon, QS_value, "BARCODE");
				}else if(last_activity.equals("BROWSER")){
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}else if(last_activity.equals("COUPON")){
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}else if(last_activity.equals("NOTIFICATION")){
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}else if(last_activity.equals("AFTERLOGIN")){
					couponAddressIntentAction(coupon, QS_value, "MAIN");
				}
			}
		});
		
		/* Back Button */ 
		ImageView backButton = (ImageView)findViewById(R.id.coupon_back_to_main);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Each origin clears its group's stack (except BRAND/AFTERLOGIN) and pushes a
				// fresh start activity under a random id from Globals.genRandomString, rather than
				// popping back.
				if(last_activity.equals("MAIN") || last_activity.equals("BROWSER") || last_activity.equals("COUPON") || last_activity.equals("NOTIFICATION") || last_activity.equals("NOTIFICATION_2")){	
					MainActivityGroup.stack.clear();

					Intent intent = new Intent();
					intent.setClass(getParent(), MainActivity.class);		
					MainActivityGroup activityStack = ((MainActivityGroup)getParent());
								   
					String output = Globals.genRandomString();		   
					activityStack.push(output, intent);
				}else if(last_activity.equals("CARDBAG")){
					CardbagActivityGroup.stack.clear();
					
					Intent intent = new Intent();
					intent.setClass(CouponActivity.this, CardbagActivity.class);					
					CardbagActivityGroup activityStack = ((CardbagActivityGroup)getParent());
					
					String output = Globals.genRandomString();				
					activityStack.push(output, intent);
				}else if(last_activity.equals("BRAND") || last_activity.equals("AFTERLOGIN")){
					Intent intent = new Intent();
					intent.setClass(CouponActivity.this, BrandActivity.class);	
					intent.putExtra("BRAND_ID", brand_id);
					intent.putExtra("QS_VALUE", QS_value);
					MainActivityGroup activityStack = ((MainActivityGroup)getParent());
					
					String output = Globals.genRandomString();				
					activityStack.push(output, intent);	
				}else if(last_activity.equals("SEARCH")){
					SearchGroup.stack.clear();
					
					Intent intent = new Intent();
					intent.setClass(CouponActivity.this, SearchActivity.class);					
					SearchGroup activityStack = ((SearchGroup)getParent());
					
					String output = Globals.genRandomString();				
					activityStack.push(output, intent);
				}else if(last_activity.equals("STREAM")){
					StreamGroup.stack.clear();
					
					Intent intent = new Intent();
					intent.setClass(CouponActivity.this, StreamActivity.class);					
					StreamGroup activityStack = ((StreamGroup)getParent());
					
					String output = Globals.genRandomString();				
					activityStack.push(output, intent);
				}else if(last_activity.equals("BARCODE")){
					OtherGroup.stack.clear();
					
					Intent intent = new Intent();
					intent.setClass(CouponActivity.this.getParent(), OtherActivity.class);				
					OtherGroup activityStack = ((OtherGroup)getParent());
					
					String output = Globals.genRandomString();				
					activityStack.push(output, intent);
				}
			}
		});
		
		// Online, this runs right after getFromServer starts the request and before its response
		// arrives; processDataGenLayout dismisses the dialog again when the result comes in.
		progressDialog.dismiss();
	}	
	
	private void layoutBeforeLoadData(){		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		// Same target as the image request queued later (screen width minus margins, one third of
		// screen height): with 1080×1920 and 60 px of margins the placeholder is 1020×640.
		lp.width = pixel_width-margin_horizontal;
		lp.height = pixel_height/3;
		lp.setMargins(getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_left), 
					  getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_top), 
					  getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_right), 
					  0); 
		img.setLayoutParams(lp);
		img.setBackgroundColor(getResources().getColor(R.color.pagecontroller_grey));
		
		// For example, width 720 gives 720*37/1080 = 24.67, and the int cast gives a 24 px shadow.
		double shadow_height = (double)(width*37)/(double)1080;
		double shadow_width = width;
		Drawable resizedShadow = resize(this.getResources().getDrawable(R.drawable.footer_bg_shadow), (int)shadow_height, (int)shadow_width);    
		// This local img hides the field of the same name only within this method; the field still
		// points at the coupon image view.
		ImageView img = (ImageView)findViewById(R.id.coupon_bg_shadow);
		img.setImageDrawable(resizedShadow);
	}
	
	private void getFromServer() {
		// The same uid, access_token, pt and coupon parameters are used by the type 2 download and
		// redeem calls below.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid_for_tb));
		params.add(new BasicNameValuePair("access_token", token_for_tb));
		params.add(new BasicNameValuePair("pt", pt));
		params.add(new BasicNameValuePair("coupon", String.valueOf(this.coupon)));

		loadApiData = new GetDataTask(params, Globals.API_COUPON);
		loadApiData.execute();
	}
	
	private void processDataGenLayout(JSONObject jsonobj) {
		
		// Both null cases, offline cache miss or failed fetch, lead to the same empty state and
		// close the dialog.
		if (jsonobj == null && !connected) {
			LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
			coupon_top_area.setVisibility(View.GONE);
			LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
			coupon_tnc_btn_area.setVisibility(View.GONE);
			RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
			category_list_empty.setVisibility(View.VISIBLE);		
			
			progressDialog.dismiss();
		} else if (jsonobj == null && connected) {
			LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
			coupon_top_area.setVisibility(View.GONE);
			LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
			coupon_tnc_btn_area.setVisibility(View.GONE);
			RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
			category_list_empty.setVisibility(View.VISIBLE);	
			progressDialog.dismiss();
		} else {
			// Needs both result true and a data object; anything else falls to the error branch,
			// which reads error_code.
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			
			if ((result == true) && (data != null)) {
				// Only fresh server data is cached; addEvent first deletes any earlier row for
				// this coupon, so the table keeps one JSON copy per coupon.
				if (connected) {
					String json_object = jsonobj.toString();
					Date date = new Date();
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = f.format(date);

					int insert_data_result = addEvent(String.valueOf(this.coupon), json_object, formattedDate);
					if (insert_data_result == 0) {
						// The alert is only informational; building the page continues with the
						// in-memory JSON.
						alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
					}
				}
				
				data_list.put("uid", Globals.getJSONString(data, "uid"));
				JSONObject coupon = Globals.getJSONObject(data, "coupon");
				
				if (coupon != null) {
					
					// Integer.parseInt throws NumberFormatException if these strings are not plain
					// integers, which would stop the rest of this method.
					int coupon_download_count = Integer.parseInt(Globals.getJSONString(coupon, "download_count"));
					int coupon_limit = Integer.parseInt(Globals.getJSONString(coupon, "limit"));
					is_downloaded = Globals.getJSONBoolean(coupon, "is_download");
					is_redeemed = Globals.getJSONBoolean(coupon, "is_redeem");
					
					RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
					category_list_empty.setVisibility(View.GONE);	
					LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
					coupon_top_area.setVisibility(View.VISIBLE);	
					LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
					coupon_tnc_btn_area.setVisibility(View.VISIBLE);	
					
					data_list.put("merchant_id", Globals.getJSONString(coupon, "merchant_id"));
					data_list.put("id", Globals.getJSONString(coupon, "id"));
					data_list.put("name", Globals.getJSONString(coupon, "name"));
					data_list.put("type", Globals.getJSONString(coupon, "type"));
					data_list.put("expirytime", Globals.getJSONString(coupon, "expirytime"));
					data_list.put("discount_price", Globals.getJSONString(coupon, "discount_price"));
					data_list.put("download_count", Globals.getJSONString(coupon, "download_count"));
					data_list.put("discount_ratio", Globals.getJSONString(coupon, "discount_ratio"));
					data_list.put("tnc", Globals.getJSONString(coupon, "tnc"));
					data_list.put("imgpath", Globals.getJSONString(coupon, "imgpath"));
					data_list.put("banner", Globals.getJSONString(coupon, "banner"));
					data_list.put("limit", Globals.getJSONString(coupon, "limit"));
					data_list.put("starttime", Globals.getJSONString(coupon, "starttime"));

					JSONObject brand = Globals.getJSONObject(coupon, "brand");
					
					if (brand != null) {
						data_list.put("brand_id", Globals.getJSONString(brand, "id"));
						data_list.put("brand_name", Globals.getJSONString(brand, "name"));
						data_list.put("brand_imgpath", Globals.getJSONString(brand, "imgpath"));
						data_list.put("brand_category_id", Globals.getJSONString(brand, "category_id"));
						// brand_id is parsed only when the brand object exists; otherwise it keeps
						// its earlier value.
						brand_id = Integer.parseInt(Globals.getJSONString(brand, "id"));
					}
					
					data_list.put("is_download", String.valueOf(is_downloaded));
					data_list.put("is_redeem", String.valueOf(is_redeemed));
					
					// Queues the image request only; the bitmap is fetched by the updateImageTask
					// started at the end of either branch below.
					int targeted_width = pixel_width-margin_horizontal;
					int targeted_height = pixel_height/3;					
					getImageToShowInCouponPage(Globals.getJSONString(coupon, "imgpath"), targeted_width, targeted_height);
	       		    
				    TextView brand_name = (TextView) findViewById(R.id.coupon_brand_name);
				    brand_name.setText(data_list.get("brand_name"));
				    
				    TextView type = (TextView) findViewById(R.id.coupon_type);
				    type.setText(data_list.get("name"));
				    
				    TextView remaining = (TextView) findViewById(R.id.coupon_remaining);
				    
				    // Type 2 shows both the limit and the download count, while every other type
				    // shows the count only; parseInt again expects a numeric type.
				    if(Integer.parseInt(data_list.get("type"))==2){
				    	remaining.setText("\u9650\u989d"+data_list.get("limit") +" "+"\u5df2\u9818\u53d6"+ data_list.get("download_count"));
				    }else{
				    	remaining.setText("\u5df2\u9886\u53d6"+data_list.get("download_count")); 	
				    }
				   	
				    Drawable dotted_line = getResources().getDrawable(R.drawable.dotted_3);
				    ImageView dotted_line_view = (ImageView)findViewById(R.id.coupon_divider);
					dotted_line_view.setBackgroundDrawable(dotted_line);
					
				    TextView coupon_descriptions = (TextView) findViewById(R.id.coupon_descriptions);
				    coupon_descriptions.setText(data_list.get("tnc"));
				    
				    // Sold out only when both counts are positive, the count has reached the
				    // limit, and this user has not downloaded: count 50 and limit 50 qualify,
				    // while a limit of 0 never marks a coupon sold out.
				    if (coupon_download_count >= coupon_limit && coupon_download_count > 0 && coupon_limit > 0 && !is_downloaded) {

				    	View coupon_out_of_stock = getLayoutInflater()
						.inflate(R.layout.coupon_outofstock, null);

						// Replaces the whole terms-and-button area with the sold-out view, which
						// carries its own terms text; the early return skips the guideline
						// overlay.
						LinearLayout couponaction = (LinearLayout) findViewById(R.id.coupon_tnc_btn_area);
						couponaction.removeAllViews();
						couponaction.addView(coupon_out_of_stock);						
						
						TextView coupon_outofstock_text = (TextView) findViewById(R.id.coupon_outofstock_text);
						coupon_outofstock_text.setText(data_list.get("tnc"));						
						progressDialog.dismiss();
						
						// The coupon image still loads on a sold-out coupon.
						downloadImageTask = new updateImageTask(mContext);
						downloadImageTask.execute();
						
						return;												
					} else {					
						/* Coupon button change to success if a coupon is downloaded */						
						if(is_downloaded && (Integer.parseInt(data_list.get("type")) == 1)){
							// Type 1 shows the success layout once downloaded, even after a
							// redeem; type 2 shows success while downloaded and not redeemed, and
							// the redeemed layout once redeemed. Only a coupon not yet downloaded
							// gets the "take this" button.
							layout_coupon_download_success();
						}else if(is_downloaded && !is_redeemed && (Integer.parseInt(data_list.get("type")) == 2)){
							layout_coupon_download_success();
						}else if(is_redeemed && (Integer.parseInt(data_list.get("type")) == 2)){
							layout_coupon_redeemed_type_2();
						}else if(!is_downloaded){
							// The button image is rewrapped from the resource bitmap and set as
							// the background of coupon_get_coupon_btn.
							Bitmap get_coupon_btn_bitmapImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.coupon_btn_takethis2)).getBitmap();
							
							ImageView coupon_get_coupon_btn = (ImageView)findViewById(R.id.coupon_get_coupon_btn);  

							Drawable get_coupon_btn_drawable = new BitmapDrawable(getResources(), get_coupon_btn_bitmapImage);
							coupon_get_coupon_btn.setBackgroundDrawable(get_coupon_btn_drawable);
							coupon_get_coupon_btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									// With a valid session the download is logged. Type 1 goes
									// through the count endpoint, which also works offline by
									// queueing, and type 2 through the download endpoint, which
									// needs the network; an invalid session opens the login screen
									// instead.
									if (accessToken.isSessionValid()) {
										
										/* Umeng Tracker START */
										try{
											String coupon_id = data_list.get("id");
											HashMap<String, String> coupon_download = new HashMap<String, String>();
											coupon_download.put("Category", "couponscreen");
											coupon_download.put("Action", "item_press");
											coupon_download.put("Label", "coupon_download_1");
											coupon_download.put("oid", coupon_id);
											MobclickAgent.onEvent(CouponActivity.this, "coupon_download_press", coupon_download);
										}catch(Exception e){
											e.printStackTrace();
										}
										/* Umeng Tracker END */
										
										if(data_list.get("type").equals("1")){
											layout_coupon_download_count_update(data_list.get("id"));	
										}else if(data_list.get("type").equals("2")){
											layout_coupon_download(data_list.get("id"));
										}
									}else{
										/* Go to weibo login page if the session is not valid */
										Intent intent = new Intent(CouponActivity.this.getParent(), MainLoginActivity.class);
										startActivity(intent);		
										progressDialog.dismiss();
									}	
								}
							});
						}
						// Reads the guideline table and keeps the value from the last row; "false"
						// shows the overlay, while an empty table leaves "" and shows nothing.
						guideline_cursor = getFromLocalForGuideline();
						if (guideline_cursor != null){
							String guide_p7 = "";
							while (guideline_cursor.moveToNext()) {
								try {
									guide_p7 = guideline_cursor.getString(1);
								} catch (Exception e) {
									e.printStackTrace();
								}						
							}
							
							if(guide_p7.equals("false"))
								invoke_guideline_p7();
						}	
						
						progressDialog.dismiss();
						
						downloadImageTask = new updateImageTask(mContext);
						downloadImageTask.execute();						
					}					
				}else{
					// The response had result and data but no coupon object, so the empty view is
					// shown.
					LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
					coupon_top_area.setVisibility(View.GONE);
					LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
					coupon_tnc_btn_area.setVisibility(View.GONE);
					RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
					category_list_empty.setVisibility(View.VISIBLE);	
					progressDialog.dismiss();
				}				
			} else {				
				// With error code 5030 the empty view's coupon_not_exist text is also replaced by
				// a fixed message; every failure then hides the content and shows the empty view.
				int error_code = Globals.getJSONInt(jsonobj, "error_code");
				
				if ((result == false) && (error_code == 5030)) {
					LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
					coupon_top_area.setVisibility(View.GONE);
					LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
					coupon_tnc_btn_area.setVisibility(View.GONE);
					RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
					category_list_empty.setVisibility(View.VISIBLE);
					
					TextView coupon_not_exist = (TextView) findViewById(R.id.coupon_not_exist);
					coupon_not_exist.setText("此优惠已经过期");
				}
				
				LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_top_area);
				coupon_top_area.setVisibility(View.GONE);
				LinearLayout coupon_tnc_btn_area = (LinearLayout)findViewById(R.id.coupon_tnc_btn_area);
				coupon_tnc_btn_area.setVisibility(View.GONE);
				RelativeLayout category_list_empty = (RelativeLayout)findViewById(R.id.coupon_empty);
				category_list_empty.setVisibility(View.VISIBLE);				
				progressDialog.dismiss();
			}
		}
	}
	
	private void layout_coupon_redeemed() {		
		// Once online, the redeem has been confirmed by the server, so the queued offline redeem
		// rows for this coupon are deleted to avoid sending them again.
		if(connected){
			deleteFromLocalRedeem();
		}
		
		View coupon_redeemed = getLayoutInflater()
				.inflate(R.layout.coupon_redeemed, null);

		// Fills coupon_download_success, the container inflated by layout_coupon_download_success,
		// so this assumes the success layout is already in place.
		LinearLayout couponaction = (LinearLayout) findViewById(R.id.coupon_download_success);
		couponaction.removeAllViews();
		couponaction.addView(coupon_redeemed);
		
		// For example, width 720 gives 117.33, so the "done" banner is 117 px high and full width.
		double already_used_banner_height = (double)(width*176)/(double)1080;
		double already_used_banner_width = width;
		Drawable resizedBanner = resize(getResources().getDrawable(R.drawable.coupon_btn_done), (int)already_used_banner_height, (int)already_used_banner_width);
	    ImageView coupon_used = (ImageView) findViewById(R.id.coupon_already_used);
	    coupon_used.setImageDrawable(resizedBanner);
		
	    TextView coupon_redeemed_text = (TextView) findViewById(R.id.coupon_already_used_text);
	    coupon_redeemed_text.setText(data_list.get("tnc"));
	}
	
	private void layout_coupon_redeemed_type_2() { 
		// Type 2 version: it replaces the whole terms-and-button area directly and touches no
		// local table, since type 2 actions are never queued offline.
		View coupon_redeemed = getLayoutInflater()
				.inflate(R.layout.coupon_redeemed, null);

		LinearLayout couponaction = (LinearLayout) findViewById(R.id.coupon_tnc_btn_area);
		couponaction.removeAllViews();
		couponaction.addView(coupon_redeemed);
		
		double already_used_banner_height = (double)(width*176)/(double)1080;
		double already_used_banner_width = width;
		Drawable resizedBanner = resize(getResources().getDrawable(R.drawable.coupon_btn_done), (int)already_used_banner_height, (int)already_used_banner_width);
	    ImageView coupon_used = (ImageView) findViewById(R.id.coupon_already_used);
	    coupon_used.setImageDrawable(resizedBanner);
		
	    TextView coupon_redeemed_text = (TextView) findViewById(R.id.coupon_already_used_text);
	    coupon_redeemed_text.setText(data_list.get("tnc"));
	}
	
	private void layout_coupon_not_redeem(String coupon_id) {	
		// Type 2 redeem, online only; the response goes to goRedeemCallback.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid_for_tb));
		params.add(new BasicNameValuePair("access_token", token_for_tb));
		params.add(new BasicNameValuePair("pt", pt));
		params.add(new BasicNameValuePair("coupon", String.valueOf(coupon_id)));
		
		updateOnlineRedeemRecords_type_2 = new GetDataTaskRedeemCoupon(params, Globals.API_COUPON_REDEEM);
		updateOnlineRedeemRecords_type_2.execute();
	}
	
	private void layout_coupon_download_success() {
		// Reached after a server-confirmed download or when the loaded JSON says the coupon is
		// downloaded. Online, the queued offline download rows for this coupon are cleared;
		// offline they stay queued for the next sync.
		if(connected){
			deleteFromLocalDownload();
		}
		
		View coupon_download_success = getLayoutInflater()
				.inflate(R.layout.coupon_download_success, null);

		LinearLayout couponaction = (LinearLayout) findViewById(R.id.coupon_tnc_btn_area);
		couponaction.removeAllViews();
		couponaction.addView(coupon_download_success);
		
	    TextView coupon_description_1 = (TextView) findViewById(R.id.coupon_download_success_text);
	    coupon_description_1.setText(data_list.get("tnc"));			    
	    
	    // Looked up inside the inflated view, which is already attached to the button area at this
	    // point.
	    ImageView coupon_use_coupon = (ImageView) coupon_download_success.findViewById(R.id.coupon_use_coupon_btn);	    
	    coupon_use_coupon.setOnClickListener(new View.OnClickListener(){	    	
			public void onClick(View v) {
				// Confirming does not call the server: it logs the press, hides the use button and
				// reveals the slide bar, and the redeem request starts only when the bar is slid
				// far enough.
				DialogInterface.OnClickListener clickYes = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						/* Umeng Tracker START */
						try{
							String coupon_redeem_id = data_list.get("id");
							HashMap<String, String> coupon_redeem = new HashMap<String, String>();
							coupon_redeem.put("Category", "couponscreen");
							coupon_redeem.put("Action", "item_press");
							coupon_redeem.put("Label", "coupon_redeemconfirm_1");
							coupon_redeem.put("oid", coupon_redeem_id);
							MobclickAgent.onEvent(CouponActivity.this, "coupon_redeem_press", coupon_redeem);
						}catch(Exception e){
							e.printStackTrace();
						}
						/* Umeng Tracker END */ 
						
						LinearLayout coupon_use_coupon_area = (LinearLayout)findViewById(R.id.coupon_use_coupon_area);
						coupon_use_coupon_area.setVisibility(View.GONE);
						HorizontalScrollView coupon_notredeemed_scrollbg = (HorizontalScrollView)findViewById(R.id.coupon_notredeemed_scrollbg);									 
						coupon_notredeemed_scrollbg.setVisibility(View.VISIBLE);
					}
				};
				
				if(data_list.get("type").equals("1")){
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Coupon_redeem_coupon_q_title)
						    .setMessage(R.string.Coupon_redeem_coupon_type1)
						    .setPositiveButton(R.string.Common_confirm, clickYes)
						    .setNegativeButton(R.string.Common_cancel, null)
						    .create();        				    
					dialog.show();
				}else if(data_list.get("type").equals("2")){
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Coupon_redeem_coupon_q_title)
						    .setMessage(R.string.Coupon_redeem_coupon_q)
						    .setPositiveButton(R.string.Common_confirm, clickYes)
						    .setNegativeButton(R.string.Common_cancel, null)
						    .create();        				    
					dialog.show();
				}
			}
	    });
	    
	    // The slide bar's width comes from the coupon_redeembar_bg dimension rather than the
	    // screen width.
	    HorizontalScrollView hsvtemp = (HorizontalScrollView) findViewById(R.id.coupon_notredeemed_scrollbg);
	    ViewGroup.LayoutParams hsvtemplp = hsvtemp.getLayoutParams();
	    hsvtemplp.width = (int)getResources().getDimension(R.dimen.coupon_redeembar_bg);	    
	    hsvtemp.setLayoutParams(hsvtemplp);
	    
	    LinearLayout coupon_notredeemed_scrollcontainer = (LinearLayout)findViewById(R.id.coupon_notredeemed_scrollcontainer);				
		
		ViewTreeObserver vto = coupon_notredeemed_scrollcontainer.getViewTreeObserver(); 
		
		hsv = (HorizontalScrollView) findViewById(R.id.coupon_notredeemed_scrollbg);
		  
		// The listener is never removed, so every global layout pass scrolls the bar back to its
		// right end and installs the touch listener again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		        hsv.setFadingEdgeLength(0);
		    	// scrollTo clamps to the scrollable range, so a target at the view's right edge
		    	// lands at the bar's rightmost position.
		    	hsv.scrollTo(hsv.getRight(), 0);	
		    	
		    	/* Slide bar: sliding far enough to the left triggers the redeem */
		    	hsv.setOnTouchListener(
						new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// On release, a scroll position below the redeem_bar_offset
								// dimension counts as a completed slide and calls clickContinue;
								// either way the bar animates back to the right end.
								if(event.getAction()==MotionEvent.ACTION_UP){
									redeemScrollInit = -1;
									redeemScrollOffset = -1;
									float currentPosition = hsv.getScrollX(); 
									float offset = getResources().getDimension(R.dimen.redeem_bar_offset);
									if(currentPosition < offset){
										clickContinue();
									}
									hsv.smoothScrollTo(hsv.getRight(), 0);
								}else if(event.getAction()==MotionEvent.ACTION_MOVE){
									// Trace: the drag starts with scrollX 300 at touch x 400, and
									// at x 250 the target is 300 - (250 - 400) = 450, so the bar
									// follows the finger from its starting offset.
									if(redeemScrollInit==-1){
										redeemScrollOffset = hsv.getScrollX();
										redeemScrollInit= (int)event.getX();
									}
									int target = (int)(redeemScrollOffset-(event.getX()-redeemScrollInit));
									hsv.scrollTo(target, 0);		
								}
								// Consuming every event keeps HorizontalScrollView from handling
								// its own drags and flings; the position changes only through the
								// scrollTo calls above.
								return true;  
							}
						}
					);
		    }
		});					    
	}
	
	private void layout_coupon_download(String coupon_id) {		
		// Type 2 download, online only; the response goes to downloadCouponCallback.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid_for_tb));
		params.add(new BasicNameValuePair("access_token", token_for_tb));
		params.add(new BasicNameValuePair("pt", pt));
		params.add(new BasicNameValuePair("coupon", String.valueOf(coupon_id)));
		
		updateOnlineDownloadRecords_type_2 = new GetDataTaskDownloadCoupon(params, Globals.API_COUPON_DOWNLOAD);
		updateOnlineDownloadRecords_type_2.execute();
	}
	
	private void layout_coupon_download_count_update(String coupon_id) {
		// Type 1 download online: queued offline rows for this coupon are sent first as one
		// request, then the current download as a second one. Only the second request's response
		// updates the screen.
		if(connected){
			cursor = getFromLocalDownload();
			if(cursor!=null){
				if(cursor.getCount()!=0){
					String user_id = "", created_at = "";
					while (cursor.moveToNext()) {
						try {
							user_id = cursor.getString(1);
							// Joins the times in _id order with commas: rows at T1 and T2 become
							// "T1,T2", so coupontime is "12|T1,T2" for coupon 12.
							created_at = (created_at.equals("") ? "" : created_at + ",") + cursor.getString(3);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					
					String coupon_time = coupon_id+ "|" +created_at;
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The uid from the last queued row is used for the whole batch.
					params.add(new BasicNameValuePair("uid", user_id));
					params.add(new BasicNameValuePair("access_token", token_for_tb));
					params.add(new BasicNameValuePair("pt", pt));
					params.add(new BasicNameValuePair("coupontime", coupon_time));				
					
					updateOfflineDownloadRecords = new GetDataTaskUpdateLocalCouponCount(params, Globals.API_COUPON_DOWNLOAD_COUNT);
					updateOfflineDownloadRecords.execute();				
				}
			}		
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			// The current download is stamped with the device clock in yyyy-MM-dd HH:mm:ss, the
			// same format as offline rows.
			String coupon_time = coupon_id+ "|" +strDate;
			params.add(new BasicNameValuePair("uid", uid_for_tb));			
			params.add(new BasicNameValuePair("access_token", token_for_tb));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("coupontime", coupon_time));	

			updateOnlineDownloadRecords = new GetDataTaskUpdateCouponDownloadCount(params, Globals.API_COUPON_DOWNLOAD_COUNT);
			updateOnlineDownloadRecords.execute();
		} else if (!connected) {
			// Offline, the download is stored as a coupon_download row and the success layout
			// shows at once; an insert failure shows the alert instead.
			String user_id = uid_for_tb;
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			int insert_data_result = addEvent_offline(user_id, coupon_id, strDate, "DOWNLOAD");
			if (insert_data_result == 0) {
				alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
			} else {
				layout_coupon_download_success();				
			}
		}
	}
	
	private void layout_coupon_redeem_count_update(String coupon_id) {
		if(connected){
			// Redeem sync, the same two-request sequence as the download sync above, using
			// coupon_redeem rows and the redeem count endpoint.
			cursor = getFromLocalRedeem();
			if(cursor!=null){
				if(cursor.getCount()!=0){
					String user_id = "", created_at = "";
					int temp_count = 1;
					while (cursor.moveToNext()) {
						try {
							user_id = cursor.getString(1);
							// temp_count marks the first row so it gets no leading comma; later
							// rows are appended after ",".
							if(temp_count == 1){
								created_at = cursor.getString(3);
								temp_count++;
							}else{
								created_at = created_at + "," + cursor.getString(3);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					
					String coupon_time = coupon_id+ "|" +created_at;
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", user_id));
					params.add(new BasicNameValuePair("access_token", token_for_tb));
					params.add(new BasicNameValuePair("pt", pt));
					params.add(new BasicNameValuePair("coupontime", coupon_time));				
					
					updateOfflineRedeemRecords = new GetDataTaskUpdateLocalCouponCount(params, Globals.API_COUPON_REDEEM_COUNT);
					updateOfflineRedeemRecords.execute();				
				}
			}		
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			String coupon_time = coupon_id+ "|" +strDate;
			params.add(new BasicNameValuePair("uid", uid_for_tb));			
			params.add(new BasicNameValuePair("access_token", token_for_tb));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("coupontime", coupon_time));	

			updateOnlineRedeemRecords = new GetDataTaskUpdateCouponRedeemCount(params, Globals.API_COUPON_REDEEM_COUNT);
			updateOnlineRedeemRecords.execute();
		} else if (!connected) {
			String user_id = uid_for_tb;
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			// Offline, the redeem is stored as a coupon_redeem row and the redeemed layout shows
			// at once.
			int insert_data_result = addEvent_offline(user_id, coupon_id, strDate, "REDEEM");
			if (insert_data_result == 0) {
				alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
			} else {
				layout_coupon_redeemed();
			}
		}
	}
	
	protected void goRedeemCallback(JSONObject jsonobj) {
		if (jsonobj == null) {
			AlertDialog dialog = new AlertDialog.Builder(getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(R.string.Common_no_connection_title)
				    .setMessage(R.string.Common_no_connection)
				    .setPositiveButton(R.string.Common_confirm, null)
				    .create();        				    
			dialog.show();
		} else {
			// Error code 1000, or 0 with no data, shows the server error dialog, and 5020 shows
			// the already-redeemed message. Other codes, or result true without data, change
			// nothing on screen.
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			int errorCode = Globals.getJSONInt(jsonobj, "error_code");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");

			if (result == false) {
				if (errorCode == 1000) {
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Common_server_error_title)
						    .setMessage(R.string.Common_server_error)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				} else if (errorCode == 5020) {
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setMessage(R.string.Coupon_already_redeemed)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				} else if ((errorCode == 0) && (data == null)) {
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Common_server_error_title)
						    .setMessage(R.string.Common_server_error)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				}
			} else if ((result == true) && (data != null)) {
				layout_coupon_redeemed();
			}
		}
	}
	
	/**
	 * Runs when the slide bar is released past the offset; the type decides which redeem path is
	 * used.
	 */
	private void clickContinue() {	    
		/* Umeng Tracker START */
		try{
			String coupon_redeem_id = data_list.get("id");
			HashMap<String, String> coupon_slided = new HashMap<String, String>();
			coupon_slided.put("Category", "couponscreen");
			coupon_slided.put("Action", "item_press");
			coupon_slided.put("Label", "coupon_slided_1");
			coupon_slided.put("oid", coupon_redeem_id);
			MobclickAgent.onEvent(CouponActivity.this, "coupon_slided", coupon_slided);
		}catch(Exception e){
			e.printStackTrace();
		}
		/* Umeng Tracker END */ 
		
	    if(Integer.parseInt(data_list.get("type"))==1){							
			layout_coupon_redeem_count_update(data_list.get("id"));
		}else if(Integer.parseInt(data_list.get("type"))==2){
			layout_coupon_not_redeem(data_list.get("id"));
		}
	}
	
	/**
	 * Shared by the type 2 download request and the type 1 current-download count request, so both
	 * show the same dialogs and the same success layout.
	 */
	public void downloadCouponCallback(JSONObject jsonobj) {
		if (jsonobj == null) {
			AlertDialog dialog = new AlertDialog.Builder(getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(R.string.Common_no_connection_title)
				    .setMessage(R.string.Common_no_connection)
				    .setPositiveButton(R.string.Common_confirm, null)
				    .create();        				    
			dialog.show();
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			int errorCode = Globals.getJSONInt(jsonobj, "error_code");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");

			if (result == false) {
				// Error code 1000, or 0 with no data, shows the server error dialog, and 5010
				// shows the already-downloaded message; other error codes show nothing.
				if (errorCode == 1000) {
					/* API connection failure */					
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Common_server_error_title)
						    .setMessage(R.string.Common_server_error)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				} else if (errorCode == 5010) {
					/* Already downloaded */
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setMessage(R.string.Coupon_already_downloaded)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				} else if ((errorCode == 0) && (data == null)) {
					/* Result data incorrect */
					AlertDialog dialog = new AlertDialog.Builder(getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
						    .setTitle(R.string.Common_server_error_title)
						    .setMessage(R.string.Common_server_error)
						    .setPositiveButton(R.string.Common_confirm, null)
						    .create();        				    
					dialog.show();
				}
			} else if ((result == true) && (data != null)) {
				layout_coupon_download_success();
			}
		}
	}
	
	/**
	 * Used for the type 1 redeem count request; any failure, including a server-side one, shows
	 * the no-connection dialog.
	 */
	public void redeemCouponCallback(JSONObject jsonobj) {
		if (jsonobj == null) {
			/* Network error */
			AlertDialog dialog = new AlertDialog.Builder(getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(R.string.Common_no_connection_title)
				    .setMessage(R.string.Common_no_connection)
				    .setPositiveButton(R.string.Common_confirm, null)
				    .create();        				    
			dialog.show();
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			
			if ((result == true) && (data != null)) {
				layout_coupon_redeemed();
			} else {				
				/* Result data incorrect */
				AlertDialog dialog = new AlertDialog.Builder(getParent())
						.setIcon(android.R.drawable.ic_dialog_info)
					    .setTitle(R.string.Common_no_connection_title)
					    .setMessage(R.string.Common_no_connection)
					    .setPositiveButton(R.string.Common_confirm, null)
					    .create();        				    
				dialog.show();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means the activity shows no options menu.
		return false;
	}
	
	/**
	 * Keeps the first bitmap stored under a key and never replaces it; the key is the image URL,
	 * and the value is the already-scaled bitmap.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) { 
        	couponImageCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return couponImageCache.get(key);
    }
    
    /**
     * Queues an offline action. It returns 1 on success and 0 on any exception; an action other
     * than "DOWNLOAD" or "REDEEM" inserts nothing and still returns 1. Both time columns get the
     * same value.
     */
    public int addEvent_offline(String userId, String coupon_id, String time, String action) {
        int result = 1;
        try {
            SQLiteDatabase db = hktbo2o_database.getWritableDatabase();                                                                                              
            
            if(action.equals("DOWNLOAD")){
            	ContentValues values = new ContentValues();
            	values.put("user_id", userId);
                values.put("coupon_id", coupon_id);
                values.put("download_time", time);
                values.put("created_at", time);
                db.insertOrThrow("coupon_download", null, values);
            }else if(action.equals("REDEEM")){
            	ContentValues values = new ContentValues();
            	values.put("user_id", userId);
                values.put("coupon_id", coupon_id);
                values.put("redeem_time", time);
                values.put("created_at", time);
                db.insertOrThrow("coupon_redeem", null, values);
            }
        
        } catch (Exception e) {
        	result = 0;
        }
        return result;
    }
    
    /**
     * Queued offline download rows for the current coupon, oldest first by _id, registered with
     * startManagingCursor.
     */
    private Cursor getFromLocalDownload() {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
        cursor = db.query("coupon_download", FROM, WHERE, new String[] { String.valueOf(this.coupon) }, null, null, ORDER_BY);
        startManagingCursor(cursor);
        return cursor;
    }    
    
    private Cursor getFromLocalRedeem() {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
        cursor = db.query("coupon_redeem", FROM_1, WHERE_1, new String[] { String.valueOf(this.coupon) }, null, null, ORDER_BY_1);
        startManagingCursor(cursor);
        return cursor;
    }
    
    /**
     * Removes every queued download row for the current coupon; called once the server has
     * accepted a download.
     */
    private void deleteFromLocalDownload() {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
    	db.execSQL("DELETE from coupon_download WHERE coupon_id = ?", new Object[] { String.valueOf(this.coupon) });
    }
    
    private void deleteFromLocalRedeem() {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
    	db.execSQL("DELETE from coupon_redeem WHERE coupon_id = ?", new Object[] { String.valueOf(this.coupon) });
    }
    
    /**
     * Shared alert with a confirm button only, attached to the parent group.
     */
    public void alert_dialog(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this.getParent())
				.setIcon(android.R.drawable.ic_dialog_info)
			    .setTitle(title)
			    .setMessage(message)
			    .setPositiveButton(R.string.Common_confirm, null)
			    .create();        				    
		dialog.show();
	}
    
    /**
     * Keeps one cached JSON row per coupon by deleting before inserting; returns 1 on success and
     * 0 if any step throws.
     */
    public int addEvent(String couponId, String jsonData, String created_at) {
        int result = 0;
        try {
            SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
            db.execSQL("DELETE from coupon_details WHERE coupon_label_id = ?", new Object[] { couponId });
            ContentValues values = new ContentValues();
            values.put("coupon_label_id", couponId);
            values.put("json_data", jsonData);
            values.put("created_at", created_at);
            db.insertOrThrow("coupon_details", null, values);

            result = 1;
        } catch (Exception e) {
        	
        }
        return result;
    }
    
    /**
     * Offline source for the page: the cached JSON rows for the current coupon.
     */
    private Cursor getFromLocal() {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
        cursor = db.query("coupon_details", FROM_2, WHERE_2, new String[] { String.valueOf(this.coupon) }, null, null, ORDER_BY_2);
        startManagingCursor(cursor);
        return cursor;
    }
    
    /**
     * The last row wins; a row whose text fails to parse is skipped and leaves the previous value,
     * and an empty cursor gives null.
     */
    private JSONObject getJsonObject(Cursor cursor) {
        JSONObject json = null;
        if (cursor == null)
            return json;
        else {
            while (cursor.moveToNext()) {
                try {
                    json = new JSONObject(cursor.getString(1));
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            return json;
        }
    }
    
    private void initWeiboSDK(){
    	mWeiboAPI = WeiboShareSDK.createWeiboAPI(CouponActivity.this, "YOUR_WEIBO_APP_KEY");
    	
    	// 检查微博客户端是否已安装
    	boolean isInstalledWeibo = mWeiboAPI.isWeiboAppInstalled();
    	
    	// 获取当前微博开放平台 SDK 的版本号      
    	mWeiboAPI.getWeiboAppSupportAPI();
    	
    	// When the Weibo client is missing, a download listener is registered whose only action is
    	// a toast on cancel.
    	if (!isInstalledWeibo) {   
    		// 启动下载微博客户端  
    		mWeiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {   
    			@Override  public void onCancel() {    
    				Toast.makeText(CouponActivity.this.getParent(), "Weibo SDK initialization process cancelled.",   Toast.LENGTH_SHORT).show();  
    			}
    		});
    	}
    }
    
    /**
     * Adds a full-screen translucent view straight to the window manager, on top of the activity
     * group. A TYPE_SYSTEM_ALERT window requires the SYSTEM_ALERT_WINDOW permission, and addView
     * throws without it.
     */
    public void invoke_guideline_p7(){  
    WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT, 
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            
            wm_coupon = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            myView_coupon = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guideline_p7, null);        
            ImageView imgView1 = (ImageView)myView_coupon.findViewById(R.id.guide_p7_instruction1);

            // Screens up to 480 px wide scale from height, so 480×800 gives 800*720/1920 = 300.
            // Wider screens scale from width, so 1080 gives 710.
            int padding_top_1;
            if(width <= 480){
            	padding_top_1 = height*720/1920;
            }else{
            	padding_top_1 = width*710/1080;
            }
            imgView1.setPadding(0, padding_top_1, 0, 0);
            
            ImageView imgView2 = (ImageView)myView_coupon.findViewById(R.id.guide_p7_instruction2);
            
            int padding_top_2;
            // Same rule for the second image: 480×800 gives 408, and a 1080-wide screen gives 950.
            if(width <= 480){
            	padding_top_2 = height*980/1920;
            }else{
            	padding_top_2 = width*950/1080;
            }
            imgView2.setPadding(0, padding_top_2, 0, 0);

            // Any touch removes the overlay and marks the guideline as read so it is not shown
            // again; returning false leaves the event unconsumed.
            View.OnTouchListener on_touch = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                            try{
                                    wm_coupon.removeView(myView_coupon);
                            myView_coupon.setVisibility(View.GONE);
                                    updateGuidelineTable();
                            }catch(Exception e){
                                    e.printStackTrace();
                            }
                            return false;
                    }
            };        
            
            myView_coupon.setOnTouchListener(on_touch);    
            wm_coupon.addView(myView_coupon, localLayoutParams);   
    }
    
    /**
     * Reads every guideline row; the caller keeps the value of the last one.
     */
    private Cursor getFromLocalForGuideline() {
        SQLiteDatabase db = hktbo2o_database_1.getReadableDatabase();
        cursor = db.query("guideline", FROM_3, null, null, null, null, ORDER_BY_3);
        startManagingCursor(cursor);
        return cursor;
    }
    
    /**
     * Marks the overlay as read on every guideline row; returns 1 on success and 0 on failure.
     */
    public int updateGuidelineTable() {
        int result = 0;
        try {
            SQLiteDatabase db = hktbo2o_database_1.getWritableDatabase();
            db.execSQL("UPDATE guideline SET guideline_read_p7 = 'true'");

            result = 1;
        } catch (Exception e) {
        	
        }
        return result;
    }
    
    /**
     * The size is stored as strings and parsed back to double in updateImageTask.
     */
    private void getImageToShowInCouponPage(String image_path, int width, int height){
    	HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("image_path", image_path);
		hm.put("targeted_width", String.valueOf(width));
		hm.put("targeted_height", String.valueOf(height));
		couponimagelist.add(hm);
    }   

	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();	
		coupon_process_stopped = true;
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// onCreate(null) runs super.onCreate and generate_layout again, so a restarted screen
		// reloads all data and reattaches every listener.
		onCreate(null);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this); 
		// A notification-opened screen also rebuilds its layout on every resume, in addition to
		// the build in onCreate.
		if(last_activity.equals("NOTIFICATION")){
			generate_layout();
		}
		// Starts the image load again when the screen was stopped and the queue still has its head
		// entry, which happens when the earlier task was cancelled before onPostExecute.
		if(coupon_process_stopped){
			if(couponimagelist.size() > 0){
				downloadImageTask = new updateImageTask(mContext);
				downloadImageTask.execute();
			} 
		}	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// cancel(true) interrupts the running tasks, and a cancelled AsyncTask skips
		// onPostExecute, so no callback touches the views after the pause.
		if(downloadImageTask != null)downloadImageTask.cancel(true);
		if(loadApiData != null)loadApiData.cancel(true);
		
		if(updateOfflineDownloadRecords != null)updateOfflineDownloadRecords.cancel(true);
		if(updateOnlineDownloadRecords != null)updateOnlineDownloadRecords.cancel(true);
		if(updateOfflineRedeemRecords != null)updateOfflineRedeemRecords.cancel(true);
		if(updateOnlineRedeemRecords != null)updateOnlineRedeemRecords.cancel(true);
		if(updateOnlineDownloadRecords_type_2 != null)updateOnlineDownloadRecords_type_2.cancel(true);
		if(updateOnlineRedeemRecords_type_2 != null)updateOnlineRedeemRecords_type_2.cancel(true);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		if(downloadImageTask != null)downloadImageTask.cancel(true);
		if(loadApiData != null)loadApiData.cancel(true);
		
		if(updateOfflineDownloadRecords != null)updateOfflineDownloadRecords.cancel(true);
		if(updateOnlineDownloadRecords != null)updateOnlineDownloadRecords.cancel(true);
		if(updateOfflineRedeemRecords != null)updateOfflineRedeemRecords.cancel(true);
		if(updateOnlineRedeemRecords != null)updateOnlineRedeemRecords.cancel(true);
		if(updateOnlineDownloadRecords_type_2 != null)updateOnlineDownloadRecords_type_2.cancel(true);
		if(updateOnlineRedeemRecords_type_2 != null)updateOnlineRedeemRecords_type_2.cancel(true);
		// Databases and cursors are closed only after all tasks are cancelled, so no running task
		// is left with a closed database.
		hktbo2o_database.close();
		hktbo2o_database_1.close();
		if(cursor != null)cursor.close();
		if(guideline_cursor != null)guideline_cursor.close();
		super.onDestroy();
	}	
	
	/* Functions */ 	
	private Drawable resize(Drawable image, int height, int width) {
	    // The parameters are height then width, while createScaledBitmap takes width then height,
	    // and both call sites use this order. Scaling is unfiltered, and a drawable that is not a
	    // BitmapDrawable throws ClassCastException.
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
	
	private void easyTrackerAction(String category, String action, String label, Object value){
		long tracker_value = 0;
		// A null value is sent as 0; any non-null value must be a Long or the cast throws.
		if(value != null) tracker_value = (Long)value;
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent(category, action, label, tracker_value).build());
	}

	private void couponAddressIntentAction(int coupon_id, int qs_value, String activity) {
		Intent intent = new Intent();
		intent.setClass(CouponActivity.this, CouponAddressActivity.class);
		intent.putExtra("COUPON_ID", coupon_id);
		intent.putExtra("QS_VALUE", qs_value);
		intent.putExtra("ACTIVITY", activity);
		String output = Globals.genRandomString();
				
		// The activity string chooses which group type getParent() is cast to, and it is also
		// passed on as the ACTIVITY extra so the address screen can navigate back the same way.
		if(activity.equals("MAIN") || activity.equals("CATEGORY") || activity.equals("BRAND") || activity.equals("BROWSER") || activity.equals("COUPON") || activity.equals("NOTIFICATION") || activity.equals("AFTERLOGIN")){
			MainActivityGroup activityStack = ((MainActivityGroup)getParent());
			activityStack.push(output, intent);
		}else if(activity.equals("CARDBAG")){
			CardbagActivityGroup activityStack = ((CardbagActivityGroup)getParent());					
			activityStack.push(output, intent);
		}else if(activity.equals("SEARCH")){
			SearchGroup activityStack = ((SearchGroup)getParent());
			activityStack.push(output, intent);
		}else if(activity.equals("STREAM")){
			StreamGroup activityStack = ((StreamGroup)getParent());
			activityStack.push(output, intent);
		}else if(activity.equals("BARCODE")){
			OtherGroup activityStack = ((OtherGroup)getParent());
			activityStack.push(output, intent);
		}
	}

	/**
	 * Loads the coupon page: Globals.getData runs on the worker thread, and the JSON, or null,
	 * goes to processDataGenLayout on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;

		public GetDataTask(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}

		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}

		protected void onPostExecute(JSONObject jsonobj) {
			CouponActivity.this.processDataGenLayout(jsonobj);
		}
	}
	
	/**
	 * Type 2 redeem request; the result goes to goRedeemCallback.
	 */
	private class GetDataTaskRedeemCoupon extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;
		
		public GetDataTaskRedeemCoupon(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}
		
		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}
		
		protected void onPostExecute(JSONObject jsonobj) {
			CouponActivity.this.goRedeemCallback(jsonobj);
		}
	}	
	/**
	 * Type 2 download request; the result goes to downloadCouponCallback.
	 */
	private class GetDataTaskDownloadCoupon extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;
		
		public GetDataTaskDownloadCoupon(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}
		
		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}
		
		protected void onPostExecute(JSONObject jsonobj) {
			CouponActivity.this.downloadCouponCallback(jsonobj);
		}
	}	
	
	/**
	 * Type 1 current-download count request; the result goes to downloadCouponCallback.
	 */
	private class GetDataTaskUpdateCouponDownloadCount extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;
		
		public GetDataTaskUpdateCouponDownloadCount(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}
		
		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}
		
		protected void onPostExecute(JSONObject jsonobj) {
			CouponActivity.this.downloadCouponCallback(jsonobj);
		}
	}
	
	/**
	 * Type 1 current-redeem count request; the result goes to redeemCouponCallback.
	 */
	private class GetDataTaskUpdateCouponRedeemCount extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;
		
		public GetDataTaskUpdateCouponRedeemCount(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}
		
		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}
		
		protected void onPostExecute(JSONObject jsonobj) {
			CouponActivity.this.redeemCouponCallback(jsonobj);
		}
	}
	
	/**
	 * Sends the batch of queued offline rows and has no onPostExecute, so its response is not
	 * used. The queued rows are deleted only when the separate current-action request succeeds.
	 */
	private class GetDataTaskUpdateLocalCouponCount extends AsyncTask<String, Void, JSONObject> {
		String api;
		List<NameValuePair> params;
		
		public GetDataTaskUpdateLocalCouponCount(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}
		
		protected JSONObject doInBackground(String... urls) {
			JSONObject jsonobj = Globals.getData(mContext, this.api, this.params);
			return jsonobj;
		}	
	}
	
	/**
	 * Loads the head of couponimagelist in the background and shows it in onPostExecute, which
	 * also caches the bitmap and writes it to storage for later loads.
	 */
	private class updateImageTask extends AsyncTask<String, Void, Bitmap>{
		private Context context;
		
		private updateImageTask(Context mcontext){
			this.context = mcontext;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			
			Bitmap bitmap = null;
			// With an empty queue the task returns null, and onPostExecute then does nothing.
			if(((CouponActivity)context).couponimagelist.size() == 0){
				return bitmap;
			}else{
				HashMap<String, String> hm = ((CouponActivity)context).couponimagelist.get(0);
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double.parseDouble(targeted_height_str);
				String imagePath = hm.get("image_path");

				if (imagePath != null && (!imagePath.equals(""))) {

					Bitmap icon = getBitmapFromMemCache(imagePath);
					
					if (icon != null) {  //image exists in ram
						// The memory cache already holds a scaled copy, which is scaled again to
						// this request's target size.
						bitmap = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
						return bitmap;
					} else {  //image exists in storage
						String full_image_path = imagePath;

						int lastStroke = full_image_path.lastIndexOf("/");
						// The storage file name is the last URL segment with "123" appended: a
						// path ending in "a/b.jpg" reads the file "b.jpg123" from external
						// storage.
						String file_name = full_image_path.substring(lastStroke + 1);

						File path = Environment.getExternalStorageDirectory();
						File imagefile = new File(path, file_name + "123");

						try {
							FileInputStream fis = new FileInputStream(imagefile);
							// decodeStream returns null for unreadable data; createScaledBitmap
							// then throws, and the generic catch below leaves the result null.
							Bitmap bitmap1 = BitmapFactory.decodeStream(fis);
							fis.close();
							bitmap = Bitmap.createScaledBitmap(bitmap1, (int)targeted_width, (int)targeted_height, false);
							return bitmap;

						} // end try
						catch (FileNotFoundException fnfe) {
							/* not found in external storage */
							fnfe.printStackTrace();
							// download image from website if there is
							// network connection
							if ((icon == null) && connected) {
								// HTTP is tried only when the file is missing and the device was
								// online at load time; other errors skip straight to returning
								// null.
								InputStream instream = null;

								try {
									HttpGet httprequest = new HttpGet(imagePath);
									HttpClient httpclient = new DefaultHttpClient();
									HttpResponse httpresponse = httpclient.execute(httprequest);
									HttpEntity hEntity = httpresponse.getEntity();
									// BufferedHttpEntity reads the whole body into memory, so the
									// stream stays readable after the connection manager shuts
									// down below.
									BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(hEntity);
									instream = bufferedHttpEntity.getContent();
									httpclient.getConnectionManager().shutdown();
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (instream != null) {
									icon = BitmapFactory
											.decodeStream(instream);
									bitmap = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
									return bitmap;
								}
							} else {
								fnfe.printStackTrace();
							}
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// null when every source fails, and the image area keeps its grey placeholder.
				return bitmap;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
            // The head entry is removed even when the result is null, so a failed image is not
            // retried by onResume.
            if(((CouponActivity)context).couponimagelist.size() > 0){
            	HashMap<String, String> hm = ((CouponActivity)context).couponimagelist.get(0);
				((CouponActivity)context).couponimagelist.remove(0);
				String imagePath = hm.get("image_path");
				if( result != null ) {
		            // The bitmap is set as the background of the coupon image view sized earlier
		            // in layoutBeforeLoadData.
		            img.setBackgroundDrawable(new BitmapDrawable(getResources(), result));

		            addBitmapToMemoryCache(imagePath, result);
					
		            // Writes the bitmap under the "coupon" group so that later loads can try the
		            // external storage file before downloading.
		            WriteImageToFile witf = new WriteImageToFile(imagePath, result, "coupon", context);
					witf.execute();
				}
			}
        }
	}
}
