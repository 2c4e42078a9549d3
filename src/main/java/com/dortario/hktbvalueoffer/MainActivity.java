/*
 * Builds the home screen that hosts a banner and a grid of unexpired coupons, inside an activity
 * group nested in a tab activity. onCreate sizes the static layout, then takes index JSON from the
 * in-memory copy in Globals, from the server through GetDataTask, or, when offline, from the
 * main_page table. processDataGenLayout turns that JSON into the imagelist queue and placeholder
 * grid items. updateImageTask then fills the grid one image at a time, restarting itself until the
 * queue is empty. Lifecycle callbacks cancel and restart these tasks, and after loading, optional
 * guideline overlays are shown page by page.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import java.util.WeakHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a child of MainActivityGroup, reached through getParent(); that group sits inside a
 * TabActivity that owns the footer tabs.
 */
public class MainActivity extends Activity {
	
	private LayoutHolder holder;
	/**
	 * FIFO of images still to fetch. Each entry is a map with image_path, description, img_type,
	 * targeted_width, targeted_height and banner_link. When a banner exists it is queued first and
	 * the coupon images follow in grid order. updateImageTask reads the head and onPostExecute
	 * removes it.
	 */
	private ArrayList<HashMap<String, String>> imagelist ;
	/**
	 * One map per unexpired coupon, in the same order as the grid, so a grid position indexes
	 * straight into this list.
	 */
	private ArrayList<HashMap<String, String>> arraylist;
	/**
	 * Index of the next gridArray slot that a BODY image result belongs to. It advances on both
	 * success and failure, so it stays in step with the queue.
	 */
	private int downloadImageCounter = 0;
	/**
	 * Set in onStop so onResume knows to restart the image chain that onPause cancelled.
	 */
	private boolean process_stopped = false;
	/**
	 * Static, so it counts successful addEvent calls across every instance in the process. While
	 * it is still 0, addEvent wipes the on-disk image directory before writing.
	 */
	private static int control_counter = 0;
	private LruCache<String, Bitmap> imageCache;
	/**
	 * Static and shared with the static cache helpers below; onCreate must assign it before
	 * addBitmapToMemoryCache or getBitmapFromMemCache is called.
	 */
	public static LruCache<String, Bitmap> mainImageCache;
	private LruCache<String, Bitmap> categoryListImageCache;
	private LruCache<String, Bitmap> brandListImageCache;
	private LruCache<String, Bitmap> couponImageCache;
	private LruCache<String, Bitmap> cardbagListImageCache;
	private LruCache<String, Bitmap> streamListImageCache;
	private LruCache<String, Bitmap> searchListImageCache;
	private LruCache<String, Bitmap> addressListImageCache;
	private WeakHashMap<String, Bitmap> mMemoryCache;
	
	/**
	 * Query projections. Every reader takes column index 1, the first column after _id.
	 */
	String[] FROM = { "_id", "json_data" };
	
	String[] FROM_1 = { "_id", "gcm_regid" };
	String ORDER_BY_1 = "_id ASC";
	
	/**
	 * The three guideline page flags are read back as the strings "true" or "false".
	 */
	String[] FROM_2 = { "_id", "guideline_read_p1", "guideline_read_p2", "guideline_read_p3" };
	String ORDER_BY_2 = "_id ASC";
	
	String[] FROM_4 = { "_id", "first_time" };
	
	
	// Gridview related
	private MainGridView customGridAdapter;
	private GridView gridView;
	/**
	 * Backing list for customGridAdapter. It starts with placeholder items that have no bitmap,
	 * and updateImageTask replaces them in place as images arrive.
	 */
	private List<MainGridView.Item> gridArray;
	
	/**
	 * Screen width in pixels. Every size on this screen is scaled as width * design / 1080, so the
	 * layout is designed for a 1080-pixel-wide screen.
	 */
	private int width;
	private int height;
	private Drawable resizedHeader;
	private Drawable resizedFooter;
		
	/**
	 * Task references are kept so onPause and onDestroy can cancel whatever is still running.
	 */
	private AsyncTask<String, Void, Bitmap> downloadImageTask;
	private AsyncTask<String, Void, JSONObject> loadApiData;
	private AsyncTask<Void, Void, Void> mRegisterTask;
	private AsyncTask<String, Void, JSONObject> updateNotificationKey;
	
	private ProgressDialog progressDialog;
	private WindowManager wm;
	private View myView_1;
	
	private WeiboAuth mWeibo;
	public static Oauth2AccessToken accessToken;
	public static String uid;
	private String pt = "";
	public Context mContext;

	private Database hktbo2o_database;
	private Database hktbo2o_database_1;
	private Database hktbo2o_database_2;
	private Cursor cursor;
	private Cursor guideline_cursor;
	private Cursor cursor_gcm_key;
	private Cursor cursor_privacy;
	
	/**
	 * Read once in onCreate. It chooses server or local data and also decides whether
	 * updateImageTask may download over the network.
	 */
	private Boolean connected;
	private NetworkConnection nc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Flags for the rest of the app that the index screen is in front.
		Globals.is_in_index = true;
		
		imagelist = new ArrayList<HashMap<String, String>>();
		gridArray = new ArrayList<MainGridView.Item>();
		mContext = this;

		hktbo2o_database = new Database(this);
		hktbo2o_database_1 = new Database(this);
		hktbo2o_database_2 = new Database(this);
		
		arraylist = new ArrayList<HashMap<String, String>>();
		
		// Must come before any image is cached, because the static cache helpers use this field.
		mainImageCache = GlobalResources.getInstance().getResourceMainImageCache();
		
		// Shown on the parent's context. Every path that finishes loading, or ends at the empty
		// view, dismisses it.
		progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
		
		holder = new LayoutHolder();
		holder.thumbnail = (RelativeLayout) findViewById(R.id.header_title);
		
