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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dortario.hktbvalueoffer.CategoryListAdapter.CategoryItem;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.PullToRefreshCategoryListView;
import com.dortario.hktbvalueoffer.common.PullToRefreshCategoryListView.OnRefreshListener;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on being hosted by a MainActivityGroup whose own parent is a TabActivity: onCreate, the
 * dialogs and every navigation cast getParent() or getParent().getParent(), so starting it any
 * other way fails at those casts.
 */
public class CategoryActivity extends Activity {

	public Context mContext;
	/**
	 * Static, so it is shared by every instance and outlives this one. onCreate sets it to
	 * QS_value (1 to 6). The left picker can later set it to a sub-category id such as 11 or 22.
	 * It is sent as the "category" request parameter and is the first part of the local cache key.
	 */
	private static int currentCategory = 0;
	private PullToRefreshCategoryListView category_list;
	private CategoryListAdapter adapter;
	/**
	 * Rows shown by the adapter. BODY image entries are queued in the same order the rows are
	 * added, which is what lets updateImageTask fill row downloadImageCounter with the image at
	 * the head of the queue.
	 */
	private List<CategoryItem> categoryList;
	
	private View myView_category;
	private WindowManager wm_category;
	private Drawable bd,button_1,button_2,button_3,button_4,button_5,button_6;
	private ImageView img1,img2,img3,img4,img5,img6;
	/**
	 * holder.thumbnail is the header RelativeLayout; updateImageTask reaches it through this field
	 * to set the banner background and its click handler.
	 */
	private LayoutHolder holder;
	private AsyncTask<String, Void, Bitmap> downloadImageTask;
	/**
	 * Shared with GlobalResources and keyed by image URL. Bitmaps stored here are the decoded
	 * originals, and they are rescaled each time they are read back.
	 */
	public static LruCache<String, Bitmap> categoryListImageCache; 
	/**
	 * FIFO queue of images still to load. Each map holds id, title, description, image_path,
	 * img_type ("BANNER" or "BODY"), targeted_width, targeted_height and banner_link.
	 * updateImageTask reads entry 0 in the background and removes it in onPostExecute.
	 */
	private ArrayList<HashMap<String,String>> category_imagelist;
	private Cursor cursor,guideline_cursor;
	private Database hktbo2o_database,hktbo2o_database_1;
	/**
	 * connected is assigned only in onCreate, so a change in network state later in the life of
	 * this screen does not switch it between the server and cache paths.
	 */
	private static NetworkConnection nc;
	private static Boolean connected;
	private String QS_type = "";
	/**
	 * Top category 1 to 6 from the intent, 0 if the extra is missing. It picks the highlighted top
	 * button, the footer background, the left label, the picker choices, and the QS_VALUE extra
	 * passed on when a row is opened.
	 */
	private int QS_value = 0;
	private ProgressDialog progressDialog;
	private boolean isCategory = true;
	/**
	 * 1-based page number sent to the server and used in the cache key. Scrolling to the end adds
	 * one, refresh and the pickers reset it to 1, and onPause takes one back if a next-page
	 * request is still unfinished.
	 */
	private int page = 1;
	/**
	 * Sent as "sort". The right picker sets 0, 1 or 3. The value 4 switches GetDataTask and
	 * setRightSubMenuAction to the coupon parser and blocks scroll paging.
	 */
	private int sort_type = 0;
	/**
	 * Taken from data.total of the first page; processAdditionalData compares it with the server's
	 * page number times 10 to decide when the list has ended.
	 */
	private int total_brand_counter = 0;
	private boolean initial_spinner_sp1 = true;
	private boolean initial_spinner_sp2 = true;
	private String pt = "";
	private CharSequence[] choiceList;
	private Drawable line,dArrow;
	/**
	 * Static second part of the cache key. The left picker sets it to "ALL" or a sub-category
	 * name, and the right picker overwrites it with a sort name, so the key combines the category
	 * with whichever picker was used last.
	 */
	private static String type = "ALL";
	
	/**
	 * Snapshot of the last onScroll call; isScrollCompleted reads these fields when the scroll
	 * state changes.
	 */
	private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentScrollState = 0;
	private int total_counter = 0;
	/**
	 * Cleared when a next page comes back empty or null, or is missing offline, which stops
	 * paging. Refresh and both pickers set it back to true.
	 */
	private boolean can_continue = true;
	/**
	 * Device size in pixels. Most sizes on this screen are width*N/1080, which scales a layout
	 * measured on a 1080-pixel-wide screen to this device.
	 */
	private int width_category = 0;
	private int height_category = 0;
	private String banner = "";
	private String banner_link = "";
	/**
	 * Set once the server's total shows that no further page exists; isScrollCompleted then stops
	 * asking for pages.
	 */
	private boolean end_of_list = false;
	/**
	 * Index in categoryList of the next BODY row to receive an image; it advances once per BODY
	 * queue entry, whether or not a bitmap was found.
	 */
	private int downloadImageCounter = 0;
	private static int currentMall = 0;
	/**
	 * Brand ids already shown, kept the same length and order as categoryList, so
	 * processAdditionalData can drop brands repeated in a later page.
	 */
	private ArrayList<Integer> unique_category_id;
	/**
	 * Set by onStop so that onResume knows the image chain may have been cut off and restarts it.
	 */
	private boolean category_process_stopped = false;
	private TextView mRefreshViewText;
	private RelativeLayout rl;
	
	/**
	 * Handles of the running requests, kept so onPause and onDestroy can cancel them.
	 */
	private AsyncTask<String, Void, JSONObject> loadApiData;
	private AsyncTask<String, Void, JSONObject> loadSpinnerApiData;
	private AsyncTask<String, Void, JSONObject> loadSpinnerAdditionalApiData;
	/**
	 * WHERE selects one cached page by category, type and page number. addEvent deletes with the
	 * same clause before inserting, so this class leaves one row per key.
	 */
	String[] FROM = { "_id", "json_data"};
    String WHERE = "current_category = ? AND category_type = ? AND page_num = ?";
    String ORDER_BY = "_id ASC";
    
