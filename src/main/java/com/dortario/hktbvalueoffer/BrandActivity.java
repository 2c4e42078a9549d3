/*
 * Shows one brand's page inside an activity group that sits in a tab activity: a header banner, a
 * sub banner, an introduction, shop locations and an expandable list of unexpired coupons whose
 * children are their terms. On creation it fetches page 1 through GetDataTask when a connection
 * was detected, or reads the same page from the brand_page SQLite table otherwise.
 * processDataGenLayout rebuilds every list and the adapter, and each server response is written
 * back into that table, keyed by brand id, sort type and page. Scrolling to the end raises page
 * and appends further pages through processAdditionalData, while pull to refresh resets the paging
 * state and reloads page 1. Banner images wait in the imagelist queue and are handled one per
 * updateImageTask, each task starting the next from its onPostExecute.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.PullToRefreshListView;
import com.dortario.hktbvalueoffer.common.WriteImageToFile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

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
 * This page is to show brand details
 * It shows brand brief intro + introduction + list of coupons
 */
public class BrandActivity extends Activity {
	/*
	 * Declare Variable
	 */
	public Context mContext;
	/**
	 * Created by processDataGenLayout once a first page with coupons has been processed;
	 * processAdditionalData calls notifyDataSetChanged on it, so further pages rely on that first
	 * page having built it.
	 */
	private BrandListAdapter adapter;
	private WeiboAuth mWeibo;
    public static Oauth2AccessToken accessToken; 
    private PullToRefreshListView brand_list;
    /**
     * Holds only the first-page task; onPause cancels it while unfinished and onResume starts a
     * new one if it was cancelled. Tasks for further pages are not kept here, so the lifecycle
     * methods leave them running.
     */
    private AsyncTask<String, Void, JSONObject> loadApiData;
    /**
     * Current link of the image chain; each task's onPostExecute replaces it with the next task
     * while the queue is not empty.
     */
    private AsyncTask<String, Void, Bitmap> downloadImageTask;
    /**
     * Replaced each time a further page starts loading; the processing methods dismiss whichever
     * dialog this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Device value from GetDeviceDetails.getApiPt, sent as the pt parameter of every brand API
     * request.
     */
    private String pt = "";
	private LayoutHolder holder;
	private Cursor guideline_cursor;
	/**
	 * Two helpers on the same Database class: the first serves brand_page reads and writes, the
	 * second only the guideline table. onDestroy closes both.
	 */
	private Database hktbo2o_database;
	private Database hktbo2o_database_1;
	/**
	 * Shared by getFromLocal and getFromLocalForGuideline, which both assign it, so it holds
	 * whichever query ran last; onDestroy closes that one.
	 */
	private Cursor cursor;
	private Drawable dLine;
	private Drawable footer_bd;
	private Drawable header_banner;
	private InputStream isImage;
	private TextView mRefreshViewText;
    // Static variable
    private int brand_id=0;
    private static NetworkConnection nc;
    /**
     * Measured once in onCreate; refresh, paging and image downloads all follow this value rather
     * than checking the connection again.
     */
    private static Boolean connected;
    public static String uid; 
    /**
     * Columns read from brand_page; getJsonObject takes column index 1, json_data, so the order
     * here matters.
     */
    String[] FROM = {"_id", "json_data"};
    /**
     * Cache key: one row per brand, sort type and page number, the same columns addEvent deletes
     * and inserts by.
     */
    String WHERE = "brand_label_id = ? AND brand_type = ? AND page_num = ?";
	String ORDER_BY = "_id ASC";
	/**
	 * Scroll state captured by the list's scroll listener and checked in isScrollCompleted to
	 * decide when to request the next page.
	 */
	private int currentFirstVisibleItem = 0;
	private int currentVisibleItemCount = 0;
	private int currentScrollState = 0;
	private int total_counter = 0;
	/**
	 * isLoading blocks a second page request until processAdditionalData has appended coupons;
	 * can_continue false stops paging until a refresh.
	 */
	private boolean isLoading = false;
	private boolean can_continue = true;
	/**
	 * Device size in pixels. Images and margins are scaled against a 1080 by 1920 reference, for
	 * example width*178/1080 for the header banner.
	 */
	private int width = 0;
	private int height = 0;
	private String banner = "";
	/**
	 * Sub banner path from the latest first page, handed to AddressActivity.
	 */
	private String sub_banner = "";
	/**
	 * Set once the coupon total fits into the pages loaded so far; it blocks the scroll trigger.
	 */
	private boolean end_of_list = false;
	/*
	 * Arraylist variables
	 */
	private ArrayList<HashMap<String, String>> imagelist;
	/**
	 * Static cache from GlobalResources keyed by image path; the static helpers below use it, so
	 * it must be assigned in onCreate before any image task runs.
	 */
	public static LruCache<String, Bitmap> brandListImageCache;
	private ArrayList<HashMap<String, String>> brand_arraylist;
	private ArrayList<HashMap<String, String>> coupon_arraylist;
	/**
	 * Coupon ids in the same order as coupon_arraylist; further pages skip any id already here.
	 */
	private ArrayList<Integer> unique_coupon_id;
	private HashMap<String, String> brand_general_details;
	/**
	 * Keeps insertion order, so groups follow coupon order. Keys are HashMaps, compared by
	 * content, so a coupon map must not be changed after it is put in.
	 */
	private LinkedHashMap<HashMap<String, String>, String[]> listDataChild; //Accept distinct value of hashmap into the linked hashmap
	
	/*
	 * Declaring spinner elements
	 */
	private Spinner sp1; 
	private Spinner sp2;
	private boolean initial_spinner_sp1 = true;
	private boolean initial_spinner_sp2 = true;

	/**
	 * From the QS_VALUE extra; values 1 to 6 pick the footer background, and it is passed on to
	 * the adapter and to the pages pushed from here.
	 */
	private int qs_value=0;
	private int currentMall=0;
	/**
	 * Page number used by every request and cache lookup; starts at 1, is raised before each
	 * further-page request and is reset to 1 by refresh.
	 */
	private int page=1;
	/**
	 * Always 1 in this class; sent as the sort parameter and stored as brand_type in the cache.
	 */
	private int sort_type = 1;
	
	/*
	 * Declaring variables
	 */
	private int total_coupon_counter=0;
	
	/**
	 * Views updated by the image task: mainBanner takes the BANNER image as its background,
	 * thumbnail shows the SUBBANNER image.
	 */
	private static class LayoutHolder
	{
		public RelativeLayout mainBanner;
		public ImageView thumbnail;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with the parent's inflater because this activity runs inside the
        // activity group; dialogs and pushed intents also go through getParent().
        LayoutInflater inflater = LayoutInflater.from(getParent());
		View viewToLoad = inflater.inflate(R.layout.activity_brand, null);
		this.setContentView(viewToLoad);