		height = GetDeviceDetails.getDeviceHeight(this);
		width = GetDeviceDetails.getDeviceWidth(this);
		
		mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		// The stored token and uid are sent as query parameters by getFromServer.
		accessToken = AccessTokenKeeper.readAccessToken(this);

		uid = AccessTokenKeeper.readUid(this);
		pt = GetDeviceDetails.getApiPt(this);
		// Sizes the header, buttons and footer before any data arrives, so the screen is laid out
		// even when loading fails.
		layoutBeforeLoadData();
		// Check network connection
		nc = new NetworkConnection(this);
		connected = nc.isConnectingToInternet();
		
		if(connected)
		{
			// load gcm service
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS) {
				// Make sure the device has the proper dependencies.
				try{
					// These calls throw when the device or manifest lacks GCM support; the catch
					// below skips push registration and loading goes on.
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
					final String regId = GCMRegistrar.getRegistrationId(this);
					
					// An empty id means the device has never registered, so registration is
					// started. A non-empty id is then checked against the app server's
					// registration state.
					if (regId.equals("")) {
						// Automatically registers application on startup.
						GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					} else {
						// Device is already registered on GCM, check server.
						if (GCMRegistrar.isRegisteredOnServer(this)) {
							// Skips registration.
						} else {
							// Try to register again, but not in the UI thread.
							// It's also necessary to cancel the thread onDestroy(),
							// hence the use of AsyncTask instead of a raw thread.
							final MainActivity activity = this;
							// Runs the server registration off the UI thread. onPostExecute clears
							// the field so later cancels only touch a task that is still running.
							mRegisterTask = new AsyncTask<Void, Void, Void>() {
	
								@Override
								protected Void doInBackground(Void... params) {
									GCMServerUtilities.register(activity, regId);
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									mRegisterTask = null;
									
								}
							};
							mRegisterTask.execute(null, null, null);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Load data
			if(Globals.index_jsonobj != null)
			{
				// A response kept from an earlier successful load is reused without a network
				// call.
				processDataGenLayout(Globals.index_jsonobj);
			}else {
				getFromServer();
			}
		}else {
			// Offline path: the last stored index JSON is read from the main_page table.
			cursor = getFromLocal();
			if(cursor == null)
			{
				FrameLayout fl = (FrameLayout) findViewById(R.id.main_grid_layout);
				fl.setVisibility(View.GONE);
				
				RelativeLayout main_list_empty = (RelativeLayout) findViewById(R.id.main_list_empty);
				main_list_empty.setVisibility(View.VISIBLE);
				
				progressDialog.dismiss();
				return;
			}

			// An empty table gives a null object, and processDataGenLayout then shows the empty
			// view.
			JSONObject jObject = getJsonObject(cursor);
			processDataGenLayout(jObject);
		}
		
		// Each of the six header buttons logs a menu_press event whose oid is its number 1 to 6,
		// then opens the category with the same number.
		ImageView qts_retails	= (ImageView) findViewById(R.id.main_imageView1);
		qts_retails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "1");
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				goTo("1");

			}
		});
		
		ImageView travel_products = (ImageView) findViewById(R.id.main_imageView2);
		travel_products.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "2");
					
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				goTo("2");
			}
		});
		
		ImageView malls 	= (ImageView) findViewById(R.id.main_imageView3);
		malls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "3");
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				goTo("3");
			}
		});
		
		
		ImageView hotels = (ImageView) findViewById(R.id.main_imageView4);
		hotels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "4");
					
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				goTo("4");
			}
		});
		
		ImageView views = (ImageView) findViewById(R.id.main_imageView5);
		views.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "5");
					
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				goTo("5");
			}
		});
		
		ImageView others = (ImageView) findViewById(R.id.main_imageView6);
		others.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>(); 
					menu.put("Category", "homescreen");
					menu.put("Action", "menu_press");
					menu.put("Label", "home_menupress_1");
					menu.put("oid", "6");
					
					MobclickAgent.onEvent(MainActivity.this, "menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				goTo("6");
			}
		});
    }
	
	/**
	 * Scales the bundled header, button, footer and shadow images to this screen's width before
	 * any data loads.
	 */
	private void layoutBeforeLoadData(){
		ImageView back_to_main = (ImageView) findViewById(R.id.back_to_main);
		back_to_main.setVisibility(View.GONE);
		
		Drawable drawable_header = getResources().getDrawable(R.drawable.banner_sample);
		// With width 720: 720*178/1080.0 = 118.67, and the int cast below gives 118 px.
		double newMenuBackgroundHeight = width*178/1080.0;
		int newMenuBackgroundWidth = width;
		
		resizedHeader = resize(drawable_header, (int)newMenuBackgroundHeight, newMenuBackgroundWidth);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.header_title);	
		rl.setBackgroundDrawable(resizedHeader);
		
		// Resize button images
		Drawable button_1 = getResources().getDrawable(R.drawable.topbtn_1_off);
		Drawable button_2 = getResources().getDrawable(R.drawable.topbtn_2_off);
		Drawable button_3 = getResources().getDrawable(R.drawable.topbtn_3_off);
		Drawable button_4 = getResources().getDrawable(R.drawable.topbtn_4_off);
		Drawable button_5 = getResources().getDrawable(R.drawable.topbtn_5_off);
		Drawable button_6 = getResources().getDrawable(R.drawable.topbtn_6_off);
		
		// With width 720, buttons are 58 px high and either 144 or 96 px wide.
		double menu_button_height = 	width*87/1080.0;
		double menu_button_width = width*216/1080.0;
		double menu_button_width_2 = width*144/1080.0;
		
		Drawable resizedButton1 = resize(button_1, (int)menu_button_height, (int)menu_button_width);
		Drawable resizedButton2 = resize(button_2, (int)menu_button_height, (int)menu_button_width);
		// Buttons 3, 5 and 6 use the narrower 144/1080 width and the others use 216/1080, so the
		// row is 3*216 + 3*144 = 1080 design pixels wide.
		Drawable resizedButton3 = resize(button_3, (int)menu_button_height, (int)menu_button_width_2);
		Drawable resizedButton4 = resize(button_4, (int)menu_button_height, (int)menu_button_width);
		Drawable resizedButton5 = resize(button_5, (int)menu_button_height, (int)menu_button_width_2);
		Drawable resizedButton6 = resize(button_6, (int)menu_button_height, (int)menu_button_width_2);
		
		ImageView qts_retails	= (ImageView) findViewById(R.id.main_imageView1);
		qts_retails.setImageDrawable(resizedButton1);
		ImageView travel_products = (ImageView) findViewById(R.id.main_imageView2);
		travel_products.setImageDrawable(resizedButton2);
		ImageView malls 	= (ImageView) findViewById(R.id.main_imageView3);
		malls.setImageDrawable(resizedButton3);
		ImageView hotels = (ImageView) findViewById(R.id.main_imageView4);
		hotels.setImageDrawable(resizedButton4);
		ImageView views = (ImageView) findViewById(R.id.main_imageView5);
		views.setImageDrawable(resizedButton5);
		ImageView others = (ImageView) findViewById(R.id.main_imageView6);
		others.setImageDrawable(resizedButton6);
		
			// Load tab host
		Drawable bd= getResources().getDrawable(
				R.drawable.footer_bg_0);

		// With width 1080 the footer is 166 px high. The shadow below is 37 px, or 24 px when
		// width is 720.
		double image_footer_height =	width*166/1080.0;
		int image_footer_width = width;
		
		resizedFooter = resize(bd, (int)image_footer_height, image_footer_width);
		
		double shadow_height = width*37/1080.0;
		double shadow_width = width;
		Drawable resizedShadow = resize(getResources().getDrawable(
				R.drawable.footer_bg_shadow), (int) shadow_height,
				(int) shadow_width);
		
		ImageView img = (ImageView) findViewById(R.id.main_bg_shadow);
		img.setImageDrawable(resizedShadow);
		
		
		
		// Reset tab
		TabActivity parent = (TabActivity) getParent().getParent();
		TabWidget tabHost = (TabWidget) getParent().getParent().findViewById(android.R.id.tabs);
		
		tabHost.setBackgroundDrawable(resizedFooter);
		tabHost.setCurrentTab(0);
		
	}
	
	/**
	 * Opens CategoryActivity for a menu number. A null value falls back to "1", and a value that
	 * does not parse as an int throws NumberFormatException. The activity is pushed into the
	 * parent group under the fixed key CategoryActivity.
	 */
	private void goTo(String value){
		if (value == null) {
			value = "1";
		}
		Intent intent = new Intent();
		intent.setClass(getParent(), CategoryActivity.class);
		intent.putExtra("TYPE", "CATEGORY");
		intent.putExtra("VALUE", Integer.parseInt(value));
		((MainActivityGroup) getParent()).push("CategoryActivity", intent);
	}
	
	
	/**
	 * Starts GetDataTask with uid, access token and pt as request parameters. Any exception while
	 * building them, such as having no stored token, is printed and no load is started.
	 */
	private void getFromServer() {
		try{
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("uid", uid));
	        params.add(new BasicNameValuePair("access_token", accessToken.getToken()));
			params.add(new BasicNameValuePair("pt", pt));
			
			loadApiData = new GetDataTask(params, "https://tbapi.example/index.php/api/index");
			loadApiData.execute();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Lays out the screen from an index response. A null response, result false, no data object,
	 * or no coupons each show the empty view and dismiss the dialog. Otherwise the response is
	 * cached, stored when online, and the banner and coupons are queued. The grid is then built,
	 * loading is marked complete, and the image chain starts.
	 */
	private void processDataGenLayout(JSONObject jsonobj){
		if(jsonobj == null)
		{
			FrameLayout fl = (FrameLayout) findViewById(R.id.main_grid_layout);
			fl.setVisibility(View.GONE);
			
			RelativeLayout main_list_empty = (RelativeLayout) findViewById(R.id.main_list_empty);
			main_list_empty.setVisibility(View.VISIBLE);
			
			progressDialog.dismiss();
			return;
		}
	    
	    // The response counts as usable only when result is true and data is an object.
	    boolean result = Globals.getJSONBoolean(jsonobj, "result");
	    JSONObject data = Globals.getJSONObject(jsonobj, "data");
	    
	    if(result && data != null){
		    // success
	    	
	    	if(Globals.index_jsonobj == null)
	    		Globals.index_jsonobj = jsonobj;
			// insert data to db
	    	if(connected)
	    	{
				// Only data loaded while online is written back, so data just read from the table
				// is not rewritten. addEvent returns 0 when the write fails.
				String json_object = jsonobj.toString();
				Date date = new Date();
				String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);		
				int insert_data_result = addEvent(json_object, formattedDate);
				
				if(insert_data_result == 0)
					alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
	    	}
		    String banner = Globals.getJSONString(data, "banner");
		    String bannerlink = Globals.getJSONString(data, "bannerlink");
		    // The banner is queued before any coupon, so it becomes the head of imagelist and
		    // loads first.
		    if(banner != null && !banner.equals(""))
		    	getImageToShowInIndex(banner, bannerlink, "", "BANNER");
		    
		    JSONArray coupon = Globals.getJSONArray(data, "coupon");
		    
		    // Counts only the coupons kept, so it is the next free index in arraylist and in the
		    // grid.
		    int cover_counter = 0;
		    
		    // No coupons: show the empty view
		    if(coupon == null || coupon.length()<=0)
		    {
				FrameLayout fl = (FrameLayout) findViewById(R.id.main_grid_layout);
				fl.setVisibility(View.GONE);
				
				RelativeLayout main_list_empty = (RelativeLayout) findViewById(R.id.main_list_empty);
				main_list_empty.setVisibility(View.VISIBLE);
				
				progressDialog.dismiss();
	    		return ;
		    }
		    
		    for(int i = 0; i < coupon.length(); i++)
		    {
		    	// Expiry strings must match yyyy-MM-dd HH:mm:ss. If parsing throws, the catch
		    	// below drops only this coupon.
		    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    	JSONObject item;
		    	String description;
				try {
					item = Globals.getJSONObject(coupon, i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("id", Globals.getJSONString(item, "id"));
					hm.put("name", Globals.getJSONString(item, "name"));
					hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
					hm.put("category_id", Globals.getJSONString(item, "category_id"));
					hm.put("description", Globals.getJSONString(item, "description"));
					hm.put("priority", Globals.getJSONString(item, "priority"));
					hm.put("display_text", Globals.getJSONString(item, "display_text"));				

					// Coupon object
					JSONObject jsonObject = Globals.getJSONObject(item, "coupon");
					
					Date expire_date = simpleDateFormat.parse(Globals.getJSONString(jsonObject, "expirytime"));
				    Date current_date = new Date();
				    // Only coupons expiring strictly after now are kept. An expired coupon gets no
				    // map, no grid item and no queued image.
				    if (expire_date.compareTo( current_date ) > 0){
				    	hm.put("coupon_id", Globals.getJSONString(jsonObject, "id"));
					    hm.put("coupon_name", Globals.getJSONString(jsonObject, "name"));
					    hm.put("coupon_type", Globals.getJSONString(jsonObject, "type"));
					    hm.put("coupon_starttime", Globals.getJSONString(jsonObject, "starttime"));
					    hm.put("coupon_expirytime", Globals.getJSONString(jsonObject, "expirytime"));
					    hm.put("coupon_discount_price", Globals.getJSONString(jsonObject, "discount_price"));
					    hm.put("coupon_download_count", Globals.getJSONString(jsonObject, "download_count"));
					    hm.put("coupon_discount_ratio", Globals.getJSONString(jsonObject, "discount_ratio"));
					    hm.put("coupon_imgpath", Globals.getJSONString(jsonObject, "imgpath"));
					    hm.put("coupon_limit", Globals.getJSONString(jsonObject, "limit"));
					    
					    // Appending here and in getImageToShowInIndex in the same step keeps
					    // arraylist index i and grid position i on the same coupon.
					    arraylist.add(cover_counter, hm);
					    
					    description = arraylist.get(cover_counter).get("display_text");
					    getImageToShowInIndex(arraylist.get(cover_counter).get("coupon_imgpath"), "", description, "BODY");
					    
					    cover_counter++;
				    }

				} catch (Exception e) {
					e.printStackTrace();
				}	
		    }

		    // The grid is built even when every coupon was expired; the adapter then shows no
		    // items and the empty view stays hidden.
		    gridView	= (GridView) findViewById(R.id.main_gridView1);
		    gridView.setVerticalSpacing(1);
			gridView.setHorizontalSpacing(1);
			
			customGridAdapter = new MainGridView(this, gridArray, width, height);
			gridView.setAdapter(customGridAdapter);
			
			// The position indexes arraylist, which lines up with the grid. coupon_id must parse
			// as an int or the click throws.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parentview, View childview, int position,
						long id) {

					try{
						HashMap<String, String> top_10_coupons = new HashMap<String, String>(); 
						top_10_coupons.put("Category", "homescreen");
						top_10_coupons.put("Action", "button_press");
						top_10_coupons.put("Label", "home_top10coupon_1");
						top_10_coupons.put("oid", arraylist.get(position).get("coupon_id"));
						MobclickAgent.onEvent(MainActivity.this, "button_press", top_10_coupons);
					}catch(Exception e){
						e.printStackTrace();
					}
					
			    	Intent intent = new Intent();
					intent.setClass(MainActivity.this, CouponActivity.class);
					intent.putExtra("ACTIVITY", "COUPON");
					intent.putExtra("COUPON_ID", Integer.parseInt(arraylist.get(position).get("coupon_id")));
					intent.putExtra("QS_VALUE", 0);
					MainActivityGroup activityStack = (MainActivityGroup) getParent();
					// A random key lets the same coupon screen be pushed more than once without
					// clashing with an earlier entry in the group.
					String output = Globals.genRandomString();
			
					
					activityStack.push(output, intent);
					
				}

			});
			
			((MainActivity) mContext).loadingCompleted();
			
			// Starts the chain that loads the queued images one after another.
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute();
		}else{
			
			// Reached when result is false or data is missing.
			FrameLayout fl = (FrameLayout) findViewById(R.id.main_grid_layout);
			fl.setVisibility(View.GONE);
			
			RelativeLayout main_list_empty = (RelativeLayout) findViewById(R.id.main_list_empty);
			main_list_empty.setVisibility(View.VISIBLE);
			
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Queues one image and, for BODY, adds a grid placeholder with no bitmap. Sizes use int
	 * arithmetic: with width 720 a banner is 720 by 118 and a body image is 360 by 248. Any other
	 * type keeps both sizes at 0.
	 */
	private void getImageToShowInIndex(String image_path, String bannerlink, String description, String img_type){
		// targeted_width, targeted_height
		float targeted_height = 0L;
		float targeted_width = 0L;

		if(img_type.equals("BANNER"))
		{
	        targeted_height = 178*width/1080;
	        targeted_width = width;			
		}else if(img_type.equals("BODY")){
			// photo
			targeted_height = 372*width/1080;
			targeted_width = width/2;
		}

		if(img_type.equals("BODY")){
			gridArray.add(new MainGridView.Item(description, image_path, targeted_height, targeted_width, null));
		}
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("image_path", image_path);
		hm.put("description", description);
		hm.put("img_type", img_type);
		// Sizes are stored as float text such as "360.0" and parsed back with Double.parseDouble
		// in updateImageTask.
		hm.put("targeted_width", targeted_width+"");
		hm.put("targeted_height", targeted_height+"");
		hm.put("banner_link", bannerlink);
		
		imagelist.add(hm);
		
	}
	
	/**
	 * The first bitmap stored for a key is kept; later puts for that key are ignored. Null keys
	 * and null bitmaps are skipped.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
	        mainImageCache.put(key, bitmap);
	    }
	}
	
	public static Bitmap getBitmapFromMemCache(String key) {
	    if (key == null) return null;
	    return mainImageCache.get(key);
	}
	
	/**
	 * Replaces the stored index JSON with this one: the table is emptied, then one row is
	 * inserted. Returns 1 on success and 0 on any exception, which is swallowed.
	 */
	public int addEvent(String json_data, String created_at) {
	    File path;
	    String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "hktbo2o/main/";
	    int i = 0;
		try {
		    SQLiteDatabase db = hktbo2o_database.getWritableDatabase();	    
			// control_counter only rises after a successful insert, so every call until the first
			// success wipes the saved main images.
			if(control_counter == 0)
			{
				path = new File(file_path);
				MainActivity.deleteDirectory(path);
			}
			
		    db.execSQL("DELETE from main_page");
 	    
		    ContentValues values = new ContentValues();
		    values.put("json_data", json_data); 
		    values.put("created_at", created_at);

		    // Insert the row.
		    db.insertOrThrow("main_page", null, values);
		    control_counter++;
		    i = 1;
		} catch (Exception e) {
		}
	    return i;
    }
	
	/**
	 * Returns the JSON of the last row that parses. Rows that fail to parse are skipped and leave
	 * the earlier value. No rows, or a null cursor, give null.
	 */
	private JSONObject getJsonObject(Cursor cursor){
		JSONObject json = null;
		if(cursor == null)
		{
			return json;
		}

		// The last row wins
		while (cursor.moveToNext()) {
			try {
				json = new JSONObject(cursor.getString(1));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return json;
	} 
	
	public void alert_dialog(String title, String message){
	    AlertDialog d = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(R.string.Common_confirm, null)
	    .create();
	    d.show();
	}
	
	/**
	 * Called once the grid exists. The privacy flag is set only when the stored first_time value
	 * is not "true", and show_guideline shows pages only when that flag is set. The progress
	 * dialog is dismissed afterwards.
	 */
	public void loadingCompleted(){
		cursor_privacy = getFromLocalPrivacy();		
		if (isFirstTimes(cursor_privacy).equals("true"))
		{
			show_guideline();
		}else {
			Globals.is_privacy_showed = true;
			show_guideline();
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Recursively deletes a directory's contents and then the directory. A path that cannot be
	 * listed returns true without being deleted. A missing path returns the result of delete on
	 * it, which is false.
	 */
	public static boolean deleteDirectory(File path) {
	    if(path.exists()) {
	      File[] files = path.listFiles();
	      if (files == null) {
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	             deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return(path.delete());
	}
	
	/**
	 * startManagingCursor ties the cursor to this activity's lifecycle. The cursor is also kept in
	 * the field so onDestroy can close it.
	 */
	private Cursor getFromLocal() {
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
	    cursor = db.query("main_page", FROM, null, null, null, null, null);
	    startManagingCursor(cursor);
	    return cursor;
	}
	
	private Cursor getFromLocalForGCMKey() {
		SQLiteDatabase db = hktbo2o_database_1.getReadableDatabase();
	    Cursor cursor = db.query("gcm_notification", FROM_1, null, null, null, null, ORDER_BY_1);
	    startManagingCursor(cursor);
	    return cursor;
	}
	
	/**
	 * Returns null when the query throws, for example when the table does not exist.
	 * show_guideline treats that as nothing to show.
	 */
	private Cursor getFromLocalForGuideline() {
		Cursor cursor = null;
		try{
			SQLiteDatabase db = hktbo2o_database_2.getReadableDatabase();
		    cursor = db.query("guideline", FROM_2, null, null, null, null, ORDER_BY_2);
		    startManagingCursor(cursor);
		}catch(Exception e){
		}
		return cursor;
	}	
	
	private Cursor getFromLocalPrivacy() {
		Cursor cursor = null;
		try{
			SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
		    cursor = db.query("privacy", FROM_4, null, null, null, null, null);
		    startManagingCursor(cursor);
		}catch(Exception e){	
		}
		return cursor;
	}

	/**
	 * Returns null for a null cursor, an empty string for no rows, or else column 1 of the last
	 * row.
	 */
	private String isFirstTimes(Cursor cursor){
		String first_time;
		if(cursor == null)
		{
			first_time = null;
			return first_time;
		}
		
		first_time = "";
		while (cursor.moveToNext()) {
			try {
				first_time = cursor.getString(1);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return first_time;
	}
	

	
	/**
	 * Returns the last stored registration id, or an empty string if there are none. It closes the
	 * cursor it is given, so the caller must not use it again.
	 */
	private String getGCMKey(Cursor cursor) {
		if(cursor!=null)
		{
			String reg_id = "";
			while (cursor.moveToNext()) {
				try {		
					reg_id = cursor.getString(1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
			cursor.close();
			return reg_id;
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Marks all three guideline pages as read in every row so the overlay is not offered again.
	 * Returns 1 on success and 0 on failure. The finally block closes the helper on both paths.
	 */
	public int updateGuidelineTable() {
	    try {
		    SQLiteDatabase db = hktbo2o_database_2.getWritableDatabase();
 	    
		    db.execSQL("UPDATE guideline SET guideline_read_p1 = 'true', " 
		    + "guideline_read_p2 = 'true', "
		    + "guideline_read_p3 = 'true'");
		    
		} catch (Exception e) {
			return 0;
		}
	    finally
	    {
	    	hktbo2o_database_2.close();
	    }
	    return 1;
    }
	
	public void invoke_guideline_p1(){
		// A full-screen translucent system-alert window that takes no focus. Touches outside are
		// not held back, so the overlay sits above the app while it appears.
		WindowManager.LayoutParams  guideline_params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT ,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ,
				PixelFormat.TRANSLUCENT);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView_1 = li.inflate(R.layout.guideline_p1, null);
		
		ImageView imgView_1 = (ImageView) myView_1.findViewById(R.id.guide_p1_instruction1);
		
		// With width 720 the top padding is 50*720/1080 = 33 px.
		int padding_top_1 = 50*width/1080;

		imgView_1.setPadding(0, padding_top_1, 0, 0);
		
		// Any touch event, including the first press, closes this page and opens page 2. wm and
		// myView_1 are reused, so the current view must be removed before the next page replaces
		// the field.
		myView_1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					invoke_guideline_p2();
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
		
		wm.addView(myView_1, guideline_params);
	}
	
	/**
	 * Second guideline page. It has the same window setup; a touch removes it and opens page 3.
	 * Its top padding is 20*width/1080, which is 13 px at width 720.
	 */
	public void invoke_guideline_p2(){
		WindowManager.LayoutParams  guideline_params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT ,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ,
				PixelFormat.TRANSLUCENT);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView_1 = li.inflate(R.layout.guideline_p2, null);
		
		ImageView imgView1 = (ImageView) myView_1.findViewById(R.id.guide_p2_instruction1);
		int padding_top = 20*width/1080;
		imgView1.setPadding(0, padding_top, 0, 0);
		
		myView_1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					invoke_guideline_p3();
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
		
		wm.addView(myView_1, guideline_params);
	}
	
	/**
	 * Last guideline page. A touch removes it and records all three pages as read through
	 * updateGuidelineTable.
	 */
	public void invoke_guideline_p3(){
		WindowManager.LayoutParams  guideline_params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT ,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ,
				PixelFormat.TRANSLUCENT);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView_1 = li.inflate(R.layout.guideline_p3, null);
		
		myView_1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					wm.removeView(myView_1);
					myView_1.setVisibility(View.GONE);
					updateGuidelineTable();
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
		
		wm.addView(myView_1, guideline_params);
	}
	
	/**
	 * Reads the flags from the last guideline row. The pages start only when the privacy flag is
	 * set and all three flags are exactly "false". An empty table leaves empty strings, so nothing
	 * is shown.
	 */
	private void show_guideline() {
		guideline_cursor = getFromLocalForGuideline();		
		if(guideline_cursor!=null)
		{
			String guide_p1 = "";
			String guide_p2 = "";
			String guide_p3 = "";
			while (guideline_cursor.moveToNext()) {
				try {		
					guide_p1 = guideline_cursor.getString(1);
					guide_p2 = guideline_cursor.getString(2);
					guide_p3 = guideline_cursor.getString(3);
				}catch(Exception e){
					e.printStackTrace();
				}
			}			

			if(Globals.is_privacy_showed)
			{
				if(guide_p1.equals("false") && guide_p2.equals("false") && guide_p3.equals("false"))
				{
					invoke_guideline_p1();
				}
			}
			return;
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// onPause has already cancelled the image task by the time this runs, so it marks the
		// chain for a restart.
		process_stopped = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	    // Restarts the image chain from the current queue head. downloadImageCounter is kept, so
	    // body images still land in their own grid slots.
	    if(process_stopped && imagelist.size() > 0)
	    {
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute(); 
	    }
	    // onPause cancelled a page load that had not arrived yet
	    if(loadApiData != null && loadApiData.isCancelled())
	    	getFromServer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		// Cancelling the page load leaves loadApiData non-null and cancelled, which is how
		// onResume knows to fetch again; a finished load clears the field in onPostExecute.
		if(loadApiData != null)
			loadApiData.cancel(true);  
		if(downloadImageTask != null)
			downloadImageTask.cancel(true); 
		if(mRegisterTask != null)
			mRegisterTask.cancel(true); 
		if(updateNotificationKey != null)
			updateNotificationKey.cancel(true);
	}

	@Override
	protected void onDestroy() {
		if(loadApiData != null)
			loadApiData.cancel(true);  
		if(downloadImageTask != null)
			downloadImageTask.cancel(true); 
		if(mRegisterTask != null)
			mRegisterTask.cancel(true); 
		if(updateNotificationKey != null)
			updateNotificationKey.cancel(true);
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case and any GCM error are printed and teardown goes on.
		try{
	    unregisterReceiver(mHandleMessageReceiver);
	    if(GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.onDestroy(this);	    	
	    }
		}catch(Exception e){
			e.printStackTrace();
		}
	    
	    // The helpers are closed first, then any cursors this screen still holds.
	    hktbo2o_database.close();
	    hktbo2o_database_1.close();
	    hktbo2o_database_2.close();
	    
	    if(cursor!=null)
	    {
	    	cursor.close();
	    }
	    if(cursor_gcm_key!=null)
	    {
	    	cursor_gcm_key.close();
	    }
	    if(guideline_cursor!=null)
	    {
	    	guideline_cursor.close();
	    }
	    if(cursor_privacy!=null)
	    {
	    	cursor_privacy.close();
	    }
		super.onDestroy();
	}
	
	/**
	 * Acquires the shared wake lock and releases it straight away.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        	GCMWakeLocker.acquire(getApplicationContext());
            GCMWakeLocker.release();
        }
    };
    
    @Override
	public void onBackPressed() {
    	// Back on the index screen does not return to an earlier screen; it goes through
    	// closeAppProcess.
    	closeAppProcess();
    }
    
    /**
     * Sends the user to the home screen, then empties every shared bitmap cache and the group's
     * activity stack before finishing and ending the process.
     */
    public void closeAppProcess(){
		// Go to the home screen
		Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is needed because the home intent is started outside this app's task.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        
        mMemoryCache = GlobalResources.getInstance().getResourceMemoryCache();
        mMemoryCache.clear();
        
        imageCache = GlobalResources.getInstance().getResourceImageCache();
        imageCache.evictAll();
        mainImageCache = GlobalResources.getInstance().getResourceMainImageCache();
        mainImageCache.evictAll();
        categoryListImageCache = GlobalResources.getInstance().getResourceCategoryListImageCache();
        categoryListImageCache.evictAll();
        brandListImageCache = GlobalResources.getInstance().getResourceBrandListImageCache();
        brandListImageCache.evictAll();
        couponImageCache = GlobalResources.getInstance().getResourceCouponImageCache();
        couponImageCache.evictAll();
        cardbagListImageCache = GlobalResources.getInstance().getResourceCardbagListImageCache();
        cardbagListImageCache.evictAll();
        streamListImageCache = GlobalResources.getInstance().getResourceStreamListImageCache();
        streamListImageCache.evictAll();
        searchListImageCache = GlobalResources.getInstance().getResourceSearchListImageCache();
        searchListImageCache.evictAll();
        addressListImageCache = GlobalResources.getInstance().getResourceAddressListImageCache();
        addressListImageCache.evictAll();
        
        // Emptying the stack drops the child activities that the group keeps for back navigation.
        MainActivityGroup.stack.clear();
        finish();
        System.gc();
        
        System.exit(0);
        getParent().finish();
        
        
        // Clear cached index data
        Globals.index_jsonobj = null;
    }
    
	/**
	 * Takes height before width, while createScaledBitmap takes width first. The drawable must be
	 * a BitmapDrawable or the cast throws. Filtering is off, so scaling picks nearest pixels.
	 */
	private Drawable resize(Drawable image, int height, int width) {
		Bitmap bitmapResized = Bitmap.createScaledBitmap(
				((BitmapDrawable) image).getBitmap(), width, height, false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}
    
    /**
     * Sends an analytics event. The value must be a Long or null; null is sent as 0.
     */
    private void easyTrackerAction(String category, String action, String label, Object value) {
    	long tracker_value = 0L;
    	if(value!=null){
    		tracker_value = (Long)value;
    	}
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.send(MapBuilder.createEvent(category, action, label, tracker_value).build());
	   }
    
	/**
	 * Holds the header layout whose background the banner image replaces.
	 */
	private static class LayoutHolder {
		/** The thumbnail. */
		public RelativeLayout thumbnail;
		
	}
	
	private class GetDataTask extends AsyncTask<String, Void, JSONObject> {

		List<NameValuePair> params;
		String api;
		
		public GetDataTask (List<NameValuePair> params, String api){
			this.params = params;
			this.api = api;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {

			// Runs the request off the UI thread; the parsed response, possibly null, goes to
			// onPostExecute on the UI thread.
			JSONObject jsonobj = Globals.getData(MainActivity.this, api, params);
			return jsonobj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			// Clearing the field marks the load as finished, so onResume will not fetch again.
			loadApiData = null;
			processDataGenLayout(jsonobj);
		}
	}
	
	private class GetDataTaskUpdatNotificationKey extends AsyncTask<String, Void, JSONObject> {

		List<NameValuePair> params;
		String api;
		
		public GetDataTaskUpdatNotificationKey (List<NameValuePair> params, String api){
			this.params = params;
			this.api = api;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {
			// Checks for a cancel before starting, since a task already cancelled in onPause has
			// no request to make.
			if(!updateNotificationKey.isCancelled())
			{
				JSONObject jsonobj = Globals.getData(MainActivity.this, api, params);
				
				boolean result = Globals.getJSONBoolean(jsonobj, "result");
			    JSONObject data = Globals.getJSONObject(jsonobj, "data");
			    
			    if(result || data != null){
			    	Globals.notification_alert = true;
			    }
			}
			
			return null;
		}
	}
	

	
	/**
	 * Loads the image at the head of imagelist, then hands off to a new instance while entries
	 * remain. Only one runs at a time, so the head read in doInBackground is the one onPostExecute
	 * removes.
	 */
	private class updateImageTask extends AsyncTask<String, Void, Bitmap> {
		private Context context;
		
		private updateImageTask (Context mcontext){
			this.context = mcontext;
		}
		
		@Override
		protected Bitmap doInBackground(String... arg0) {			
			
			Bitmap bitmap = null;
			
			// An empty queue gives a null bitmap, and onPostExecute then finds nothing to remove.
			if(((MainActivity) context).imagelist.size() == 0)
				return null;
			
			HashMap<String, String> hm = ((MainActivity) context).imagelist.get(0);
			
			String targeted_width_str = hm.get("targeted_width");
			String targeted_height_str = hm.get("targeted_height");
			
			double targeted_width = Double.parseDouble(targeted_width_str);
			double targeted_height = Double.parseDouble(targeted_height_str);
			
			String imagePath = hm.get("image_path");
			boolean image_found = false;
			
			// The order is memory cache, then a file on external storage, then the network when
			// online. Each hit is scaled to the queued size.
			if(imagePath != null && !imagePath.equals(""))			
			{
				Bitmap icon = getBitmapFromMemCache(imagePath);
				if(icon != null)
				{
					image_found = true;
					bitmap = Bitmap.createScaledBitmap(
							icon, 
							(int)targeted_width,
							(int)targeted_height, 
							false);
				}else {
					
					/*Get image from local storage first*/
					String full_image_path = imagePath;
					// The local file name is the last path segment plus a fixed suffix, stored at
					// the external storage root.
					int lastStroke = full_image_path.lastIndexOf("/");
					String file_name = full_image_path.substring(lastStroke+1);
					
					File path = Environment.getExternalStorageDirectory();
					File imagefile = new File(path, file_name + "123");
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(imagefile);
						Bitmap bitmap1 = BitmapFactory.decodeStream(fis);
						
						image_found = true;
						bitmap = Bitmap.createScaledBitmap(
								bitmap1, 
								(int)targeted_width,
								(int)targeted_height, 
								false);
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
						
					// Reached only when neither the cache nor the file gave a bitmap and the
					// device was online at start-up.
					if(!image_found && icon == null && connected)
					{
						/*If image is not found in local storage, just get from remote server*/
						InputStream instream = null;
						try {
							HttpGet httprequest = new HttpGet(imagePath);
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse response = httpclient.execute(httprequest);
							
							HttpEntity temp_entity = response.getEntity();
							// Buffering reads the whole response body into memory before it is
							// decoded.
							HttpEntity bufferedEntity = new BufferedHttpEntity(temp_entity);
							instream = bufferedEntity.getContent();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// A failed request leaves instream null. Only a banner then falls back to
						// the bundled header image, scaled to width by 178*width/1080.
						if(instream!=null)
						{
							icon = BitmapFactory.decodeStream(instream);
							// resize bitmap; a body that is no image decodes to null and leaves bitmap null
							if(icon != null)
								bitmap = Bitmap.createScaledBitmap(
									icon, 
									(int)targeted_width,
									(int)targeted_height, 
									false);
						}
						else
						{
							if(hm.get("img_type").equals("BANNER")){
								Drawable bd= getResources().getDrawable(
										R.drawable.header_bg_0);

								float banner_height =	178*width/1080;
								float banner_width = width;
								
								bitmap = ((BitmapDrawable)resize((bd), (int)banner_height, (int)banner_width)).getBitmap();
							}
						}
					}
				}
			}else{
				// An empty path for a banner uses the bundled sample banner; an empty or null path
				// for a body image gives null.
				if(imagePath != null && imagePath.equals("") && hm.get("img_type").equals("BANNER"))
				{
					bitmap = Bitmap.createScaledBitmap(
							((BitmapDrawable)  getResources().getDrawable(R.drawable.banner_sample)).getBitmap(), 
							(int)targeted_width,
							(int)targeted_height, 
							false);
				}
			}

			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap d) {

			// Always removes the head, even when d is null, so a failed image is skipped rather
			// than retried forever.
			if(((MainActivity) context).imagelist.size() > 0)
			{
				HashMap<String, String> hm = ((MainActivity) context).imagelist.get(0);
				((MainActivity) context).imagelist.remove(0);
				
				String img_type = hm.get("img_type");
				String description = hm.get("description");
				String imagePath = hm.get("image_path");
				String banner_link = hm.get("banner_link");
				
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				
				double width = Double.parseDouble(targeted_width_str);
				double height = Double.parseDouble(targeted_height_str);
				
				// Without a bitmap, a banner gets the bundled header image and a body slot keeps
				// its placeholder.
				if (d == null) {					
					if(img_type.equals("BANNER")){

						BitmapDrawable bd= (BitmapDrawable) getResources().getDrawable(R.drawable.header_bg_0);
						float banner_height =	(float)height;
						float banner_width = (float)width;
						Bitmap resizedBanner = Bitmap.createScaledBitmap(bd.getBitmap(), (int)banner_width, (int)banner_height, false);
						Drawable banner_drawable = new BitmapDrawable(getResources(), resizedBanner);
						((MainActivity) context).holder.thumbnail.setBackgroundDrawable(banner_drawable);
					}
					// Keep the grid position in step with the body images
					if(img_type.equals("BODY")){
						downloadImageCounter++;
					}
				} else {
					// Change image size here
					float image_height = (float)height;
					float image_width = (float)width;
					// Scales d again to the queued size. The cache and file below get the unscaled
					// d.
					Bitmap resized_img = Bitmap.createScaledBitmap(d, (int)image_width, (int)image_height, false);
															
					if(img_type.equals("BANNER")){

						Drawable drawable_banner = new BitmapDrawable(getResources(), resized_img);
						((MainActivity) context).holder.thumbnail.setBackgroundDrawable(drawable_banner);
						((MainActivity) context).holder.thumbnail.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try{
									HashMap<String, String> banner = new HashMap<String, String>(); 
									banner.put("Category", "common");
									banner.put("Action", "banner_click");
									banner.put("Label", "banner_click");
									banner.put("oid", null);
									MobclickAgent.onEvent(MainActivity.this, "banner_click", banner);
								}catch(Exception e){
									e.printStackTrace();
								}
								
								// The banner click opens banner_link from the same queue entry in
								// a viewer for that URI.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_link));
								startActivity(browserIntent);
								
							}
						});

					}
					
					if(img_type.equals("BODY")){	
						// Replaces the placeholder in the current slot and redraws the grid. The
						// new item has no path, so it carries only the bitmap.
						gridArray.set(downloadImageCounter, new MainGridView.Item(description, "", image_height, image_width, resized_img));
						customGridAdapter.notifyDataSetChanged();
						
						downloadImageCounter++;
					}
					
					String image_path = imagePath;
					// Keyed by the image URL, which lets the next lookup for the same URL skip
					// both the file and the network.
					addBitmapToMemoryCache(image_path, d);

				    // Writes the bitmap to storage under the main group in the background.
				    WriteImageToFile witf = new WriteImageToFile(image_path, d, "main", context);
				    witf.execute();
				}

			}
			
			// Chains the next image only after this one is shown, so grid slots fill in queue
			// order.
			if(((MainActivity) context).imagelist.size() > 0)
			{
				downloadImageTask = new updateImageTask(context);
				downloadImageTask.execute();
			}
			
		}

	}
	
}