    /**
     * Columns of the guideline table; the flag in column 1 decides whether the overlay built by
     * invoke_guideline_p4 is shown.
     */
    String[] FROM_1 = { "_id", "guideline_read_p4"};
    String ORDER_BY_1 = "_id ASC";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated through the parent activity's inflater and then set as this
		// activity's content.
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.activity_category, null);
		setContentView(viewToLoad);
        
        Globals.is_in_index = false;
        mContext = this;
        hktbo2o_database = new Database(this);
        // Two helper instances: hktbo2o_database serves the category_page cache,
        // hktbo2o_database_1 the guideline table. onDestroy closes both.
        hktbo2o_database_1 = new Database(this);
		holder = new LayoutHolder();
		rl = (RelativeLayout) findViewById(R.id.category_header_title);
		holder.thumbnail = rl;
		width_category = GetDeviceDetails.getDeviceWidth(this);
		height_category = GetDeviceDetails.getDeviceHeight(this);
		unique_category_id = new ArrayList<Integer>();
		
		categoryListImageCache = GlobalResources.getInstance().getResourceCategoryListImageCache();
		// Shown on the parent activity. Each load path, success or failure, ends with
		// progressDialog.dismiss(), and onPause dismisses it as well.
		progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
		categoryList = new ArrayList<CategoryItem>();
		category_imagelist = new ArrayList<HashMap<String,String>>();
		img1 = (ImageView) findViewById(R.id.category_imageView1);
		img2 = (ImageView) findViewById(R.id.category_imageView2);
		img3 = (ImageView) findViewById(R.id.category_imageView3);
		img4 = (ImageView) findViewById(R.id.category_imageView4);
		img5 = (ImageView) findViewById(R.id.category_imageView5);
		img6 = (ImageView) findViewById(R.id.category_imageView6);
		
		QS_type = getIntent().getStringExtra("TYPE");
		QS_value = getIntent().getIntExtra("VALUE", 0);
		pt = GetDeviceDetails.getApiPt(this);
		
		nc = new NetworkConnection(this);
		connected = nc.isConnectingToInternet();
		
		// getParent() is the activity group and its parent is the TabActivity; the footer
		// background is set on that activity's tab bar.
		TabActivity parent = (TabActivity) getParent().getParent();
		TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		ImageView image = (ImageView) findViewById(R.id.category_line);
		ImageView arrow1 = (ImageView) findViewById(R.id.category_arrow1);
		ImageView arrow2 = (ImageView) findViewById(R.id.category_arrow2);
		line = this.getResources().getDrawable(R.drawable.submenu_center_line);
		dArrow = this.getResources().getDrawable(R.drawable.submenu_arrow);
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Drawable draw_bg;
        
        // These three use integer division before the value becomes a double. For a height of
        // 1920, 1920*57/1080 gives 101 and 1920*11/1080 gives 19. For a width of 1080,
        // 1080*19/1080 gives 19.
        double newLineHeight = (height_category*57) / 1080;
		double newArrowHeight = (height_category*11) / 1080;
		double newArrowWidth = (width_category*19) / 1080 ;
        // These use 1080.0, so they divide as doubles. At a width of 720 the buttons become 58 by
        // 144 and 58 by 96 before the int casts at the resize calls.
        double menu_button_height = (width_category*87) / 1080.0;
        double menu_button_width = (width_category*216) / 1080.0;
        double menu_button_width_2 = (width_category*144) / 1080.0;
        
        double image_footer_height = (width_category*166) / 1080.0;
        int image_footer_width = width_category;
        bd = this.getResources().getDrawable(R.drawable.footer_bg_1);
		button_1 = this.getResources().getDrawable(R.drawable.topbtn_1_off);
		button_2 = this.getResources().getDrawable(R.drawable.topbtn_2_off);
        button_3 = this.getResources().getDrawable(R.drawable.topbtn_3_off);
        button_4 = this.getResources().getDrawable(R.drawable.topbtn_4_off);
        button_5 = this.getResources().getDrawable(R.drawable.topbtn_5_off);
        button_6 = this.getResources().getDrawable(R.drawable.topbtn_6_off);
        
        // Only the matching button switches to its "on" drawable, together with the footer of the
        // same number. QS_value 1 reloads footer_bg_1, which is already the default, and a value
        // outside 1 to 6 leaves every button off.
        if(QS_value == 1)
		{
        	bd = this.getResources().getDrawable(R.drawable.footer_bg_1);
        	button_1 = this.getResources().getDrawable(R.drawable.topbtn_1_on);
		}
		else if(QS_value == 2)
		{
			bd = this.getResources().getDrawable(R.drawable.footer_bg_2);
			button_2 = this.getResources().getDrawable(R.drawable.topbtn_2_on);
		}
		else if(QS_value == 3)
		{
			bd = this.getResources().getDrawable(R.drawable.footer_bg_3);
			button_3 = this.getResources().getDrawable(R.drawable.topbtn_3_on);
		}
		else if(QS_value == 4)
		{
			bd = (BitmapDrawable) this.getResources().getDrawable(R.drawable.footer_bg_4);
			button_4 = this.getResources().getDrawable(R.drawable.topbtn_4_on);

		}
		else if(QS_value == 5)
		{
			bd = this.getResources().getDrawable(R.drawable.footer_bg_5);
			button_5 = this.getResources().getDrawable(R.drawable.topbtn_5_on);
		}
		else if(QS_value == 6)
		{
			bd = this.getResources().getDrawable(R.drawable.footer_bg_6);
			button_6 = this.getResources().getDrawable(R.drawable.topbtn_6_on);		
		}

		// resize casts to BitmapDrawable; if anything in this block throws, the trace is printed
		// and the header, buttons and footer keep their unsized images.
		try{
			
    		double newMainMenuHeight = (width_category*178) / 1080.0;
    		// banner_sample is the header's placeholder until a banner is loaded or header_bg_0
    		// replaces it; its height is 178/1080 of the width.
    		Drawable draw_main_bg = resize(this.getResources().getDrawable(R.drawable.banner_sample),(int)newMainMenuHeight,width_category);
    		rl.setBackgroundDrawable(draw_main_bg);
			Drawable resizedButton1 = resize(button_1,(int) menu_button_height,(int) menu_button_width);
			Drawable resizedButton2 = resize(button_2,(int) menu_button_height,(int) menu_button_width);
			Drawable resizedButton3 = resize(button_3,(int) menu_button_height,(int) menu_button_width_2);
			Drawable resizedButton4 = resize(button_4,(int) menu_button_height,(int) menu_button_width);
			Drawable resizedButton5 = resize(button_5,(int) menu_button_height,(int) menu_button_width_2);
			Drawable resizedButton6 = resize(button_6,(int) menu_button_height,(int) menu_button_width_2);

			img1.setImageDrawable(resizedButton1);
			img2.setImageDrawable(resizedButton2);
			img3.setImageDrawable(resizedButton3);
			img4.setImageDrawable(resizedButton4);
			img5.setImageDrawable(resizedButton5);
			img6.setImageDrawable(resizedButton6);
			
			draw_bg = resize(bd,(int) image_footer_height,image_footer_width);
			tabHost.setBackgroundDrawable(draw_bg);
			
		}catch(Exception e){
			e.printStackTrace();
		}

		// The centre line is drawn 2 pixels wide, at the height computed above.
		Drawable resizedLine = resize(line,(int) newLineHeight,2);
		Drawable resizedArrow = resize(dArrow,(int) newArrowHeight,(int) newArrowWidth);
		
		image.setImageDrawable(resizedLine);
		arrow1.setImageDrawable(resizedArrow);
		arrow2.setImageDrawable(resizedArrow);
		
		isCategory = true;
		// Must be set before layoutBeforeLoadData and before the cache lookup or request, because
		// both use currentCategory. A new screen starts unsorted on the top category, so the
		// cache key's type starts again from "ALL".
		currentCategory = QS_value;
		type = "ALL";
		
		layoutBeforeLoadData();
		
		category_list = (PullToRefreshCategoryListView) findViewById(R.id.category_list);
		downloadImageCounter = 0;
		// While offline, or while a load is marked as running, the screen is built from the cached
		// page instead of starting a second request. An empty cursor gives a null JSONObject,
		// which processDataGenLayout shows as the empty view.
		if (connected == false || Globals.category_list_is_loading == true) {
			cursor = getFromLocal();
			if(cursor != null)
			{
				JSONObject jObject = getJsonObject(cursor);
				processDataGenLayout(jObject);
			}
			else
			{
    			RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
				category_list_empty.setVisibility(View.VISIBLE);
				category_list.setVisibility(View.GONE);
				RelativeLayout loading = (RelativeLayout) findViewById(R.id.fullscreen_loading_indicator);
				loading.setVisibility(View.GONE);
			}
			
		} else {
			getFromServer();
		}
		
		// A pull resets every paging field, so the list is rebuilt from page 1. The image queue is
		// cleared and the row counter set back to 0, because the rebuilt list starts at index 0.
		category_list.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				currentFirstVisibleItem = 0;
			    currentVisibleItemCount = 0;
			    currentScrollState = 0;
				total_counter = 0;
				end_of_list = false;
				can_continue = true;
				category_imagelist.clear();
				downloadImageCounter = 0;
				// In the cached branch the refresh header is closed here; in the server branch
				// GetDataTask.onPostExecute closes it.
				if(connected == false || Globals.category_list_is_loading == true )
				{
					cursor = getFromLocal();
					if(cursor != null)
					{
						category_list.onRefreshComplete();
						JSONObject jObject = getJsonObject(cursor);
						processDataGenLayout(jObject);
					}
					else
					{
						RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
						category_list_empty.setVisibility(View.VISIBLE);
						category_list.setVisibility(View.GONE);
					}
				}
				else
				{
					// Set before the request, so that a scroll reaching the end cannot start a
					// page load before this reload finishes; GetDataTask.onPostExecute clears it.
					Globals.category_list_is_loading = true;
					getFromServer();
				}
				
			}
		
		});
		
		// onScroll only records positions; the decision to load a page is made when the scroll
		// state changes, that is when the user starts, flings or stops scrolling.
		category_list.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				 currentFirstVisibleItem = firstVisibleItem;
			     currentVisibleItemCount = visibleItemCount;
				 total_counter = totalItemCount;

			}

			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
	
				currentScrollState = scrollState;
	            isScrollCompleted();

			}
			
			// Loads the next page once the list is scrolled to its end
			private void isScrollCompleted() {
	            // All checks must pass. The last visible row must reach the item count: with
	            // first=5, visible=6 and total=11, 5+6>=11 holds. The list must be taller than
	            // half the screen, paging must not have stopped or ended, the coupon sort (4) must
	            // not be active, and no other load may be running.
	            if (((currentVisibleItemCount > 0) && (currentFirstVisibleItem + currentVisibleItemCount >= total_counter)) && (can_continue == true) && (category_list.getHeight() > height_category/2) && (end_of_list == false) && sort_type != 4 && Globals.category_list_is_loading == false)
	            {
	            	Globals.category_list_is_loading = true;
	            	// The page is raised before the request. If the request is still unfinished at
	            	// onPause, onPause takes the page back.
	            	page += 1;
	    			// A new dialog replaces the field; processAdditionalData, or the branch below,
	    			// dismisses it.
	    			progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
	            	if (connected == true)
	            	{
	            		callApiAdditional();
	            	}
	            	else
	            	{
	            		// No task runs offline, so the flag is cleared here.
	            		Globals.category_list_is_loading = false;
	    				cursor = getFromLocal();
	    				if(cursor != null)
	    				{
	    					JSONObject jObject = getJsonObject(cursor);
	    					processAdditionalData(jObject);
	    				}
	    				else
	    				{
	    					// An offline page missing from the cache ends paging until the next
	    					// refresh or picker choice.
	    					can_continue = false;
	    					progressDialog.dismiss();
	    				}
	    			}
	            }
	        }

		});

		// Each top button logs a Umeng event with its own oid. Unless its value is already
		// current, it then opens a new CategoryActivity for that value through setTopMenuAction.
		img1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					HashMap<String, String> menu = new HashMap<String, String>();
			        menu.put("Category", "categoryscreen");
			        menu.put("Action", "menu_press");
			        menu.put("Label", "category_menupress_1");
			        menu.put("oid", "1");
			        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);
				}catch(Exception e){
					e.printStackTrace();
				}
		        
				// Compared with the static currentCategory. After a sub-category choice such as
				// 11, pressing button 1 opens category 1 again, because 11 is not 1.
				if(currentCategory != 1)
				{
					setTopMenuAction("CATEGORY", 1);
				}

			}
		});

		img2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                	HashMap<String, String> menu = new HashMap<String, String>();
        	        menu.put("Category", "categoryscreen");
        	        menu.put("Action", "menu_press");
        	        menu.put("Label", "category_menupress_1");
        	        menu.put("oid", "2");
        	        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);
                	
                }catch(Exception e){
					e.printStackTrace();
                }
                        
				if(currentCategory != 2)
				{
					setTopMenuAction("CATEGORY", 2);
				}

			}
		});

		img3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                	HashMap<String, String> menu = new HashMap<String, String>();
        	        menu.put("Category", "categoryscreen");
        	        menu.put("Action", "menu_press");
        	        menu.put("Label", "category_menupress_1");
        	        menu.put("oid", "3");
        	        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);

                }catch(Exception e){
					e.printStackTrace();
                }
                
				if(currentCategory != 3)
				{
					setTopMenuAction("CATEGORY", 3);
				}

			}
		});

		img4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                	HashMap<String, String> menu = new HashMap<String, String>();
        	        menu.put("Category", "categoryscreen");
        	        menu.put("Action", "menu_press");
        	        menu.put("Label", "category_menupress_1");
        	        menu.put("oid", "4");
        	        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);
        	    
                }catch(Exception e){
					e.printStackTrace();
                }
				
				if(currentCategory != 4)
				{
					setTopMenuAction("CATEGORY", 4);
				}

			}
		});

		img5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                	HashMap<String, String> menu = new HashMap<String, String>();
        	        menu.put("Category", "categoryscreen");
        	        menu.put("Action", "menu_press");
        	        menu.put("Label", "category_menupress_1");
        	        menu.put("oid", "5");
        	        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);
        	      
                }catch(Exception e){
					e.printStackTrace();
                }
				
				if(currentCategory != 5)
				{
					setTopMenuAction("CATEGORY", 5);
				}

			}
		});

		img6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                	HashMap<String, String> menu = new HashMap<String, String>();
        	        menu.put("Category", "categoryscreen");
        	        menu.put("Action", "menu_press");
        	        menu.put("Label", "category_menupress_1");
        	        menu.put("oid", "6");
        	        MobclickAgent.onEvent(CategoryActivity.this, "category_menu_press", menu);

                }catch(Exception e){
					e.printStackTrace();
                }
				
				if(currentCategory != 6)
				{
					setTopMenuAction("CATEGORY", 6);
				}

			}
		});
		
		ImageView backButton = (ImageView) findViewById(R.id.category_back_to_main);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the group's stack and pushes MainActivity under a random id, leaving this
				// screen.
				MainActivityGroup.stack.clear();
				Intent intent = new Intent();
				intent.setClass(CategoryActivity.this, MainActivity.class);
        		MainActivityGroup activityStack = (MainActivityGroup) CategoryActivity.this.getParent();
        		String output = Globals.genRandomString(); 
        		activityStack.push(output, intent);              
        		
			}
		});
		
	}

	/**
	 * Loads page `page` of the current category and sort through GetDataTask; isCategory is set to
	 * true in onCreate just before the first call.
	 */
	private void getFromServer() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(isCategory)
		{	
			params.add(new BasicNameValuePair("page", page+""));
			params.add(new BasicNameValuePair("sort", sort_type + ""));
			params.add(new BasicNameValuePair("category", currentCategory + ""));
			params.add(new BasicNameValuePair("pt", pt));
			// GetDataTask shuts down the connection manager of Globals.client before fetching,
			// which ends connections still open on that shared client.
			loadApiData = new GetDataTask(params,Globals.API_CATEGORY).execute();
		}
	}

	/**
	 * Sets the left label from QS_value and gives each of the two sub-menu buttons half the screen
	 * width. It attaches the left picker (sub-category) and the right picker (sort), then scales
	 * the footer shadow.
	 */
	private void layoutBeforeLoadData()
	{
		// The arrow appears only for values 1 and 2, the only values whose button opens a picker
		// below.
		if(QS_value == 1 || QS_value == 2)
		{
			ImageView arrow1 = (ImageView) findViewById(R.id.category_arrow1);
			arrow1.setVisibility(View.VISIBLE);
		}
		TextView label_tv = (TextView) findViewById(R.id.btnselectText1);
		if(QS_value == 1)
		{
			label_tv.setText("优质商戶");
		}
		else if(QS_value == 2)
		{
			label_tv.setText("旅游产品");
		}
		else if(QS_value == 3)
		{
			label_tv.setText("商场");
		}
		else if(QS_value == 4)
		{
			label_tv.setText("酒店优惠");
		}
		else if(QS_value == 5)
		{
			label_tv.setText("景点");
		}
		else if(QS_value == 6)
		{
			label_tv.setText("其他");
		}
		LinearLayout btnselect1 = (LinearLayout) findViewById(R.id.category_sub_menu1);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnselect1
				.getLayoutParams();
		params.width = width_category / 2;

		btnselect1.setLayoutParams(params);
		btnselect1.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The choices are rebuilt on each click from QS_value. For values 3 to 6 a
				// one-item list is built, but no dialog is shown.
				if(QS_value == 1)
				{
					choiceList = new CharSequence[5];
					choiceList[0] = "优质商戶";
					choiceList[1] = "餐饮";
					choiceList[2] = "零售";
					choiceList[3] = "住宿";
					choiceList[4] = "其他";
				}
				else if(QS_value == 2)
				{
					choiceList = new CharSequence[3];
					choiceList[0] = "旅游产品";
					choiceList[1] = "度假产品";
					choiceList[2] = "机票";
				}
				else if(QS_value == 3)
				{
					choiceList = new CharSequence[1];
					choiceList[0] = "商场";
				}
				else if(QS_value == 4)
				{
					choiceList = new CharSequence[1];
					choiceList[0] = "酒店住宿";
				}
				else if(QS_value == 5)
				{
					choiceList = new CharSequence[1];
					choiceList[0] = "景点";
				}
				else if(QS_value == 6)
				{
					choiceList = new CharSequence[1];
					choiceList[0] = "其他";
				}
				
				if(QS_value == 1 || QS_value == 2){
					// Single-choice dialog on the parent activity with nothing preselected (-1).
					// Choosing an item shows it as the label and closes the dialog.
					AlertDialog dialog = new AlertDialog.Builder(CategoryActivity.this.getParent())
							.setTitle(getString(R.string.Search_btn_select))
							.setSingleChoiceItems(choiceList, -1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int position) {
											TextView btnselect = (TextView) findViewById(R.id.btnselectText1);
											btnselect
													.setText(choiceList[position]);
											dialog.cancel();

											// Each branch logs the choice, sets currentCategory to
											// the sub-category id and type to its cache name,
											// resets page and the row counter, and reloads. For
											// example, position 2 under value 1 gives category 12
											// and type "RETAIL", so the request is page 1 of
											// category 12. Value 1 maps to 1, 11, 12, 13 and 14,
											// value 2 to 2, 21 and 22.
											if (position == 0 && QS_value == 1) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "1");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 1;
												type = "ALL";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();
												

											} else if (position == 1 && QS_value == 1) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "11");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 11;
												type = "CATERING";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();
												

											} else if (position == 2 && QS_value == 1) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "12");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 12;
												type = "RETAIL";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();
												
											} else if (position == 3 && QS_value == 1) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "13");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 13;
												type = "STAY";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();
												

											} 
											
											
											else if (position == 4 && QS_value == 1) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "14");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 14;
												type = "OTHERS";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();
												

											} 
											
											else if (position == 0 && QS_value == 2) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "2");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 2;
												type = "ALL";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();

											} 
											
											else if (position == 1 && QS_value == 2) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "21");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 21;
												type = "HOLIDAY_PRODUCT";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();

											} 
											
											else if (position == 2 && QS_value == 2) {
												try{
													HashMap<String, String> change_menu = new HashMap<String, String>();
													change_menu.put("Category", "categoryscreen");
													change_menu.put("Action", "submenu_press");
													change_menu.put("Label", "category_changecategorypress_1");
													change_menu.put("oid", "22");
													MobclickAgent.onEvent(CategoryActivity.this, "category_submenu_press", change_menu);
												}catch(Exception e){
													e.printStackTrace();
												}
												
												currentCategory = 22;
												type = "PASSENGER_TICKET";
												page = 1;
												downloadImageCounter = 0;
												setLeftSubMenuAction();

											} 
											
										}

									}).create();

					dialog.show();
				}
			}
		});

		// The right button opens the sort picker for every category value.
		LinearLayout btnselect2 = (LinearLayout) findViewById(R.id.category_sub_menu2);
		LinearLayout.LayoutParams params_2 = (LinearLayout.LayoutParams) btnselect2
				.getLayoutParams();
		params_2.width = width_category / 2;

		btnselect2.setLayoutParams(params_2);
		
		btnselect2.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Positions 0, 2 and 3 map to sort 0, 1 and 3 with cache types "SORTBYNAME",
				// "HOTTEST" and "NEWEST". Position 1 does not sort; it leaves for MainActivity.
				final CharSequence[] choiceList = {"所有优惠", "精选推荐","人气优惠","最新优惠"};
				AlertDialog dialog = new AlertDialog.Builder(CategoryActivity.this.getParent())
						.setTitle(getString(R.string.Search_btn_select))
						.setSingleChoiceItems(choiceList, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int position) {
										TextView btnselect = (TextView) findViewById(R.id.btnselectText2);
										btnselect
												.setText(choiceList[position]);
										dialog.cancel();

										if (position == 0) {
											try{
												HashMap<String, String> sorting_menu = new HashMap<String, String>();
												sorting_menu.put("Category", "categoryscreen");
												sorting_menu.put("Action", "submenu_press");
												sorting_menu.put("Label", "category_sortingpress_1");
												sorting_menu.put("oid", "0");
												MobclickAgent.onEvent(CategoryActivity.this, "category_sorting_menu_press", sorting_menu);
											}catch(Exception e){
												e.printStackTrace();
											}
											
											// Overwrites type, so the cache key becomes
											// (currentCategory, "SORTBYNAME", page) and no longer
											// carries the sub-category name.
											sort_type = 0;
											type = "SORTBYNAME";
											page = 1;
											downloadImageCounter = 0;
											setRightSubMenuAction(sort_type);
											

										} else if (position == 1) {
											try{
												HashMap<String, String> sorting_menu = new HashMap<String, String>();
												sorting_menu.put("Category", "categoryscreen");
												sorting_menu.put("Action", "submenu_press");
												sorting_menu.put("Label", "category_sortingpress_1");
												sorting_menu.put("oid", "1");
												MobclickAgent.onEvent(CategoryActivity.this, "category_sorting_menu_press", sorting_menu);
											}catch(Exception e){
												e.printStackTrace();
											}
											
											// Clears the activity group's stack and pushes
											// MainActivity, so this choice leaves the category
											// screen.
											MainActivityGroup.stack.clear();
											Intent intent = new Intent();
											intent.setClass(getParent(), MainActivity.class);
											
											MainActivityGroup activityStack = (MainActivityGroup) getParent();
											String output = Globals.genRandomString(); 
											activityStack.push(output, intent);

										} else if (position == 2) {
											try{
												HashMap<String, String> sorting_menu = new HashMap<String, String>();
												sorting_menu.put("Category", "categoryscreen");
												sorting_menu.put("Action", "submenu_press");
												sorting_menu.put("Label", "category_sortingpress_1");
												sorting_menu.put("oid", "2");
												MobclickAgent.onEvent(CategoryActivity.this, "category_sorting_menu_press", sorting_menu);
											}catch(Exception e){
												e.printStackTrace();
											}
											
											sort_type = 1;
											type = "HOTTEST";
											page = 1;
											downloadImageCounter = 0;
											setRightSubMenuAction(sort_type);
										
										}
										else if (position == 3) {
											try{
												HashMap<String, String> sorting_menu = new HashMap<String, String>();
												sorting_menu.put("Category", "categoryscreen");
												sorting_menu.put("Action", "submenu_press");
												sorting_menu.put("Label", "category_sortingpress_1");
												sorting_menu.put("oid", "3");
												MobclickAgent.onEvent(CategoryActivity.this, "category_sorting_menu_press", sorting_menu);
											}catch(Exception e){
												e.printStackTrace();
											}
											
											sort_type = 3;
											type = "NEWEST";
											page = 1;
											downloadImageCounter = 0;
											setRightSubMenuAction(sort_type);

										}
										
									}

								}).create();

				dialog.show();
				
			}
		});
		
		// The footer shadow is 37/1080 of the width tall and the full width wide.
		double shadow_height = (width_category*37) / 1080.0;
		double shadow_width = width_category;
		Drawable resizedShadow = resize(this.getResources().getDrawable(R.drawable.footer_bg_shadow),(int) shadow_height,(int) shadow_width);
		ImageView img = (ImageView) findViewById(R.id.category_bg_shadow);
		img.setImageDrawable(resizedShadow);
		
	}

	/**
	 * Builds the list from a first-page response. A null response, a false result or missing data
	 * shows the empty view. Otherwise the response is kept in a global slot and written to the
	 * cache when online. The banner or default header is set, a placeholder row and an image entry
	 * are queued for each brand, the row tap handler is set, and the guideline overlay may appear.
	 * The dialog is then dismissed and a new image chain starts.
	 */
	private void processDataGenLayout(JSONObject jsonobj) {
		// The image chain of the previous list stops, so that its download lands on no new row.
		if(downloadImageTask != null) downloadImageTask.cancel(true);
		// Both lists are cleared together so that they stay the same length and order, which
		// processAdditionalData relies on.
		categoryList.clear();
		unique_category_id.clear();
		RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
        category_list_empty.setVisibility(View.GONE);
		category_list.setVisibility(View.VISIBLE);
		// A null object comes from a failed request or from an empty local cache, since
		// getJsonObject returns null when no row is read.
		if (jsonobj == null) {
			category_list_empty.setVisibility(View.VISIBLE);
			category_list.setVisibility(View.GONE);
			progressDialog.dismiss();
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			if (result != true || data == null) {
				category_list_empty.setVisibility(View.VISIBLE);
				category_list.setVisibility(View.GONE);
				progressDialog.dismiss();
			} else {
				
				// Keep the response in the first global slot that matches or is still free
				if(currentCategory == 1 || Globals.category_jsonobj_1 == null){
					Globals.category_jsonobj_1 = jsonobj;
				}else if(currentCategory == 2 || Globals.category_jsonobj_2 == null){
					Globals.category_jsonobj_2 = jsonobj;
				}else if(currentCategory == 3 || Globals.category_jsonobj_3 == null){
					Globals.category_jsonobj_3 = jsonobj;
				}else if(currentCategory == 4 || Globals.category_jsonobj_4 == null){
					Globals.category_jsonobj_4 = jsonobj;
				}else if(currentCategory == 5 || Globals.category_jsonobj_5 == null){
					Globals.category_jsonobj_5 = jsonobj;
				}else if(currentCategory == 6 || Globals.category_jsonobj_6 == null){
					Globals.category_jsonobj_6 = jsonobj;
				}
                
				total_brand_counter = Globals.getJSONInt(data, "total");
				// A page holds up to 10 brands, so a total of 10 or less fits on page 1. With a
				// total of 11, paging stays open.
				if(total_brand_counter <=10)
				{
					end_of_list = true;
				}
				
				// Only responses fetched online are written, under the current category, type and
				// page with a timestamp; addEvent returns 0 on any failure, which shows an alert.
				if(connected == true)
				{
					String json_object = jsonobj.toString();
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = sdf.format(date);
					int insert_data_result = addEvent(String.valueOf(currentCategory),
							                          type,json_object,String.valueOf(page),formattedDate);
					if(insert_data_result == 0)
					{
						alert_dialog(getParent().getString(R.string.insert_error_title),
								getString(R.string.insert_error_message));
					}
				}

				
                banner = Globals.getJSONString(data, "banner");
                banner_link = Globals.getJSONString(data, "bannerlink");
                
                // The banner is queued before any row, so it is the first image the chain loads.
                // With no banner, the header falls back to header_bg_0 at 178/1080 of the width.
                if(banner != null && banner.equals("") == false)
        		{
        			getImageToShowInCategory("",banner,banner_link,"","","BANNER");
                   
        		}else{
    				height_category = GetDeviceDetails.getDeviceHeight(this);
    				width_category = GetDeviceDetails.getDeviceWidth(this);
    				
    				try{
    					
    		    		double newMenuBackgroundHeight = (width_category*178) / 1080.0;
    		    		Drawable dBackground = resize(this.getResources().getDrawable(R.drawable.header_bg_0),(int) newMenuBackgroundHeight,width_category);
    		    		RelativeLayout rl = (RelativeLayout) findViewById(R.id.category_header_title);
    		    		rl.setBackgroundDrawable(dBackground);
    		    		
    				}catch(Exception e){
    					e.printStackTrace();
    				}
        		}
                
				// Each brand becomes a placeholder row with a null bitmap, plus a BODY queue entry
				// carrying the same id, name, description and image path.
				JSONArray brandlist = Globals.getJSONArray(data, "brands");
				if (brandlist != null && brandlist.length() > 0) {
					category_list_empty.setVisibility(View.GONE);
					category_list.setVisibility(View.VISIBLE);
					int index = 0;
					for (int i = 0; i < brandlist.length(); i++) {

						JSONObject item = Globals.getJSONObject(brandlist, i);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("id", Globals.getJSONString(item, "id"));
						hm.put("name", Globals.getJSONString(item, "name"));
						hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
						hm.put("category_id",Globals.getJSONString(item, "category_id"));
						hm.put("description_short", Globals.getJSONString(item,"description_short"));
						hm.put("banner", Globals.getJSONString(item, "banner"));
                        
						getImageToShowInCategory(Globals.getJSONString(item, "id"),Globals.getJSONString(item, "imgpath"),
								                 "",	Globals.getJSONString(item, "name"),Globals.getJSONString(item, "description_short"),"BODY");
						
						// Integer.parseInt needs a numeric id; a non-numeric id throws
						// NumberFormatException here and ends the rest of this method.
						unique_category_id.add(index,Integer.parseInt(Globals.getJSONString(item, "id")));
						index++;
					}
					
					adapter = new CategoryListAdapter(getParent(), categoryList);
					category_list.setAdapter(adapter);
					// The tap position is reduced by one to index categoryList, so the list
					// position of row k is k+1. The row's id opens BrandActivity, together with
					// QS_value and the current banner.
					category_list.setOnItemClickListener(new OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> parentview, View childview, int position,
				            long id) {
				        	try{
				        		HashMap<String, String> brand_item = new HashMap<String, String>();
				        		brand_item.put("Category", "categoryscreen");
				        		brand_item.put("Action", "item_press");
				        		brand_item.put("Label", "category_brandpress_1");
				        		brand_item.put("oid", categoryList.get(position-1).id);
				        		MobclickAgent.onEvent(CategoryActivity.this, "category_brand_press", brand_item);
				        	}catch(Exception e){
								e.printStackTrace();
				        	}
				        	
				        	Intent intent = new Intent();
				        	intent.setClass(CategoryActivity.this, BrandActivity.class);
				        	intent.putExtra("BRAND_ID",Integer.parseInt(categoryList.get(position-1).id));
				        	intent.putExtra("QS_VALUE", QS_value);
				        	intent.putExtra("BANNER", banner);
				        	
				        	MainActivityGroup activityStack = (MainActivityGroup) CategoryActivity.this.getParent();
				    		String output = Globals.genRandomString(); 
				    		activityStack.push(output, intent); 
				        }
				      });
					
					// Reads every guideline row and keeps the last value of guideline_read_p4.
					// Only the exact string "false" shows the overlay, and touching the overlay
					// writes "true".
					guideline_cursor = getFromLocalForGuideline();
            		if(guideline_cursor != null)
    				{
    					String guide_p4 = "";
    					while (guideline_cursor.moveToNext()) {
    						try{
    							guide_p4 = guideline_cursor.getString(1);
    						}catch(Exception e){
            					e.printStackTrace();
            				}    
    					}
    					if(guide_p4.equals("false"))
    					{
    						invoke_guideline_p4();
    					}
    				}
            		
            		progressDialog.dismiss();
					
					// The chain starts after the dialog is dismissed and handles the banner entry
					// first, if one was queued.
					downloadImageTask = new updateImageTask(mContext).execute();

				} else {
					category_list_empty.setVisibility(View.VISIBLE);
					category_list.setVisibility(View.GONE);
					progressDialog.dismiss();
					// With no brands the chain still starts, so a queued banner is still loaded
					// into the header.
					downloadImageTask = new updateImageTask(mContext).execute();
				}
			}
		}
	}

	/**
	 * Appends one further page to the list. It decides from the server's page number whether the
	 * list has ended, caches the response when online, and adds only brands whose ids are not yet
	 * shown. With nothing added, or a null response, it stops paging.
	 */
	public void processAdditionalData(JSONObject jsonobj)
	{
		if(jsonobj != null)
		{
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			int additional_page = Globals.getJSONInt(data, "page");
			// Each page holds 10 brands. With a total of 25, page 2 gives 20, so paging stays
			// open. Page 3 gives 30, which covers 25, so the list ends.
			int total_number_of_brand = additional_page*10;
			if(total_brand_counter <= total_number_of_brand)
			{
				end_of_list = true;
			}
			JSONArray brandlist = Globals.getJSONArray(data, "brands");
			// Size before this page is added. Ids are inserted at list_length+counter, which
			// appends only while unique_category_id is exactly as long as categoryList; otherwise
			// add(index, ...) throws IndexOutOfBoundsException.
			int list_length = categoryList.size();

			if(connected == true)
			{
				String json_object = jsonobj.toString();
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formattedDate = sdf.format(date);
				int insert_data_result = addEvent(String.valueOf(currentCategory),type,json_object,String.valueOf(page),formattedDate);
				if(insert_data_result == 0)
				{
					alert_dialog(getParent().getString(R.string.insert_error_title),
							getString(R.string.insert_error_message));
				}
			}

			if (brandlist != null && brandlist.length() > 0) {
				int counter = 0;
				for (int i = 0; i < brandlist.length(); i++) {
					JSONObject item = Globals.getJSONObject(brandlist, i);
					String category_id = Globals.getJSONString(item, "id");

					// A brand already shown gets no row and no image entry, so categoryList and
					// the image queue stay in step.
					if(unique_category_id.contains(Integer.parseInt(category_id)) == false)
					{
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("id", Globals.getJSONString(item, "id"));
						hm.put("name", Globals.getJSONString(item, "name"));
						hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
						hm.put("category_id",Globals.getJSONString(item, "category_id"));
						hm.put("description_short", Globals.getJSONString(item,"description_short"));
						hm.put("banner", Globals.getJSONString(item, "banner"));
	                    
						getImageToShowInCategory(Globals.getJSONString(item, "id"),Globals.getJSONString(item, "imgpath"),
								                 "",	Globals.getJSONString(item, "name"),Globals.getJSONString(item, "description_short"),"BODY");
						
						unique_category_id.add(list_length+counter,Integer.parseInt(Globals.getJSONString(item, "id")));
						counter++;
						
					}
				}
				
				// The new rows appear with placeholder images; the image chain started below fills
				// them.
				adapter.notifyDataSetChanged();
			}
		
			else 
			{
				// An empty page or a null response stops further paging until a refresh or a
				// picker choice resets can_continue.
				can_continue = false;
			}
		}
		else
		{
			can_continue = false;
		}
		progressDialog.dismiss();
		// The image chain is started even when nothing was added. With an empty queue,
		// doInBackground just returns null. A chain still running is cancelled first; its entry
		// stays queued, so the new chain starts from it.
		if(downloadImageTask != null) downloadImageTask.cancel(true);
		downloadImageTask = new updateImageTask(mContext).execute();
	}
	
	/**
	 * Coupon version of processDataGenLayout, chosen when sort_type is 4. It reads the "coupons"
	 * array, takes each row's id and name from the nested "coupon" object, and opens
	 * CouponActivity on tap. It clears unique_category_id but adds no ids to it.
	 */
	private void processDataGenLayout_top10(JSONObject jsonobj) {
		categoryList.clear();
		unique_category_id.clear();
		RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
        category_list_empty.setVisibility(View.GONE);
		category_list.setVisibility(View.VISIBLE);
		if (jsonobj == null) {
			category_list_empty.setVisibility(View.VISIBLE);
			category_list.setVisibility(View.GONE);
			progressDialog.dismiss();
		} else {
			boolean result = Globals.getJSONBoolean(jsonobj, "result");
			JSONObject data = Globals.getJSONObject(jsonobj, "data");
			if (result != true || data == null) {
				category_list_empty.setVisibility(View.VISIBLE);
				category_list.setVisibility(View.GONE);
				progressDialog.dismiss();
			} else {
				if(currentCategory == 1 || Globals.category_jsonobj_1 == null){
					Globals.category_jsonobj_1 = jsonobj;
				}else if(currentCategory == 2 || Globals.category_jsonobj_2 == null){
					Globals.category_jsonobj_2 = jsonobj;
				}else if(currentCategory == 3 || Globals.category_jsonobj_3 == null){
					Globals.category_jsonobj_3 = jsonobj;
				}else if(currentCategory == 4 || Globals.category_jsonobj_4 == null){
					Globals.category_jsonobj_4 = jsonobj;
				}else if(currentCategory == 5 || Globals.category_jsonobj_5 == null){
					Globals.category_jsonobj_5 = jsonobj;
				}else if(currentCategory == 6 || Globals.category_jsonobj_6 == null){
					Globals.category_jsonobj_6 = jsonobj;
				}
	            
				total_brand_counter = Globals.getJSONInt(data, "total");
				if(total_brand_counter <=10)
				{
					end_of_list = true;
				}
				
				if(connected == true)
				{
					String json_object = jsonobj.toString();
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = sdf.format(date);
					int insert_data_result = addEvent(String.valueOf(currentCategory),type,json_object,String.valueOf(page),formattedDate);
					if(insert_data_result == 0)
					{
						alert_dialog(getParent().getString(R.string.insert_error_title),
								getString(R.string.insert_error_message));
					}
				}

				
	            banner = Globals.getJSONString(data, "banner");
	            banner_link = Globals.getJSONString(data, "bannerlink");
	            
	            if(banner != null && banner.equals("") == false)
	    		{
	    			getImageToShowInCategory("",banner,banner_link,"","","BANNER");
	               
	    		}else{
					height_category = GetDeviceDetails.getDeviceHeight(this);
					width_category = GetDeviceDetails.getDeviceWidth(this);
					
					try{
						
			    		double newMenuBackgroundHeight = (width_category*178) / 1080.0;
			    		Drawable dBackground = resize(this.getResources().getDrawable(R.drawable.header_bg_0),(int) newMenuBackgroundHeight,width_category);
			    		RelativeLayout rl = (RelativeLayout) findViewById(R.id.category_header_title);
			    		rl.setBackgroundDrawable(dBackground);
			    		
					}catch(Exception e){
						e.printStackTrace();
					}
	    		}
				
				JSONArray couponlist = Globals.getJSONArray(data, "coupons");
				if (couponlist != null && couponlist.length() > 0) {
					category_list_empty.setVisibility(View.GONE);
					category_list.setVisibility(View.VISIBLE);
					int index = 0;
					for (int i = 0; i < couponlist.length(); i++) {

						JSONObject item = Globals.getJSONObject(couponlist, i);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("id", Globals.getJSONString(item, "id"));
						hm.put("name", Globals.getJSONString(item, "name"));
						hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
						hm.put("category_id",Globals.getJSONString(item, "category_id"));
						hm.put("description_short", Globals.getJSONString(item,"description_short"));
						hm.put("banner", Globals.getJSONString(item, "banner"));
						hm.put("description", Globals.getJSONString(item, "description"));
						hm.put("priority", Globals.getJSONString(item, "priority"));
						
						JSONObject coupon_object = Globals.getJSONObject(item, "coupon");
						hm.put("coupon_id",Globals.getJSONString(coupon_object,"id"));
						hm.put("coupon_name",Globals.getJSONString(coupon_object, "name"));
						hm.put("coupon_type",Globals.getJSONString(coupon_object, "type"));
						hm.put("coupon_starttime",Globals.getJSONString(coupon_object, "starttime"));
						hm.put("coupon_expirytime",Globals.getJSONString(coupon_object,"expirytime"));
						hm.put("coupon_discount_price",Globals.getJSONString(coupon_object,"discount_price"));
						hm.put("coupon_download_count",Globals.getJSONString(coupon_object,"download_count"));
						hm.put("coupon_discount_ratio",Globals.getJSONString(coupon_object,"discount_ratio"));
						hm.put("coupon_imgpath",Globals.getJSONString(coupon_object, "imgpath"));
						hm.put("coupon_limit",Globals.getJSONString(coupon_object, "limit"));

						// The row id and title come from the nested coupon, while the image path
						// and short description come from the outer item.
						getImageToShowInCategory(Globals.getJSONString(coupon_object, "id"),Globals.getJSONString(item, "imgpath"),
								                 "",	Globals.getJSONString(coupon_object, "name"),Globals.getJSONString(item, "description_short"),"BODY");
						index++;
					}
					adapter = new CategoryListAdapter(getParent(), categoryList);
					category_list.setAdapter(adapter);
					category_list.setOnItemClickListener(new OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> parentview, View childview, int position,
				            long id) {
				        	try{
				        		HashMap<String, String> brand_item = new HashMap<String, String>();
				        		brand_item.put("Category", "categoryscreen");
				        		brand_item.put("Action", "item_press");
				        		brand_item.put("Label", "category_brandpress_1");
				        		brand_item.put("oid", categoryList.get(position-1).id);
				        		MobclickAgent.onEvent(CategoryActivity.this, "category_brand_press", brand_item);
				        	}catch(Exception e){
								e.printStackTrace();
				        	}
				        	
				        	Intent intent = new Intent();
				        	intent.setClass(CategoryActivity.this, CouponActivity.class);
				        	intent.putExtra("COUPON_ID",Integer.parseInt(categoryList.get(position-1).id));
				        	intent.putExtra("QS_VALUE", QS_value);
				        	intent.putExtra("ACTIVITY", "CATEGORY");
				        	MainActivityGroup activityStack = (MainActivityGroup) CategoryActivity.this.getParent();
				    		String output = Globals.genRandomString(); 
				    		activityStack.push(output, intent); 
				        }
				      });
					
					guideline_cursor = getFromLocalForGuideline();
					if(guideline_cursor != null)
					{
						String guide_p4 = "";
						while (guideline_cursor.moveToNext()) {
							try{
								guide_p4 = guideline_cursor.getString(1);
							}catch(Exception e){
            					e.printStackTrace();
            				}    
						}
						if(guide_p4.equals("false"))
						{
							invoke_guideline_p4();
						}
					}
					
					progressDialog.dismiss();
					
					downloadImageTask = new updateImageTask(mContext).execute();

				} else {
					category_list_empty.setVisibility(View.VISIBLE);
					category_list.setVisibility(View.GONE);
					progressDialog.dismiss();
					downloadImageTask = new updateImageTask(mContext).execute();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}

    /**
     * Holds the header layout so that updateImageTask can set the banner on it.
     */
    private static class LayoutHolder {
       
    	public RelativeLayout thumbnail;
	}
	
	/**
	 * Loads a first page. doInBackground fetches through Globals.getData. onPostExecute runs on
	 * the UI thread, closes the refresh header, clears the loading flag and builds the list. A
	 * cancelled task skips onPostExecute, which is why onPause does that cleanup itself.
	 */
	private class GetDataTask extends AsyncTask<String, Void, JSONObject> {
		
		List<NameValuePair> params =null;
		String api = "";
		
		public GetDataTask (List<NameValuePair> params, String api){
			this.params = params;
			this.api = api;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg) {
			if(Globals.client != null)
			{
				Globals.client.getConnectionManager().shutdown();
			}
			JSONObject jsonobj = Globals.getData(mContext,api,params);
			return jsonobj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			category_list.onRefreshComplete();
			Globals.category_list_is_loading = false;
			// sort_type is read when the response arrives, not when the request was sent, so it
			// picks the parser for the sort current at that moment.
			if(sort_type == 4){
				processDataGenLayout_top10(jsonobj);
			}else{
				processDataGenLayout(jsonobj);
			}
		}

	}
	
	/**
	 * Loads a later page. Unlike GetDataTask it leaves Globals.client open, and its result is
	 * appended to the list instead of replacing it.
	 */
	private class GetAdditionalDataTask extends AsyncTask<String, Void, JSONObject> {
		
		List<NameValuePair> params =null;
		String api = "";
		
		public GetAdditionalDataTask (List<NameValuePair> params, String api){
			this.params = params;
			this.api = api;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg) {
			
			JSONObject jsonobj = Globals.getData(mContext,api,params);
			return jsonobj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			// Cleared before processing so that the next scroll to the end can ask for another
			// page.
			Globals.category_list_is_loading = false;
			
			processAdditionalData(jsonobj);

		}

	}
	
	/**
	 * Sends the same parameters as getFromServer but stores the task in loadSpinnerApiData; the
	 * pickers reach it through setLeftSubMenuAction and setRightSubMenuAction.
	 */
	public void callApi(){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("sort", sort_type + ""));
		params.add(new BasicNameValuePair("category", currentCategory + ""));
		params.add(new BasicNameValuePair("pt", pt));
		
		loadSpinnerApiData = new GetDataTask(params,Globals.API_CATEGORY).execute();

	}

	/**
	 * Requests page `page`, which isScrollCompleted has already raised, for the current category
	 * and sort.
	 */
	public void callApiAdditional(){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("sort", sort_type + ""));
		params.add(new BasicNameValuePair("category", currentCategory + ""));
		params.add(new BasicNameValuePair("pt", pt));
		
		loadSpinnerAdditionalApiData = new GetAdditionalDataTask(params,Globals.API_CATEGORY).execute();

	}
	
	
	/**
	 * Replaces the cached row for (category, type, page). The old row is deleted and the new one
	 * inserted with insertOrThrow, which throws on failure. Returns 1 on success and 0 on any
	 * exception, so a failed insert after the delete leaves no row for that key.
	 */
	public int addEvent(String categoryName, String categoryType,String jsonData, String pageNum,String createdAt) 
    {
        int resultFlag = 0;
        try
        {
        	SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
                    
                    db.delete("category_page", WHERE, new String[] { categoryName, categoryType, pageNum });
                    
                    ContentValues values = new ContentValues();
                    values.put("current_category", categoryName);
                    values.put("category_type", categoryType);
                    values.put("json_data", jsonData);
                    values.put("page_num", pageNum);
                    values.put("created_at", createdAt);
                    db.insertOrThrow("category_page", null, values);
                    
                    resultFlag = 1;
                
        }catch (Exception e) {
            resultFlag = 0;              
        }

       return resultFlag;
  
    }
	
	/**
	 * The query arguments are the static currentCategory and type plus the current page. For
	 * category 12, type "RETAIL" and page 2 they are "12", "RETAIL" and "2". The cursor is also
	 * stored in the field and handed to the activity to manage.
	 */
	private Cursor getFromLocal() 
    {    
       SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
       cursor = db.query("category_page", FROM, WHERE, new String[] {
    		   String.valueOf(currentCategory), type ,String.valueOf(page)}, null, null, ORDER_BY);
      startManagingCursor(cursor);
       return cursor;
    }
	
	/**
	 * Reads every row and keeps the last one that parses; a row that fails to parse is printed and
	 * skipped. An empty cursor, or one whose rows all fail, yields null.
	 */
	private JSONObject getJsonObject(Cursor cursor) {
		JSONObject json = null;
		if (cursor == null) {
			json = null;
		} else {
			while (cursor.moveToNext()) {
				try{
					json = new JSONObject(cursor.getString(1));
				}catch(Exception e){
                  e.printStackTrace();
				}

			}
		}

		return json;
	}
	
	public void alert_dialog(String title , String message)
	{
		// A dialog with a single confirm button that only closes it, shown on the parent activity.
		AlertDialog dialog = new AlertDialog.Builder(getParent())
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setTitle(title)
		   .setMessage(message)
		   .setPositiveButton(R.string.Common_confirm, null)
		   .create();
	     
	     dialog.show();
	}
	
	/**
	 * Queues one image. A BANNER entry is sized to the full width and 178/1080 of it in height. A
	 * BODY entry is a square of 108/1080 of the width, and it also adds a placeholder row. The
	 * arithmetic is integer before the float, so a width of 720 gives a banner 720 by 118 and a 72
	 * by 72 row image.
	 */
	private void getImageToShowInCategory(String id,String image_path,String banner_link,String title,String description,String img_type)
	{
		float targeted_height = 0;
    	float targeted_width = 0;

		// The == tests match because each caller passes a string literal, and Java interns equal
		// literals into the same object.
		if(img_type == "BANNER")
		{
			targeted_height = (width_category*178) / 1080;
			targeted_width = width_category;
		}
		
		if(img_type == "BODY")
		{
			targeted_height = (width_category*108) / 1080;
			targeted_width = (width_category*108) / 1080;
		}
		
		// Only BODY entries get a row, with a null bitmap until the image chain replaces it; every
		// entry, banner included, joins the image queue.
		if(img_type.equals("BODY")){
			categoryList.add(new CategoryItem(id, title, description, image_path,
                      targeted_height, targeted_width, null));
		}
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("id", id);
		hm.put("title", title);
		hm.put("description", description);
		hm.put("image_path", image_path);
		hm.put("img_type", img_type);
		hm.put("targeted_width", String.valueOf(targeted_width));
		hm.put("targeted_height", String.valueOf(targeted_height));
		hm.put("banner_link", banner_link);
		category_imagelist.add(hm);
		
	}
	
	/**
	 * Handles the head of the image queue, one task per entry. doInBackground finds a bitmap
	 * without removing the entry. onPostExecute removes it, places the image, and starts a new
	 * task while entries remain.
	 */
	private class updateImageTask extends AsyncTask<String, Void, Bitmap> {
		
		private Context context;

		private updateImageTask(Context mcontext) {
			this.context = mcontext;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			if(((CategoryActivity) context).category_imagelist.size() == 0)
			{
				return null;
			}
			else
			{
			 // The entry is read but not removed here, so a task cancelled before onPostExecute
			 // leaves it at the head for the next chain.
			 HashMap<String, String> hm = ((CategoryActivity) context).category_imagelist.get(0);
			 String targeted_width_str = hm.get("targeted_width");
			 String targeted_height_str = hm.get("targeted_height");
			 double targeted_width = Double.parseDouble(targeted_width_str);
			 double targeted_height = Double.parseDouble(targeted_height_str);
			 String imagePath = hm.get("image_path");
			 int i = 0;
			 if(imagePath != null && imagePath.equals("") == false)
			 {	 
	    		 // A cached bitmap is scaled to this entry's target size, so the cache keeps the
	    		 // original at full size.
	    		 Bitmap icon = getBitmapFromMemCache(imagePath);
	    		 if(icon != null)
	    		 {
	    			 icon = Bitmap.createScaledBitmap(icon,(int) targeted_width,
								(int) targeted_height, false);
	    		 }
	    		 else
	    		 {
	    				String full_image_path;
	    				full_image_path = imagePath;
	    				// The file name is the part after the last slash plus "123". A path ending
	    				// in "a/b/logo.png" is looked for as "logo.png123" in external storage.
	    				int lastStroke = full_image_path.lastIndexOf("/");
	    				String file_name = full_image_path.substring(lastStroke + 1);
	    				
	    			    File path = Environment.getExternalStorageDirectory();
	    				File imagefile = new File(path,file_name + "123");
	    				try{
		    					InputStream inputStream = new FileInputStream(imagefile);
		    					Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream);
		    					icon = Bitmap.createScaledBitmap(decodedBitmap,(int) targeted_width,
		    							                  (int) targeted_height, false);
	    				}catch(FileNotFoundException fnfe){
	    					fnfe.printStackTrace();
	    					// No local copy yet, download the image
	    					if(i == 0 && icon == null && connected == true)
	    					{
	    						InputStream is = null;
			    				try {
									HttpGet httprequest = new HttpGet(imagePath);
									HttpResponse response = new DefaultHttpClient().execute(httprequest);
									HttpEntity entity = response.getEntity();
									BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
									is = bufHttpEntity.getContent();
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								// When no stream came back, a banner falls back to header_bg_0 at
								// full width and 178/1080 of it in height; a row image stays null.
								if(is != null)
								{
									// decodeStream returns null for data it cannot decode, which
									// leaves icon null, so onPostExecute treats the entry as not
									// loaded.
									icon = BitmapFactory.decodeStream(is);
									if(icon != null)
										icon = Bitmap.createScaledBitmap(icon,(int) targeted_width,
												                       (int) targeted_height, false);
								}
								else if(hm.get("img_type").equals("BANNER"))
								{
										BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.header_bg_0);
										Bitmap bm = bd.getBitmap();
										float banner_height = (width_category*178)/1080;
										float banner_width = width_category;
										icon = Bitmap.createScaledBitmap(bm,(int) banner_width,
												                       (int) banner_height, false);
									
								}
	    					}
	    					else
	    					{
	    						fnfe.printStackTrace();
	    					}
	    				}catch(IOException e){
	    					e.printStackTrace();
	    				}catch(Exception e){
	    					e.printStackTrace();
	    				}
	    			    
	    		 }
	    		
	    		 // May return null. Null means the file was missing and either the download failed
	    		 // or the network was off, or the file could not be decoded.
	    		 return icon;
			 }
			 else if(imagePath != null && imagePath.equals("") && hm.get("img_type").equals("BANNER"))
			 {
				 
				 	Bitmap icon;
				 	HashMap<String, String> hm1 = ((CategoryActivity) context).category_imagelist.get(0);
					  BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.banner_sample);
					  Bitmap bm = bd.getBitmap();
					  float targeted_height1 = Float.parseFloat(hm1.get("targeted_height"));
					  float targeted_width1 = Float.parseFloat(hm1.get("targeted_width"));
					  icon = Bitmap.createScaledBitmap(bm,(int) targeted_width1,
							                       (int) targeted_height1, false);
					  return icon;
				 
			 }
			 else{
				 return null;
			 }
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap icon) {

			// The entry is removed only here, after a result arrives; the checks allow for a queue
			// cleared meanwhile by a refresh or a picker.
			if(((CategoryActivity) context).category_imagelist.size() > 0){
				HashMap<String, String> hm = ((CategoryActivity) context).category_imagelist.get(0);
				((CategoryActivity) context).category_imagelist.remove(0);
				
				String id = hm.get("id");
				String title = hm.get("title");
				String img_type = hm.get("img_type");
				String description = hm.get("description");
				String imagePath = hm.get("image_path");
				final String banner_link = hm.get("banner_link");
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				double width = Double.parseDouble(targeted_width_str);
				double height = Double.parseDouble(targeted_height_str);
				// With no bitmap, a BANNER entry shows header_bg_0. A BODY entry keeps its
				// placeholder, and downloadImageCounter moves on to the next BODY item.
				if(icon == null)
				{
					if(img_type.equals("BANNER")){
					
					BitmapDrawable bd = (BitmapDrawable) ((CategoryActivity) context).getResources().getDrawable(R.drawable.header_bg_0);
					Bitmap bm = bd.getBitmap();
					float banner_height = (float)height;
					float banner_width = (float)width;
					Bitmap resizedBanner = Bitmap.createScaledBitmap(bm,(int) banner_width,
			                (int) banner_height, false);
				
					Drawable banner_drawable = new BitmapDrawable(((CategoryActivity) context).getResources(),resizedBanner);
					((CategoryActivity) context).holder.thumbnail.setBackgroundDrawable(banner_drawable);
					}
					else if(img_type.equals("BODY"))
					{
						// Skipping the row keeps the counter aligned with the queue: if row 3
						// fails, the counter moves from 3 to 4 and row 3 keeps its placeholder.
						downloadImageCounter +=1;
					}
				}
				else
				{
					float image_height = (float) height;
					float image_width = (float) width;
					// Scales again to the size stored in the entry, which the background step has
					// usually produced already.
					Bitmap resized_img = Bitmap.createScaledBitmap(icon,(int) image_width,
			                (int) image_height, false);
					// A banner becomes the header background, and tapping the header opens
					// banner_link through ACTION_VIEW.
					if(img_type.equals("BANNER"))
					{
						Drawable drawable_banner = new BitmapDrawable(((CategoryActivity) context).getResources(),resized_img);
						((CategoryActivity) context).holder.thumbnail.setBackgroundDrawable(drawable_banner);
						((CategoryActivity) context).holder.thumbnail.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								try{
									HashMap<String, String> banner = new HashMap<String, String>();
							        banner.put("Category", "common");
							        banner.put("Action", "banner_click");
							        banner.put("Label", "banner_click");
							        banner.put("oid", null);
							        MobclickAgent.onEvent(CategoryActivity.this, "banner_click", banner);
								}catch(Exception e){
									e.printStackTrace();
								}
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_link));
								startActivity(browserIntent);
							}
							
						});

					}
					
					if(img_type.equals("BODY"))
					{
						// Replaces the placeholder at downloadImageCounter. This lands on the
						// right row only while BODY entries are queued in the same order as rows
						// were added, with the counter starting at 0 for each new list.
						categoryList.set(downloadImageCounter, new CategoryItem(id, title, description, imagePath,
			                       image_height, image_width, resized_img));
                          adapter.notifyDataSetChanged();
                          downloadImageCounter +=1;
					}
					// The unscaled bitmap is cached under its URL; an existing entry is kept. The
					// same bitmap is passed to WriteImageToFile with the path and the "category"
					// tag.
					CategoryActivity.addBitmapToMemoryCache(imagePath, icon);
					
					WriteImageToFile witf = new WriteImageToFile(imagePath,icon,"category",context);
					witf.execute();
					
				}
				
			}
			// Each task starts the next one, so images load one after another until the queue is
			// empty or a task is cancelled.
			if(((CategoryActivity) context).category_imagelist.size() > 0){
				downloadImageTask = new updateImageTask(context).execute();
			}

		}

	}
	/**
	 * Stores only when the key is absent, so the first bitmap for a URL stays; the cache may still
	 * evict it when full.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
        	categoryListImageCache.put(key, bitmap);
        }
    }
	
	
	 public static Bitmap getBitmapFromMemCache(String key) {
        return categoryListImageCache.get(key);
    }
	 
	 /**
	  * Adds the full-screen guideline_p4 layout as a system-alert window over the app. Its flags
	  * leave it unfocused and let touches outside it pass through. Touching it removes it and
	  * marks the guideline as read. The instruction image is pushed down by 100/1080 of the width.
	  */
	 public void invoke_guideline_p4(){
			 
			WindowManager.LayoutParams guideline_params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);

					wm_category = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					myView_category = inflater.inflate(R.layout.guideline_p4, null);

					ImageView imgView1 = (ImageView) myView_category.findViewById(R.id.guide_p4_instruction1);
					
					int padding_top = (width_category * 100) / 1080;
					imgView1.setPadding(0, padding_top, 0, 0);

			myView_category.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					try {
						wm_category.removeView(myView_category);
						myView_category.setVisibility(View.GONE);
						updateGuidelineTable();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning false does not consume the touch.
					return false;
				}
			});
			wm_category.addView(myView_category, guideline_params);
	 }
	 /**
	  * Reads every row of the guideline table; the result is also stored in the shared cursor
	  * field.
	  */
	 private Cursor getFromLocalForGuideline() 
	    {    
	       SQLiteDatabase db = hktbo2o_database_1.getReadableDatabase();
	       cursor = db.query("guideline", FROM_1, null, null, null, null, ORDER_BY_1);
	      startManagingCursor(cursor);
	       return cursor;
	    }
	 
	 /**
	  * Sets the flag to 'true' on every row of the guideline table, so the overlay check finds no
	  * "false" next time. Returns 1 on success and 0 on any exception.
	  */
	 public int updateGuidelineTable()
	    {
	        int resultFlag = 0;
	        try
	        {
	          SQLiteDatabase db = hktbo2o_database_1.getWritableDatabase();
	                    
	       db.execSQL("UPDATE guideline SET guideline_read_p4 = 'true'");
	       
	                    resultFlag = 1;             
	           
	        }catch (Exception e) {
	              resultFlag = 0;              
	          }

	       return resultFlag;
	    }
	 
	 
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks that the activity was stopped, so onResume restarts the image chain that onPause
		// cancelled.
		category_process_stopped = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only after a stop, and only while images remain queued. On the first resume after
		// onCreate the flag is still false, so processDataGenLayout's own chain is not started
		// twice.
		if(category_process_stopped == true && category_imagelist.size() > 0)
		{
			downloadImageTask = new updateImageTask(mContext).execute();

		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cancels every running load and the image chain. A cancelled AsyncTask skips
		// onPostExecute, so a load cut short is undone here instead: its page is asked for again
		// by the next scroll, and the shared loading flag, the dialog and the refresh header are
		// released.
		if(loadSpinnerAdditionalApiData != null && loadSpinnerAdditionalApiData.getStatus() != AsyncTask.Status.FINISHED) page -= 1;
		if(loadApiData != null) loadApiData.cancel(true);
		if(loadSpinnerApiData != null) loadSpinnerApiData.cancel(true);
		if(loadSpinnerAdditionalApiData != null) loadSpinnerAdditionalApiData.cancel(true);
		if(downloadImageTask != null) downloadImageTask.cancel(true);
		Globals.category_list_is_loading = false;
		// The field holds the latest dialog; an earlier one replaced in isScrollCompleted has
		// already been dismissed by its own load path.
		progressDialog.dismiss();
		category_list.onRefreshComplete();
	}

	@Override
	protected void onDestroy() {
		// Cancels all tasks, then closes both database helpers and the two cursor fields.
		super.onDestroy();
		if(loadApiData != null) loadApiData.cancel(true);
		if(loadSpinnerApiData != null) loadSpinnerApiData.cancel(true);
		if(loadSpinnerAdditionalApiData != null) loadSpinnerAdditionalApiData.cancel(true);
		if(downloadImageTask != null) downloadImageTask.cancel(true);
		hktbo2o_database.close();
		hktbo2o_database_1.close();
		if(cursor != null) cursor.close();
		if(guideline_cursor != null) guideline_cursor.close();
		System.gc();
	}
	
    /**
     * Takes height before width, while createScaledBitmap takes width first. The drawable must be
     * a BitmapDrawable, or the cast throws ClassCastException.
     */
    private Drawable resize(Drawable image,int height,int width) {
        Bitmap bitmapOrig = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrig, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
      }
	
	/**
	 * Sends one Google Analytics event. A null value is sent as 0, and any value that is not a
	 * Long throws ClassCastException at the cast.
	 */
	private void easyTrackerAction(String Category, String Action, String Label, Object value) {

		long tracker_value = 0;
		if (value != null) {
			tracker_value = (Long) value;
		}
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent(Category, Action, Label, tracker_value).build());
	}
	
	/**
	 * Pushes a new CategoryActivity for the given top value under a random id; its onCreate resets
	 * the static currentCategory to that value and type to "ALL".
	 */
	private void setTopMenuAction(String type, int value){
		Intent intent = new Intent();
		intent.setClass(this, CategoryActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("VALUE",value);
		MainActivityGroup activityStack = (MainActivityGroup) this.getParent();
		String output = Globals.genRandomString(); 
		activityStack.push(output, intent);
	}
	
	/**
	 * When online, reloads with the current page, category and type through GetDataTask. When
	 * offline, it reads the cached page instead. Callers set page to 1 first. Like a refresh, it
	 * empties the image queue, since the list is rebuilt from index 0, and starts paging afresh.
	 */
	private void setLeftSubMenuAction(){
		category_imagelist.clear();
		end_of_list = false;
		can_continue = true;
		if(connected == true)
		{
			if(Globals.client != null)
			{
				Globals.client.getConnectionManager().shutdown();
			}
			callApi();
			
		}
		else
		{
			cursor = getFromLocal();
			if(cursor != null)
			{
				JSONObject jObject = getJsonObject(cursor);
				processDataGenLayout(jObject);
			}
			else
			{
				RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
				category_list_empty.setVisibility(View.VISIBLE);
				category_list.setVisibility(View.GONE);
			}
			
		}
	}
	/**
	 * Same reset and reload as setLeftSubMenuAction. Offline, the cached page is parsed as coupons
	 * when sortType is 4 and as brands otherwise. Online, GetDataTask makes the same choice from
	 * sort_type.
	 */
	private void setRightSubMenuAction(int sortType){
		category_imagelist.clear();
		end_of_list = false;
		can_continue = true;
		if(connected == true)
		{
			if(Globals.client != null)
			{
				Globals.client.getConnectionManager().shutdown();
			}
			callApi();

		}
		else
		{
			cursor = getFromLocal();
			if(cursor != null)
			{
				JSONObject jObject = getJsonObject(cursor);
				if(sortType == 4)
				{
					processDataGenLayout_top10(jObject);
				}
				else
				{
					processDataGenLayout(jObject);
				}
				
			}
			else
			{
				RelativeLayout category_list_empty = (RelativeLayout) findViewById(R.id.category_list_empty);
				category_list_empty.setVisibility(View.VISIBLE);
				category_list.setVisibility(View.GONE);
			}
			
		}
	}

}