		mContext = BrandActivity.this;
		hktbo2o_database = new Database(this);
    	hktbo2o_database_1 = new Database(this);
		holder = new LayoutHolder();
		/*
    	 * Returning unique coupon id
    	 */
        unique_coupon_id = new ArrayList<Integer>();
        holder.mainBanner = (RelativeLayout)findViewById(R.id.brand_header_title);
     	holder.thumbnail = (ImageView)findViewById(R.id.brand_imageView1);
     	brand_arraylist = new ArrayList<HashMap<String, String>>();
     	coupon_arraylist = new ArrayList<HashMap<String, String>>();
     	brand_general_details = new HashMap<String, String>();
    	listDataChild = new LinkedHashMap<HashMap<String, String>, String[]>();
    	brandListImageCache = GlobalResources.getInstance().getResourceBrandListImageCache();
    	// Dismissed by processDataGenLayout once the first page has been processed.
    	progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
    	imagelist = new ArrayList<HashMap<String, String>>();
    	width = GetDeviceDetails.getDeviceWidth(this);
    	height = GetDeviceDetails.getDeviceHeight(this);
    	brand_id = getIntent().getIntExtra("BRAND_ID", 0);
    	qs_value = getIntent().getIntExtra("QS_VALUE", 0);
    	banner = getIntent().getStringExtra("BANNER");
    	nc = new NetworkConnection(this);
    	// Evaluated once here and used for every later choice between server and cache.
    	connected = nc.isConnectingToInternet();
    
    	pt = GetDeviceDetails.getApiPt(this);
		
		// The activity group itself sits inside a TabActivity two levels up; the cast throws a
		// ClassCastException if this activity is hosted elsewhere.
		TabActivity parent = (TabActivity) getParent().getParent();
		TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		
		// Footer height scales 166 px at 1080 width; for width 720 it is 720*166/1080.0 = 110.67,
		// cast to 110 when resized.
		double image_footer_height = (width*166)/1080.0;
		int image_footer_width = width;
		// qs_value must be 1 to 6; any other value leaves footer_bd null, and resize below then
		// fails on it.
		if(qs_value == 1){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_1);
		}else if(qs_value == 2){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_2);
		}else if(qs_value == 3){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_3);
		}else if(qs_value == 4){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_4);
		}else if(qs_value == 5){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_5);
		}else if(qs_value == 6){
			footer_bd = getResources().getDrawable(R.drawable.footer_bg_6);
		}
		// resize takes height before width.
		Drawable draw_bg = resize(footer_bd, (int) image_footer_height, image_footer_width);
		tabHost.setBackgroundDrawable(draw_bg);
		
         /*
          * If a banner was passed in, it will be loaded; otherwise the default banner is shown
          */
		layoutBeforeLoadData();
		brand_list = (PullToRefreshListView) findViewById(R.id.brand_list);
		
    	// Online, the first page comes from the server asynchronously; offline, the cached row for
    	// page 1 is parsed at once.
    	if(connected){
    		getFromServer();

    	}else{
	    		cursor = this.getFromLocal();

	    		// An empty cursor gives null from getJsonObject, which processDataGenLayout turns
	    		// into the empty view when offline.
	    		if(cursor != null){
	    			JSONObject jObject = getJsonObject(cursor);
		   			processDataGenLayout(jObject);
	    		}else{
	    			/* No cached data: show the empty view */
	    			RelativeLayout brand_list_empty = (RelativeLayout) findViewById(R.id.brand_list_empty);
		    		brand_list_empty.setVisibility(View.VISIBLE);
		    		brand_list.setVisibility(View.GONE);
		    		
		    		RelativeLayout loading_indicator = (RelativeLayout) findViewById(R.id.fullscreen_loading_indicator);
		    		loading_indicator.setVisibility(View.GONE);
	    		}
    	}
    	
    		/*
	         * Pull to refresh: reload the first page
	         */
    		brand_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						
						@Override
						public void onRefresh() {
							// Resets every paging field so the scroll trigger works again after
							// reaching the end or after a failed page.
							page = 1;
							currentFirstVisibleItem = 0;
					    	currentVisibleItemCount = 0;
					    	currentScrollState = 0;
					    	total_counter = 0;
					    	isLoading = false;
					    	can_continue = true;
					    	end_of_list = false;
		    	
					    	if(connected){
					    		getFromServer();

					    	}else{
						    		cursor = getFromLocal();

						    		if(cursor != null){
						    			// Offline, the refresh indicator is closed here; online,
						    			// GetDataTask.onPostExecute closes it.
						    			brand_list.onRefreshComplete();
						    			JSONObject jObject = getJsonObject(cursor);
							   			processDataGenLayout(jObject);	
						    		}else{
						    			/* No cached data: show the empty view */
						    			RelativeLayout brand_list_empty = (RelativeLayout) findViewById(R.id.brand_list_empty);
						    			brand_list_empty.setVisibility(View.VISIBLE);
								    	brand_list.setVisibility(View.GONE);
						    		}
						    	}
							}
    		});
    		
    		
    		brand_list.setOnScrollListener(new AbsListView.OnScrollListener() {
    			/*
    			 * This method is to find out the current state when the user scroll the page
    			 */
    			@Override
    			public void onScroll(AbsListView view, int firstVisibleItem,
    					int visibleItemCount, int totalItemCount) {
    				// Only records positions; the load decision happens when the scroll state
    				// changes.
    				currentFirstVisibleItem = firstVisibleItem;
    		    	currentVisibleItemCount = visibleItemCount;
    		    	total_counter = totalItemCount;
    			}
    			/*
    			 * This method is to find out the current state when the user scroll the page
    			 */
    			@Override
    			public void onScrollStateChanged(AbsListView v, int scrollState) {
    				  currentScrollState = scrollState;
    				  // Checked on every state change, including when scrolling stops, so a load
    				  // starts once the user has reached the end.
    				  isScrollCompleted();
    				
    			}
    			/*
    			 * Loads the next page once the list has been scrolled to its end
    			 */
    			private void isScrollCompleted() {
    		        // Loads when the last visible row reaches the end (for example first 5 plus 6
    		        // visible >= 11 items), the list is taller than a third of the screen, paging
    		        // is allowed and the end has not been reached.
    		        if (currentVisibleItemCount > 0 && currentFirstVisibleItem + currentVisibleItemCount >= total_counter && can_continue && brand_list.getHeight() > height/3 && !end_of_list) {
    		        	if(!isLoading){
	    		        	// page is raised before the request, so callApiAdditional and
	    		        	// getFromLocal both use the new number.
	    		        	isLoading = true;
	    		        	page++;
	    		        	progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
	    		        	
	    		        	if(connected){
		    		        	callApiAdditional();

	    		        	}else{
	    		        			// Offline, the next page is taken from the cache under the
	    		        			// incremented page number.
	    		        			cursor = getFromLocal();
	
		    						if(cursor != null){
		    							JSONObject jObject = getJsonObject(cursor);
		    				   			processAdditionalData(jObject);
		    						}else{
		    							// Without a cursor, paging stops until a refresh resets
		    							// can_continue.
		    							can_continue = false;
		    						}
	    		        	}
    		        	}

    		        }
    			}
    			
    		});
         
         final ImageView location_img = (ImageView) findViewById(R.id.brandlocationimg);
     	 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) location_img.getLayoutParams();
     	 // Top margin is 246 px at 1920 height; for height 1280 it is 1280*246/1920.0 = 164.0.
     	 double image_margin_top = (height*246)/1920.0;
     	 int image_margin_right = (int)getResources().getDimension(R.dimen.brand_activity_location_image_right);
    	 lp.setMargins(0, (int)image_margin_top, image_margin_right, 0);
    	 location_img.setLayoutParams(lp);

         location_img.setOnClickListener(new View.OnClickListener() {
     	    @Override
     	    public void onClick(View v) {
     	    	try {
     	    		// Reports the address press to the analytics agent; a failure here is only
     	    		// printed, and the navigation still runs.
     	    		HashMap<String, String> brand_address = new HashMap<String, String>();
     	    		brand_address.put("Category", "brandscreen");
     	    		brand_address.put("Action", "button_press");	
     	    		brand_address.put("Label", "brand_addresspress_1");
     	    		brand_address.put("oid", brand_id+"");
     	    		MobclickAgent.onEvent(BrandActivity.this, "brand_address_press", brand_address);
     			} catch (Exception e2) {
     				e2.printStackTrace();
     			}
     	    	Intent intent = new Intent();
     			intent.setClass(getParent(), AddressActivity.class);
     			// Passes the shop location list and brand description collected from the loaded
     			// pages.
     			intent.putExtra("BRAND_ARRAY_LIST", brand_arraylist);
     			intent.putExtra("QS_VALUE", qs_value);
     			intent.putExtra("SUB_BANNER", sub_banner);
     			intent.putExtra("DESCRIPTION", brand_general_details.get("description"));
     			// Navigation pushes onto the MainActivityGroup under a random id instead of
     			// starting the activity directly.
     			MainActivityGroup activityStack = (MainActivityGroup)getParent();
     			String output = Globals.genRandomString();
     			activityStack.push(output, intent);
     	    	
     	    }

        });
        final ImageView btn_back_to_main = (ImageView)findViewById(R.id.brand_back_to_main);
        
        /**
        * Go back to the category view
        **/
       btn_back_to_main.setOnClickListener(new View.OnClickListener() {
     	    @Override
     	    public void onClick(View arg0) {
         		Intent intent = new Intent();
 				intent.setClass(BrandActivity.this, CategoryActivity.class);
 				intent.putExtra("TYPE", "CATEGORY");
 				intent.putExtra("VALUE", qs_value);
 				MainActivityGroup activityStack = (MainActivityGroup)getParent();
 				String output = Globals.genRandomString();
 				activityStack.push(output, intent);
			}
       });

      // Starts the image chain. With an empty queue the task returns null, and onPostExecute
      // neither changes a view nor starts a follow-up.
      downloadImageTask = new updateImageTask(mContext).execute();

    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		// Lets onResume restart the image queue after the activity has been stopped.
		brand_process_stopped = true;
		super.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// A first page still loading when onPause cancelled it is requested again.
		if(loadApiData != null && loadApiData.isCancelled()){
			getFromServer();
		}
		// onPause cancelled the image task. Once the activity has been paused, any images still
		// queued are fetched again by a fresh task when it resumes.
		if(this.brand_process_stopped){
			// A new task is only needed while images remain in the queue.
			if(imagelist.size() > 0)
			{
				downloadImageTask = new updateImageTask(mContext).execute();
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		// After cancel, a pending onPostExecute is not run, so no late result is applied to this
		// page; onResume asks again for a first page cancelled here.
		if(loadApiData != null && loadApiData.getStatus() != AsyncTask.Status.FINISHED){
			loadApiData.cancel(true);
		}
		if(downloadImageTask != null)
		{
			// A cancelled image task does not run onPostExecute, so the queue head is not removed
			// and the chain stops here.
			downloadImageTask.cancel(true);
			brand_process_stopped = true;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if(loadApiData != null){
			loadApiData.cancel(true);
		}
		if(downloadImageTask != null)
		{
			downloadImageTask.cancel(true);
		}
		// Both helpers are closed here; the cursors handed to startManagingCursor are also closed
		// explicitly.
		hktbo2o_database.close();
		hktbo2o_database_1.close();
		if(cursor != null){
			cursor.close();
		}
		if(guideline_cursor != null){
			guideline_cursor.close();
		}
		
		System.gc();
	}
	
	/*
	 * Prepare get data
	 */
	private void getFromServer(){
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("brand", brand_id+""));
			params.add(new BasicNameValuePair("page", page+""));
			params.add(new BasicNameValuePair("sort", sort_type+""));
			
			loadApiData = new GetDataTask(params, 
					 Globals.API_BRAND);
			loadApiData.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * The processDataGenLayout starts to process the details and puts them into arraylists,
	 * then calls the adapter
	 */
	private void processDataGenLayout(JSONObject jsonobj) {
		// All lists are cleared first, so a first page, including one from a refresh, replaces
		// earlier content instead of adding to it.
		brand_arraylist.clear();
    	brand_general_details.clear();
    	coupon_arraylist.clear();
    	unique_coupon_id.clear();
    	listDataChild.clear();
    	
    	// A null response offline shows the empty view; online it only closes the dialog.
    	if(jsonobj == null && !connected){
    		((RelativeLayout) findViewById(R.id.brand_list_empty)).setVisibility(View.VISIBLE);
    		brand_list.setVisibility(View.GONE);
    		progressDialog.dismiss();
    	}else if(jsonobj == null && connected){
    		progressDialog.dismiss();
    	}else{
			// The response needs result true and a data object; otherwise only the dialog is
			// closed.
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
	
			if(!result || data == null){
				progressDialog.dismiss();
			}
			else{
				
				/*
		         * Cache the response locally when it was fetched from the server
		         */
		        if(connected){
					// The raw response is cached with a yyyy-MM-dd HH:mm:ss timestamp; addEvent
					// replaces any row for the same brand, sort and page.
					String json_object = jsonobj.toString();
					
					/*
			         * To get current date
			         */
					
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = dateFormat.format(date);

					
						   int insert_data_result = addEvent(brand_id+"", sort_type+"", 
								   json_object, page+"",formattedDate);
	
				   // addEvent returns 0 on any database exception; the user sees an alert, and
				   // processing continues with the data.
				   if(insert_data_result == 0){
					   alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
					}
		        } /* End of connected if */
	
				if(data != null)
				{
					RelativeLayout brand_list_empty = (RelativeLayout) findViewById(R.id.brand_list_empty);
					brand_list_empty.setVisibility(View.GONE);
		    		brand_list.setVisibility(View.VISIBLE);
					
					total_coupon_counter = Globals.getJSONInt(data,"total");
					// The first page counts as the last when the total is at most ten, for example
					// a total of 8; processAdditionalData also assumes ten per page.
					if(total_coupon_counter <= 10){
						end_of_list = true;
					}
					
					brand_general_details.put("id",Globals.getJSONString(data,"id"));
					brand_general_details.put("name",Globals.getJSONString(data,"name"));
					brand_general_details.put("imgpath",Globals.getJSONString(data,"imgpath"));
					brand_general_details.put("category_id",Globals.getJSONString(data,"category_id"));
					brand_general_details.put("description",Globals.getJSONString(data,"description"));
					brand_general_details.put("banner",Globals.getJSONString(data,"banner"));
					
					sub_banner = Globals.getJSONString(data,"banner");
					// A non-empty sub banner path is queued behind any banner already waiting.
					if (sub_banner != null && !sub_banner.equals("")) {
						getSubBannerImage(Globals.getJSONString(data,"banner"));
						// If the image chain has already ended, a new task takes the sub banner.
						if (downloadImageTask != null && downloadImageTask.getStatus() == AsyncTask.Status.FINISHED) {
							downloadImageTask = new updateImageTask(mContext).execute();
						}
					}
					
		    		/**
		    		 *  Add Brand Brief Intro  
		    		 *  */
					String intro = Globals.getJSONString(data,"description");
					// Without an introduction, the whole introduction area is hidden.
					if(!intro.equals("")){
			    		TextView intro_tv = (TextView)findViewById(R.id.brand_introduction_area);
			    		intro_tv.setText(intro);
		    		}else{
			    		RelativeLayout intro_rl = (RelativeLayout)findViewById(R.id.brand_introduction);
		    			intro_rl.setVisibility(View.GONE);
		    		}
		    		
					JSONArray locationArray = Globals.getJSONArray(data, "location");
		 
					if (locationArray != null && locationArray.length() > 0) {
		        	for(int k = 0; k < locationArray.length(); k++){
		        		HashMap<String, String> hm_shop = new HashMap<String, String>();

		        		JSONObject item = Globals.getJSONObject(locationArray, k);
		        		
		        		hm_shop.put("shop_contact", Globals.getJSONString(item, "contact"));
		        		hm_shop.put("shop_address", Globals.getJSONString(item, "address"));
		        		hm_shop.put("shop_longitude", Globals.getJSONString(item, "longitude"));
		        		hm_shop.put("shop_latitude", Globals.getJSONString(item, "latitude"));

		        		
		        		// The list was cleared above, so inserting at k appends in response order.
		        		brand_arraylist.add(k,hm_shop);
			        	
		        	}
					}
					/*
					 * Coupon array
					 */
					JSONArray couponArray = Globals.getJSONArray(data, "coupon");
		
					// With no coupons, the empty view replaces the list and the method returns
					// before building the adapter or checking the guideline.
					if (couponArray == null || couponArray.length() <= 0) {
		    			brand_list_empty.setVisibility(View.VISIBLE);
			    		brand_list.setVisibility(View.GONE);
			    		progressDialog.dismiss();
		    			return;
		    			
					}else{	    	
			    		// counter advances only for kept coupons, which keeps coupon_arraylist,
			    		// unique_coupon_id and listDataChild aligned.
			    		int counter = 0;
				    	for(int m = 0;m < couponArray.length();m++){
				    		HashMap<String, String> hm_coupon = new HashMap<String, String>();
				    		
				    		JSONObject item = Globals.getJSONObject(couponArray, m);
				    		/*
				    		 * Skip the coupons that have already expired
				    		 */
			    	    	
				    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    		Date expire_date;
				    		Date current_date;
				    		current_date = null;
				    		try {
								
				    			//Comparing the current time with the date that they have given
				    			expire_date = simpleDateFormat.parse(Globals.getJSONString(item, "expirytime"));
				    			current_date = new Date();
	
				    			// Only coupons whose expiry lies strictly after now are kept; one
				    			// expiring at this very moment is dropped.
				    			if(expire_date.compareTo(current_date) > 0){
						    		hm_coupon.put("coupon_id", Globals.getJSONString(item, "id"));
						    		hm_coupon.put("coupon_name", Globals.getJSONString(item, "name"));
						    		hm_coupon.put("coupon_type", Globals.getJSONString(item, "type"));
						    		hm_coupon.put("coupon_starttime", Globals.getJSONString(item, "starttime"));
						    		hm_coupon.put("coupon_expirytime", Globals.getJSONString(item, "expirytime"));
						    		hm_coupon.put("coupon_discount_price", Globals.getJSONString(item, "discount_price"));
						    		hm_coupon.put("coupon_download_count", Globals.getJSONString(item, "download_count"));
						    		hm_coupon.put("coupon_discount_ratio", Globals.getJSONString(item, "discount_ratio"));
						    		hm_coupon.put("coupon_imgpath", Globals.getJSONString(item, "imgpath"));
						    		hm_coupon.put("coupon_limit", Globals.getJSONString(item, "limit"));
						    		
				    		    	JSONArray tncArray = Globals.getJSONArray(item, "tnc_list");
				    		    	
				    		    	// One slot per term; an entry that fails to read stays null.
				    		    	String[] tnc = new String[tncArray != null ? tncArray.length() : 0];
				    					if (tncArray != null && tncArray.length() != 0) {
				    			        	for(int t = 0;t < tncArray.length();t++){
				    							try {
				    				        		/*
				    				        		 * The coupon details go into the linked hashmap as key,
				    				        		 * the tnc strings as the children of the expandable list view
				    				        		 */
				    				        		tnc[t] = tncArray.getString(t);
				    							
				    							} catch (Exception e) {
													e.printStackTrace();
												}
				    			        	}
				    	
				    					}
				    				
				    						coupon_arraylist.add(counter, hm_coupon);
				    			    	
			    						unique_coupon_id.add(counter, Integer.parseInt(Globals.getJSONString(item, "id")));
				    						// The map just added is itself the key, so the adapter
				    						// can look up the terms from the group entry.
				    						listDataChild.put(coupon_arraylist.get(counter), tnc);
				    					counter++;
				    			    
				    				}
	
							   } catch (Exception e) {
								   e.printStackTrace();
							   }

						
				    	}
		        	}  //End of else
					
		    	} /*End of Processing Data*/
	
				if(data != null) {
					
					// A new adapter is built each time, given the same list and map instances this
					// method filled.
					adapter = new BrandListAdapter(getParent(), brand_general_details, brand_arraylist, coupon_arraylist, listDataChild, qs_value);
				
					brand_list.setAdapter(adapter);
	
					
					brand_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
		
						@Override
						public void onGroupExpand(int groupPosition) {
							HashMap<String, String> hmap = new HashMap<String, String>();
							// The group position indexes coupon_arraylist, the same order the
							// adapter was given.
							hmap = coupon_arraylist.get(groupPosition);
							try {
								HashMap<String, String> brand_coupon_expand = new HashMap<String, String>();
								brand_coupon_expand.put("Category", "brandscreen");
								brand_coupon_expand.put("Action", "item_press");	
								brand_coupon_expand.put("Label", "brand_couponexpand_1");
								brand_coupon_expand.put("oid", hmap.get("coupon_id"));
								MobclickAgent.onEvent(BrandActivity.this, "expand_coupon_press", brand_coupon_expand);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							/*
				        	 * Keep only one group expanded at a time
				        	 */
				        	int len = adapter.getGroupCount();
					        for (int i = 0; i < len; i++) {
					            if (i != groupPosition) {
					            	brand_list.collapseGroup(i);
					            }
					        }
							
						}
		
					});
				
					// Reads column 1 of every guideline row and keeps the last value; with no rows
					// the value stays empty and no overlay appears.
					guideline_cursor = getFromLocalForGuideline();
					if(guideline_cursor != null){
						String guide_p5 = "";
						while (guideline_cursor.moveToNext()) {
				            
				            try {
				            	guide_p5 = guideline_cursor.getString(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
				            
				        }
						// The overlay appears only while the stored flag is the string false;
						// updateGuidelineTable sets it to true after the first touch.
						if(guide_p5.equals("false")){
							invoke_guideline_p5();
						}
					}
				
					progressDialog.dismiss();
					
				}else{
					progressDialog.dismiss();
				}
			}
    	}
	}
	
	/**
	 * Appends the next page of coupons and shop locations to the current lists. isLoading is
	 * cleared only after a page with coupons; a null response or a page without coupons sets
	 * can_continue to false instead, which stops paging until a refresh.
	 */
	public void processAdditionalData(JSONObject jsonobj) {
		if(jsonobj != null){
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			//data result validation
			if(result && data != null)
			{
				/*
		         * Cache the response of this page locally
		         */
				if(connected){
					// Each further page is cached under its own page number, so offline paging can
					// read it back.
					String json_object = jsonobj.toString();
					
					/*
			         * To get current date
			         */
					
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = dateFormat.format(date);

					
						   int insert_data_result = addEvent(brand_id+"", sort_type+"", 
								   json_object, page+"",formattedDate);
	
					   if(insert_data_result == 0){
						   alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
						}
					
		        }	
				if(data != null){
					RelativeLayout brand_list_empty = (RelativeLayout)findViewById(R.id.brand_list_empty);
					brand_list_empty.setVisibility(View.GONE);
		    		brand_list.setVisibility(View.VISIBLE);
		    		// Shop entries of this page go after the ones already listed.
		    		int list_length = brand_arraylist.size();
					total_coupon_counter = Globals.getJSONInt(data,"total");
					// Each page holds ten coupons: with page 3 the limit is 30, so a total of 25
					// marks the end.
					int additional_page = Globals.getJSONInt(data,"page");
					int total_number_of_brand = 10 * additional_page;
					if(total_coupon_counter <= total_number_of_brand){
						end_of_list = true;
					}
	
					// Brand details are overwritten with this page's values.
					brand_general_details.put("id",Globals.getJSONString(data,"id"));
					brand_general_details.put("name",Globals.getJSONString(data,"name"));
					brand_general_details.put("imgpath",Globals.getJSONString(data,"imgpath"));
					brand_general_details.put("category_id",Globals.getJSONString(data,"category_id"));
					brand_general_details.put("description",Globals.getJSONString(data,"description"));
					brand_general_details.put("banner",Globals.getJSONString(data,"banner"));
	
					JSONArray locationArray = Globals.getJSONArray(data, "location");
					if (locationArray != null && locationArray.length() > 0) {
		        	for(int k = 0;k < locationArray.length();k++){
		        		HashMap<String, String> hm_shop = new HashMap<String, String>();

		        		JSONObject item = Globals.getJSONObject(locationArray, k);
		        		
		        		hm_shop.put("shop_contact", Globals.getJSONString(item, "contact"));
		        		hm_shop.put("shop_address", Globals.getJSONString(item, "address"));
		        		hm_shop.put("shop_longitude", Globals.getJSONString(item, "longitude"));
		        		hm_shop.put("shop_latitude", Globals.getJSONString(item, "latitude"));

		        		brand_arraylist.add(list_length + k,hm_shop);
			        	
		        	}
					}
					
					
					JSONArray couponArray = Globals.getJSONArray(data, "coupon");
	
					if (couponArray != null && couponArray.length() > 0) {
			    		
			    		int counter = 0;
			    		
				    	// Size is taken before the loop; kept coupons are appended at that size
				    	// plus counter.
				    	int coupon_arraylist_size = coupon_arraylist.size();
				    	for(int m = 0;m < couponArray.length();m++){
				    		
				    	
				    		HashMap<String, String> hm_coupon = new HashMap<String, String>();
				    	
				    		JSONObject item = Globals.getJSONObject(couponArray, m);
		        	  	 	/*
		        	 	 	 * Skip expired coupons and coupons already in the list
		        	 	 	 */
			    	    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    		Date expire_date;
				    		Date current_date;
				    		current_date = null;
				    		
				    		try {
								
				    			//Comparing the current time with the date that they have given
				    			expire_date = simpleDateFormat.parse(Globals.getJSONString(item, "expirytime"));
				    			current_date = new Date();
	
				    			// Skips expired coupons and ids already listed; an id that is not
				    			// a number throws, is caught below, and the coupon is dropped.
				    			if((expire_date.compareTo(current_date) > 0) && !unique_coupon_id.contains(Integer.parseInt(Globals.getJSONString(item, "id")))){
						    		hm_coupon.put("coupon_id", Globals.getJSONString(item, "id"));
						    		hm_coupon.put("coupon_name", Globals.getJSONString(item, "name"));
						    		hm_coupon.put("coupon_type", Globals.getJSONString(item, "type"));
						    		hm_coupon.put("coupon_starttime", Globals.getJSONString(item, "starttime"));
						    		hm_coupon.put("coupon_expirytime", Globals.getJSONString(item, "expirytime"));
						    		hm_coupon.put("coupon_discount_price", Globals.getJSONString(item, "discount_price"));
						    		hm_coupon.put("coupon_download_count", Globals.getJSONString(item, "download_count"));
						    		hm_coupon.put("coupon_discount_ratio", Globals.getJSONString(item, "discount_ratio"));
						    		hm_coupon.put("coupon_imgpath", Globals.getJSONString(item, "imgpath"));
						    		hm_coupon.put("coupon_limit", Globals.getJSONString(item, "limit"));
						    		
				    		    	JSONArray tncArray = Globals.getJSONArray(item, "tnc_list");
				    		    	String[] tnc = new String[tncArray != null ? tncArray.length() : 0];
				    		    	
				    		    	if (tncArray != null && tncArray.length() != 0) {
				    			        	for(int t = 0;t < tncArray.length();t++){
				    							try {
				    				        		/*
				    				        		 * The coupon details go into the linked hashmap as key,
				    				        		 * the tnc strings as the children of the expandable list view
				    				        		 */
				    				        		tnc[t] = tncArray.getString(t);
				    							
				    							} catch (Exception e) {
													e.printStackTrace();
												}
				    			        	}
				    	
				    					}

				    						coupon_arraylist.add(coupon_arraylist_size + counter, hm_coupon);
				    		    	
				    						unique_coupon_id.add(coupon_arraylist_size + counter, Integer.parseInt(Globals.getJSONString(item, "id")));
				    						listDataChild.put(coupon_arraylist.get(coupon_arraylist_size + counter), tnc);
				    					
				    					counter++;
				    			    
				    				}
	
							   } catch (Exception e) {
								   e.printStackTrace();
							   }
				    		
						
				    	} //End of for loop
				    	// Refreshes the existing adapter; isLoading is cleared only on this path.
				    	adapter.notifyDataSetChanged();
			    		isLoading = false;
		    			
					}else{						
			    		can_continue = false;
					}	
				}//End of if data
			}//End of if result
		}else{
			// A null response, for example from a failed request, stops paging.
			can_continue = false;
		}
		// The dialog shown by the scroll trigger is closed on every path.
		progressDialog.dismiss();
	} 
	
	/**
	 * Same parameters as getFromServer but with the raised page; the task is not stored, so the
	 * lifecycle methods never cancel it.
	 */
	public void callApiAdditional(){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pt", pt));
		params.add(new BasicNameValuePair("brand", brand_id+""));
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("sort", sort_type+""));
		
		new GetAdditionalDataTask(params, Globals.API_BRAND).execute();
	}
	
	/**
	 * Method to add event.
	 * Stores the page data in the local database
	 * */
	
	public int addEvent(String brand_label_id,String brand_type,String json_data,String page_num,String created_at){
		// brand_type holds the sort type. Returns 1 once the row is stored, 0 if the delete or
		// insert threw.
		SQLiteDatabase db;
		int i = 0;
		try{
			// The delete and the insert run as separate statements; if the insert throws, the old
			// row is already gone and 0 is returned.
			db = hktbo2o_database.getWritableDatabase();
			
			/* Delete existing id_sort_type_page if it is available */
			String sql = "DELETE from brand_page WHERE brand_label_id = ? AND brand_type = ? AND page_num = ?";
			db.execSQL(sql, new Object[]{brand_label_id, brand_type, page_num});
			
			ContentValues values = new ContentValues();
			values.put("brand_label_id", brand_label_id);
			values.put("brand_type", brand_type);
			values.put("json_data", json_data);
			values.put("page_num", page_num);
			values.put("created_at", created_at);
			db.insertOrThrow("brand_page", null, values);
			
			i = 1;
		}catch(Exception e){
			
		}
		return i;
	}
	
	/**
	 * Looks up the cached response for the current brand, sort type and page. The cursor is also
	 * stored in the shared field and handed to startManagingCursor, which ties it to the activity
	 * lifecycle.
	 */
	private Cursor getFromLocal(){
		
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();

    	cursor = db.query("brand_page", FROM, WHERE, new String[]{
    			brand_id+"",
    			sort_type+"",
    			page +""
    			}, null, null, ORDER_BY);
    	startManagingCursor(cursor);
    	
		return cursor;
	}
	
	/**
	 * Walks every row and keeps the last one whose json_data parses; rows that fail are skipped,
	 * and an empty or null cursor gives null. The cursor is left after its last row, so a second
	 * call on it returns null.
	 */
	private JSONObject getJsonObject(Cursor cursor){
		JSONObject jsonobj;
		
		if(cursor == null){
			jsonobj = null;

		}else{
			jsonobj = null;
			while(cursor.moveToNext()){
				try {
					jsonobj = new JSONObject(cursor.getString(1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return jsonobj;
	}
	
	/**
	 * Error alert
	 * */
	public void alert_dialog(String title,String message){
		// Built on the parent activity because this one is embedded in the activity group.
		AlertDialog alertDialog = new AlertDialog.Builder(this.getParent())
		
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.Common_confirm, null)
		.create();
		
		alertDialog.show();
	}
	
	/**
	 * Set once the activity has been paused or stopped; onResume uses it to restart the image queue.
	 */
	private boolean brand_process_stopped = false;

	/**
	 * Integer division happens before the float conversion: width 720 gives 720*178/1080 = 118,
	 * stored as the string 118.0.
	 */
	private void getBannerImage(String image_path) {
		float targeted_height = ((width * 178) / 1080);
		float targeted_width = width;
		HashMap<String, String> hm = new HashMap<String, String>();

		hm.put("image_path", image_path);
		hm.put("img_type", "BANNER");
		hm.put("targeted_width", targeted_width+"");
		hm.put("targeted_height", targeted_height+"");
		imagelist.add(hm);
	}

	private void getSubBannerImage(String image_path) {
		// Double division: width 1080 and height 1920 give a target of 978.0 by 246.0.
		double targeted_height = ((height * 246) / 1920.0);
		double targeted_width = ((width * 978) / 1080.0);

		HashMap<String, String> hm = new HashMap<String, String>();

		hm.put("image_path", image_path);
		hm.put("img_type", "SUBBANNER");
		hm.put("targeted_width", targeted_width+"");
		hm.put("targeted_height", targeted_height+"");
		imagelist.add(hm);
	}

	/**
	 * Keeps the first bitmap stored under a key; a later one for the same path is ignored.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (BrandActivity.getBitmapFromMemCache(key) == null) {
			BrandActivity.brandListImageCache.put(key, bitmap);

		}
	}
	
	public static Bitmap getBitmapFromMemCache(String key) {
		return BrandActivity.brandListImageCache.get(key);
	}
	
	/**
	 * Loads the head of imagelist in the background and shows it in onPostExecute, then starts a
	 * new task while entries remain, so images load strictly one after another.
	 */
	private class updateImageTask extends AsyncTask<String, Void, Bitmap>{
		 
		private Context context;
		private updateImageTask(Context mcontext) {
			context =  mcontext;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {

			Bitmap bitmap = null;

			// With an empty queue the result is null and onPostExecute does nothing.
			if(((BrandActivity)context).imagelist.size() == 0){
				bitmap = null;
			}else{
				HashMap<String, String> hm = ((BrandActivity)context).imagelist.get(0);
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				
				// The sizes arrive as strings; the later int casts truncate, so 118.0 becomes 118.
				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double.parseDouble(targeted_height_str);
				
				String imagePath = hm.get("image_path");
				int loaded_bitmap_0 = 0;

				if (imagePath != null && !imagePath.equals("")) {
					Bitmap icon = getBitmapFromMemCache(imagePath);
					InputStream instream = null;
					// On a memory hit a scaled copy is returned, and the cached bitmap keeps its
					// size.
					if (icon != null) {
						bitmap = Bitmap.createScaledBitmap(icon,(int) targeted_width, (int) targeted_height, false);

					}else{
						/*
						 * Loading the image from SD card
						 */
						String full_image_path = imagePath;
						// The disk lookup uses the last path segment, with a fixed suffix
						// appended, in the external storage root.
						int index = full_image_path.lastIndexOf("/");
						String file_name = full_image_path.substring(index + 1);
						
						File path = Environment.getExternalStorageDirectory();
					    File imagefile = new File(path, file_name + "123");
					    
					   try {

						   FileInputStream fis = new FileInputStream(imagefile);
						   Bitmap bitmap1 = BitmapFactory.decodeStream(fis);
						   fis.close();
				           bitmap = Bitmap.createScaledBitmap(bitmap1,(int) targeted_width, (int) targeted_height, false);                      

					    } catch (FileNotFoundException fnfe) {
					    	 fnfe.printStackTrace();
					    	
					    	 // Only a missing file leads to a download, and only when the activity
					    	 // saw a connection at creation.
					    	 if(loaded_bitmap_0 == 0 && icon == null && connected){
						    	  try {
										HttpGet httprequest = new HttpGet(imagePath);
										HttpClient httpclient = new DefaultHttpClient();
										HttpResponse response = httpclient.execute(httprequest);
										HttpEntity entity = response.getEntity();
										// The buffered entity holds the whole body in memory, so
										// the stream stays readable after the connection manager
										// is shut down on the next line.
										BufferedHttpEntity b_entity = new BufferedHttpEntity(
										entity);
										instream = b_entity.getContent();
										httpclient.getConnectionManager().shutdown();
									
								  } catch (Exception e) {
									e.printStackTrace();
							  }
				  
								// A failed request leaves instream null and the stock image is
								// used; a body that does not decode leaves the result null.
								if(instream != null){
									icon = BitmapFactory.decodeStream(instream);
	
									if(icon != null){
										bitmap = Bitmap.createScaledBitmap(icon,
												(int) targeted_width, (int) targeted_height, false);
									}
									
									
								}else{
									/*
									 * Fall back to the stock image
									 * for both banner and sub_banner
									 */
									
									if(hm.get("img_type").equals("BANNER")){
										
										// The stock header is scaled with the same integer formula
										// as getBannerImage.
										BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.header_bg_0);
										float banner_height = ((width * 178) / 1080);
										float banner_width = (float) width;
						
										bitmap = Bitmap
												.createScaledBitmap(bd.getBitmap(),
														(int) banner_width, (int) banner_height,
														false);
									}else if(hm.get("img_type").equals("SUBBANNER")){
										BitmapDrawable sub_banner_image = (BitmapDrawable) getResources().getDrawable(R.drawable.banner_sample);
										double newMainMenuWidth = (width * 978) / 1080.0;
										double newMainMenuHeight = (height * 246) / 1920.0;
										
										bitmap = Bitmap
												.createScaledBitmap(sub_banner_image.getBitmap(),
														(int) newMainMenuWidth, (int) newMainMenuHeight,
														false);
									}
								}
					    	 }else{
					    		 fnfe.printStackTrace();
					    	 }

						} catch (IOException e) {
							e.printStackTrace();									
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}//End of else (If not found in lruCache)
				}else{
					/*
					 * When the banner path is "", use the default banner
					 */
					 if ((imagePath != null && imagePath.equals("")) && (hm.get("img_type").equals("BANNER"))) {
						 
							BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.header_bg_0);

							bitmap = Bitmap.createScaledBitmap(d.getBitmap(),(int) targeted_width, (int) targeted_height, false);
					 }
					
				}
				
			}

			return bitmap;

		}
		
		@Override
		protected void onPostExecute(Bitmap d){
			// The head is removed here on the UI thread, after doInBackground has read it.
			if(((BrandActivity)context).imagelist.size() > 0){
				HashMap<String, String> hm = ((BrandActivity)context).imagelist.get(0);
				((BrandActivity)context).imagelist.remove(0);
				
				String img_type = hm.get("img_type");
				String imagePath = hm.get("image_path");
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				
				
				// These locals shadow the activity's width and height and hold the entry's target
				// size.
				double width = Double.parseDouble(targeted_width_str);
				double height = Double.parseDouble(targeted_height_str);
	
				// With no bitmap: the stock header for a BANNER; for a SUBBANNER, a cached bitmap
				// for the path if present, otherwise the stock sample image.
				if (d == null) {
					if (img_type.equals("BANNER")) {
						BitmapDrawable bd = (BitmapDrawable) ((BrandActivity)context).getResources().getDrawable(R.drawable.header_bg_0);
						float banner_height = (float) height;
						float banner_width = (float) width;
						Bitmap resizedBanner = Bitmap.createScaledBitmap(bd.getBitmap(),
														(int) banner_width, (int) banner_height,
														false);
						Drawable banner_drawable = new BitmapDrawable(((BrandActivity)context).getResources(), resizedBanner);
	
						((BrandActivity)context).holder.mainBanner	.setBackgroundDrawable(banner_drawable);
					}
	
					if (img_type.equals("SUBBANNER")) {
						float banner_height = (float) height;
						float banner_width = (float) width;
						Bitmap resizedBanner ;
						if(imagePath != null && !imagePath.equals("") && getBitmapFromMemCache(imagePath) != null){
							Bitmap sub_banner_cache = getBitmapFromMemCache(imagePath);
							resizedBanner = Bitmap.createScaledBitmap(sub_banner_cache,
									(int)banner_width, (int)banner_height,
									false);
						}else{
							BitmapDrawable bd = (BitmapDrawable) ((BrandActivity)context).getResources().getDrawable(R.drawable.banner_sample);
	
							resizedBanner = Bitmap.createScaledBitmap(bd.getBitmap(),
															(int) banner_width, (int) banner_height,
															false);
						}
	
						((BrandActivity)context).holder.thumbnail.setImageBitmap(resizedBanner);
					}
	
				} else {
					
					if (img_type.equals("BANNER")) {
						Drawable drawable_banner = new BitmapDrawable(((BrandActivity)context).getResources(), d);
						
						((BrandActivity)context).holder.mainBanner	.setBackgroundDrawable(drawable_banner);
					}
	
					if (img_type.equals("SUBBANNER")) {
						((BrandActivity)context).holder.thumbnail.setImageBitmap(d);
					}
					// Any non-null result, stock fallbacks included, is put in the memory cache
					// under its path if absent and handed to WriteImageToFile.
					addBitmapToMemoryCache(imagePath, d);
					
					WriteImageToFile witf = new WriteImageToFile(imagePath, d, "brand", context);
					witf.execute();
				}
			}
			
			// Continues the chain; a cancelled task never reaches this point.
			if(((BrandActivity)context).imagelist.size() > 0){
				downloadImageTask = new updateImageTask(context).execute();
			}

		} 
	}
	
	/*
	 * Preparing variable store for the guide p5
	 */
	String[] FROM_1 = {"_id", "guideline_read_p5"};
	
	String ORDER_BY_1 = "_id ASC";
	private WindowManager wm_brand;
	private View myView_brand;
	/**
	 * Shows the guideline overlay of this page
	 * */
	public void invoke_guideline_p5(){
		
		 // A full-screen translucent overlay window that takes no focus and lets touches outside
		 // it pass through.
		 WindowManager.LayoutParams guideline_params = new WindowManager.LayoutParams(
		 WindowManager.LayoutParams.FILL_PARENT, // this is the width of the widget
		 WindowManager.LayoutParams.FILL_PARENT, // this is the height of the widget
		 WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, // Priority level of the widget
		 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
		 WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
		 PixelFormat.TRANSLUCENT); // This determines the background of the window
		 wm_brand = (WindowManager) getSystemService(WINDOW_SERVICE);
		 
		 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myView_brand = inflater.inflate(R.layout.guideline_p5, null);
		 ImageView imgView1 = (ImageView) myView_brand.findViewById(R.id.guide_p5_instruction1);
		 // The instruction offset scales 500 px at 1080 width; a width of 720 gives 333.
		 int padding_top = (width*500)/1080;
		 imgView1.setPadding(0, padding_top, 0, 0);
		    
		 // Any touch removes the overlay and marks it read; returning false leaves the touch
		 // unconsumed.
		 myView_brand.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					wm_brand.removeView(myView_brand);
		    		myView_brand.setVisibility(View.GONE);
		    		
    		    	updateGuidelineTable();

				}catch(Exception ex){
				 ex.printStackTrace();
				}
				 return false;	
			}
		 });

		 wm_brand.addView(myView_brand, guideline_params);

	}
	
	/**
	 * Reads every guideline row through the second helper; it also overwrites the shared cursor
	 * field.
	 */
	private Cursor getFromLocalForGuideline(){
		
		SQLiteDatabase db = hktbo2o_database_1.getReadableDatabase();

    	cursor = db.query("guideline", FROM_1, null, null, null, null, ORDER_BY_1);
    	startManagingCursor(cursor);
		return cursor;
	}
	
	/**
	 * Marks the guideline of this page as read
	 * */
	public int updateGuidelineTable(){
		SQLiteDatabase db;
		int i = 0;
		try{
			db = hktbo2o_database_1.getWritableDatabase();

			String sql;
			
			// No WHERE clause, so every guideline row is marked read.
			sql = "UPDATE guideline SET guideline_read_p5 = 'true'";
			
			db.execSQL(sql);
			i = 1;
		}catch(Exception e){

		}
		return i;
	}

	/*
	 * Re-assign image size to the drawable
	 */
	private Drawable resize(Drawable image, int height, int width) {
	    // The drawable must be a BitmapDrawable; height comes before width in the parameters.
	    Bitmap bitmapOrig = ((BitmapDrawable)image).getBitmap();
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrig, width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
	
	/**
	 * Fetches a further page; its result always goes to processAdditionalData, which handles null.
	 */
	private class GetAdditionalDataTask extends AsyncTask<String, Void, JSONObject>{

		List<NameValuePair> params;
		String api;
		public GetAdditionalDataTask(List<NameValuePair> pm, String url){
			this.params = pm;
			this.api = url;
		}
		
		@Override 
		protected JSONObject doInBackground(String... arg0) {
			// Runs off the UI thread; mContext is the activity itself.
			JSONObject jsonobj = Globals.getData(mContext, api, params);
			return jsonobj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			processAdditionalData(jsonobj);
		} 

	}
	/*
	 * Async task loading the first page
	 */
	private class GetDataTask extends AsyncTask<String, Void, JSONObject>{

		List<NameValuePair> params;
		String api;
		public GetDataTask(List<NameValuePair> pm, String url){
			this.params = pm;
			this.api = url;
		}
		
		@Override 
		protected JSONObject doInBackground(String... arg0) {
			JSONObject jsonobj = Globals.getData(mContext, api, params);
			return jsonobj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			// The pull-to-refresh indicator closes before the page is processed, whether or not
			// the request succeeded.
			brand_list.onRefreshComplete();
			
			processDataGenLayout(jsonobj);
		}

	}
	
	private void layoutBeforeLoadData(){

		// A passed-in banner is only queued; the header keeps its layout background until the
		// image task sets it.
		if(banner != null && !banner.equals("")){
			getBannerImage(banner);
		}else{
			/*
			 * Still use the default one
			 */
			header_banner = getResources().getDrawable(R.drawable.header_bg_0);
			
	    	double newMenuBackgroundHeight = (width*178)/1080.0;
	    	int newMenuBackgroundWidth = width;
	    	Drawable dBackground = resize(header_banner, (int)newMenuBackgroundHeight, newMenuBackgroundWidth);
	        
	    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.brand_header_title);
	        rl.setBackgroundDrawable(dBackground);
	        // The click-through to the web page is attached only to the stock header, not to a
	        // loaded banner.
	        rl.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	/*
	    	    	 * Open up the link, if user clicks on the banner 
	    	    	 */
	    	    	
					try {
						HashMap<String, String> banner = new HashMap<String, String>();
						banner.put("Category", "common");
						banner.put("Action", "banner_click");	
						banner.put("Label", "banner_click");
						banner.put("oid", null);
						MobclickAgent.onEvent(BrandActivity.this, "banner_click", banner);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    	    
	    	      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.travel-portal.example/login.html"));
	    	      startActivity(browserIntent);
	    	    }
	    	});
		}
		

    	// The sample image is a placeholder, replaced by the image task once a sub banner loads.
    	Drawable sub_banner_image = getResources().getDrawable(R.drawable.banner_sample);
    	double newMainMenuWidth = (width * 978) / 1080.0;
    	double newMainMenuHeight = (height * 246) / 1920.0;
    	
    	Drawable resizedSubBanner = resize(sub_banner_image, (int) newMainMenuHeight, (int) newMainMenuWidth);
		
		ImageView image = (ImageView)findViewById(R.id.brand_imageView1);
		image.setImageDrawable(resizedSubBanner);
		// The shadow strip is 37 px high at 1080 width and spans the full width.
		double shadow_height = (width*37)/1080.0;
    	double shadow_width = width;
        Drawable shadow = getResources().getDrawable(R.drawable.footer_bg_shadow);
    	Drawable resizedShadow = resize(shadow, (int)shadow_height, (int)shadow_width);
        
    	ImageView img = (ImageView)findViewById(R.id.brand_bg_shadow);
        img.setImageDrawable(resizedShadow);

	}

	private void easyTrackerAction(String category, String action, String label, Object value){
		// value must be a Long or null; null sends 0, and any other type fails the cast.
		long tracker_value = 0L;
		if (value != null) {
			tracker_value = (Long) value;
		}
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
				.createEvent(category,        // Event category (required)
						action,           // Event action (required)
						label,       // Event label
						tracker_value)            // Event value 
						.build()
				);
	}
	
}
