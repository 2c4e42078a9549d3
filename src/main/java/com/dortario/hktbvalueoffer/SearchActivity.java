/*
 * Runs a keyword and district search of coupon offers from inside a tabbed activity group. The
 * search button, the keyboard search key, pull-to-refresh and the nested district dialogs all set
 * the query fields and call getFromServer, whose GetDataTask result is rebuilt into rows by
 * processDataGenLayout. Scrolling to the list end raises page and runs GetAdditionalDataTask,
 * whose result processAdditionalDataGenLayout appends. Each parsed row adds a placeholder
 * SearchItem to searchList and a matching entry to the search_imagelist queue. A chain of
 * updateImageTask runs then fills those rows one by one, with downloadImageCounter tying the queue
 * head to its row.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.PullToRefreshCategoryListView;
import com.dortario.hktbvalueoffer.common.WriteImageToFile;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a child of an activity group: it inflates and shows dialogs through getParent(), finds
 * the tab bar two parents up, and casts the parent to SearchGroup when a row is opened.
 */
public class SearchActivity extends Activity{
	public Context mContext;
	
	//Weibo
	private WeiboAuth mWeibo;
	/**
	 * Read from AccessTokenKeeper in onCreate; uid is sent with every search and page request.
	 */
	public static Oauth2AccessToken accessToken;
	public static String uid = "";
	
	//Layout
	private ArrayList<HashMap<String,String>> search_items;
	private PullToRefreshCategoryListView search_list;
	private TabWidget tabHost;
	private SearchListAdapter adapter;
	private NetworkConnection nc;
	
	private View myView_search;
	private WindowManager wm_search;
	
	/**
	 * Passed as the ACTIVITY extra when a coupon is opened from this list.
	 */
	private String parentName = "SEARCH";
	private String search_keyword = "";
	/**
	 * Sent as the "location" parameter; 0 means all districts and the district dialogs replace it
	 * with the chosen code.
	 */
	private int search_district = 0;
	
	//Drawables
	private Drawable dArrow;
	private Drawable footer_bg;
	
	//Database
	private Database hktbo2o_database;
	private Cursor cursor;
	private Cursor guideline_cursor;
	
	/**
	 * Rows handed to the adapter; each starts with a null bitmap and is replaced in place once its
	 * image arrives.
	 */
	private List<SearchListAdapter.SearchItem> searchList;
	/**
	 * FIFO queue of rows still waiting for an image, in the same order as their rows in
	 * searchList; updateImageTask takes its head and the UI thread removes it.
	 */
	private ArrayList<HashMap<String,String>> search_imagelist;
	/**
	 * Shared through the GlobalResources instance, so bitmaps fetched on one visit are found again
	 * by key (the image URL).
	 */
	public static LruCache<String, Bitmap> searchListImageCache;
	
	//API
	private String pt = "";
	/**
	 * One-based page number sent with each request; set to 1 for a new search and raised by one
	 * just before a next-page load.
	 */
	private int page = 1;
	private Boolean connected;

	//Api loading and page number
	private int currentFirstVisibleItem = 0;
	/**
	 * These three mirror the last onScroll callback and feed the end-of-list test in
	 * isScrollCompleted.
	 */
	private int currentVisibleItemCount = 0;
	private int currentScrollState = 0;
	private int total_counter = 0;
	
	/**
	 * Set when a next-page load starts and cleared when that page adds rows, so one scroll cannot
	 * start a second load while one is running.
	 */
	private boolean isLoading = false;
	/**
	 * Turned false when a next-page request fails or returns no rows, which blocks further scroll
	 * loads until a refresh sets it back.
	 */
	private boolean can_continue = true;
	private int width = 0;
	private int height = 0;
	/**
	 * True once the server's total shows no page remains beyond those already fetched.
	 */
	private boolean end_of_list = false;
	
	//ProgressDialog
	private ProgressDialog progressDialog;
	
	//AsyncTask
	private AsyncTask<String, Void, JSONObject> loadApiData;
	private AsyncTask<String, Void, JSONObject> loadAdditionalApiData;
	private AsyncTask<String, Void, Bitmap> downloadImageTask;
	/**
	 * Index in searchList of the row that the current queue head fills; it must be reset to 0
	 * whenever searchList is cleared.
	 */
	private int downloadImageCounter = 0;
	/**
	 * Set in onStop and read in onResume to restart an image chain that onPause cancelled.
	 */
	private boolean search_process_stopped = false;
	
	//Database
	String[] FROM = {"_id", "guideline_read_p6"};
	/**
	 * Ascending _id order means the guideline loop in processDataGenLayout ends holding the value
	 * from the highest _id row.
	 */
	String ORDER_BY = "_id ASC";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflated with the parent's inflater, matching the activity-group setup where this
		// activity's views live in the parent's window.
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.activity_search,null);
		this.setContentView(viewToLoad);

		// Sets the global flag Globals.is_in_search to true as soon as the screen is created.
		Globals.is_in_search = true;
		
		mContext = this;
		
		search_items = new ArrayList<HashMap<String,String>>();
		// Device size in pixels; layout sizes below are scaled from a 1080-pixel-wide reference
		// design.
		height = GetDeviceDetails.getDeviceHeight(this);
		width = GetDeviceDetails.getDeviceWidth(this);
		dArrow = this.getResources().getDrawable(R.drawable.submenu_arrow);
		
		hktbo2o_database = new Database(this);
		searchList = new ArrayList<SearchListAdapter.SearchItem>();
		search_imagelist = new ArrayList<HashMap<String,String>>();
        searchListImageCache = GlobalResources.getInstance().getResourceSearchListImageCache();
		
		mWeibo = new WeiboAuth(this, "WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		accessToken = AccessTokenKeeper.readAccessToken(this);
		uid = AccessTokenKeeper.readUid(this);
		
		pt = GetDeviceDetails.getApiPt(this);
		nc = new NetworkConnection(this);
		// Checked once here; when it is false none of the search, refresh or scroll listeners are
		// ever attached.
		connected = nc.isConnectingToInternet();
		
        search_list = (PullToRefreshCategoryListView) this.findViewById(R.id.search_list);
		// The tab bar belongs to the TabActivity two levels up; layoutBeforeLoadData needs it set
		// before it is called.
		tabHost = (TabWidget) ((TabActivity) this.getParent().getParent()).findViewById(android.R.id.tabs);
		
		layoutBeforeLoadData();

		downloadImageCounter = 0;
		
        if(connected)
        {
        	final ImageView img = (ImageView) this.findViewById(R.id.search_btn);
    		img.setOnClickListener(new ImageView.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				EditText editText = (EditText) findViewById(R.id.textkeyword);
    				InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    				// Needs a focused view in this window; the keyboard is hidden before the
    				// request starts.
    				inputManager.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				
    				search_keyword = editText.getText().toString();
    				System.out.println("SEARCH KEYWORD: " +search_keyword);
    				
    				// Label records the event properties and value
    				try {
    					Map<String,String> searching = new HashMap<String, String>();
    					searching.put("Category", "searchscreen");
    					searching.put("Action", "button_press");
    					searching.put("Label", "search_"+search_keyword+"_"+search_district);
    					// Analytics event with the keyword and district code in the label; any
    					// exception from the call is printed and the search still goes on.
    					searching.put("oid", null);
	  					MobclickAgent.onEvent(SearchActivity.this, "search_press", searching);
	  				} catch (Exception e) {
	  					e.printStackTrace();
	  				}

    				// An empty keyword shows a notice instead of a request.
    				if(search_keyword!=null&&!search_keyword.equals(""))
    				{
    					// Kept in a field because the scroll listener later re-shows this same
    					// dialog and the result handlers dismiss it.
    					progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
    					page = 1;
    					end_of_list = false;
    	    			getFromServer();	
    				}
    				else
    				{    				
    	  		    	AlertDialog dialog = new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.Search_no_keyword).setPositiveButton(R.string.Common_confirm, null).create();
    	  		    	dialog.show();
    				}
    			}	
    		});
    		
    		EditText editText = (EditText) findViewById(R.id.textkeyword);
    		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		    @Override
    		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		        // Same steps as the search button: hide the keyboard, log the event, then
    		        // search or show the empty-keyword notice.
    		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    		        	EditText editText = (EditText) findViewById(R.id.textkeyword);
        				InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        				inputManager.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        				
        				search_keyword = editText.getText().toString();
        				
        				// Label records the event properties and value
        				try {
        					Map<String,String> searching = new HashMap<String, String>();
        					searching.put("Category", "searchscreen");
        					searching.put("Action", "button_press");
        					searching.put("Label", "search_"+search_keyword+"_"+search_district);
        					searching.put("oid", null);
    	  					MobclickAgent.onEvent(SearchActivity.this, "search_press", searching);
    	  				} catch (Exception e) {
    	  					e.printStackTrace();
    	  				}

        				if(search_keyword!=null&&!search_keyword.equals(""))
        				{
        					progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
        					page = 1;
        					end_of_list = false;
        	    			getFromServer();	
        				}
        				else
        				{    				
        	  		    	AlertDialog dialog = new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.Search_no_keyword).setPositiveButton(R.string.Common_confirm, null).create();
        	  		    	dialog.show();
        				}	
		            }
		            // Returning false lets the editor run its default action handling as well.
		            return false;
		        }
		    }); 

        	// Resets paging and scroll state to a first-page search with the current keyword and
        	// district; the queue and search_items are cleared when the response reaches
        	// processDataGenLayout.
        	search_list.setOnRefreshListener(new PullToRefreshCategoryListView.OnRefreshListener() {
    	            @Override
    	            public void onRefresh() {		            	
	    	    		page = 1;
	    	    		currentFirstVisibleItem = 0;
	    	    		currentVisibleItemCount = 0;
	    	    		currentScrollState = 0;
	    	    		total_counter = 0;
	    	    		isLoading = false;
	    	    		can_continue = true;
	    	    		end_of_list = false;
	    	    		downloadImageCounter = 0;
	    	    		
	    	    		searchList.clear();
	    	    		
	    	    		if(connected)
	    	    		{
	    	    			getFromServer();
	    	    		}
                     
    	            }
    	    });
    		
        	search_list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int first, int visibleItem, int total) {
                    currentFirstVisibleItem = first;
                    currentVisibleItemCount = visibleItem;
                    total_counter = total;
                }
                @Override
                public void onScrollStateChanged(final AbsListView v, final int scrollState) {
                    currentScrollState = scrollState;
                    this.isScrollCompleted();
                }
                private void isScrollCompleted() {
                    // Fires when the scroll state changes while the last visible item reaches the
                    // item count, e.g. first 5 plus 6 visible >= total 11, and the list is taller
                    // than half the screen, more pages remain and no load is running.
                    if (currentVisibleItemCount > 0 
                    		&& (currentFirstVisibleItem + currentVisibleItemCount >= total_counter) 
                    		&& can_continue == true && search_list.getHeight() > (height/2) && end_of_list==false && isLoading==false) {  
                    	//Load more stuffs here.
                    	isLoading=true;
                    	page += 1;
                    	// Re-shows the dialog created by an earlier search, so this path needs a
                    	// search to have run first.
                    	progressDialog.show();
                    	if(connected)
                    	{
                    		getAdditionalDataFromServer();
                    	}
                    }
                }
            });
        }
		else
		{
	    	AlertDialog dialog = new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.Common_no_connection_title).setMessage(R.string.Common_no_connection).setPositiveButton(R.string.Common_confirm, null).create();
	    	dialog.show();
		}	
        
	}
	
	//Load Screen Layout before showing data
	private void layoutBeforeLoadData()
	{
		//Layout
		final ImageView back_to_main = (ImageView) this.findViewById(R.id.search_back_to_main);
		back_to_main.setVisibility(View.GONE);
		
		Drawable bd = this.getResources().getDrawable(R.drawable.header_bg_0);
		// Integer arithmetic before the float: width 1080 gives a 178-pixel banner, width 720
		// gives 118 (128160/1080 truncated).
		float banner_height = width * 178/1080;
		float banner_width = width;
		Drawable banner_drawable = resize(bd, (int) banner_height, (int) banner_width);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.search_header_title);
		rl.setBackgroundDrawable(banner_drawable);

		// A tap on the header logs an analytics event and opens a fixed web page in the browser.
		rl.setOnClickListener(new RelativeLayout.OnClickListener(){
			public void onClick(View v)
			{
				try {
					Map<String,String> banner = new HashMap<String, String>();
					banner.put("Category", "common");
					banner.put("Action", "banner_click");
					banner.put("Label", "banner_click");
					banner.put("oid", null);
  					MobclickAgent.onEvent(SearchActivity.this, "banner_click", banner);
  				} catch (Exception e) {
  					e.printStackTrace();
  				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/login.html"));
				startActivity(browserIntent);
			}
		});
		
    	// Integer division happens before the double, e.g. width 720 gives 19*720/1080 = 12
    	// pixels.
    	double newHeight = height*11/1080;
    	double newWidth = width*19/1080;
    	Drawable resizedArrow = resize(dArrow, (int) newHeight, (int) newWidth);
		final ImageView arrow_view = (ImageView) this.findViewById(R.id.search_arrow);
		arrow_view.setImageDrawable(resizedArrow);
		
		footer_bg = this.getResources().getDrawable(R.drawable.footer_bg_0);
		// The 1080.00 divisor keeps this in floating point until the int cast: width 720 gives
		// 110.67, drawn as 110.
		double newFooterHeight = width*166/1080.00;
		int newFooterWidth = width;
		Drawable draw_bg = resize(footer_bg, (int) newFooterHeight, newFooterWidth);
		// The footer image is applied to the shared tab bar, so it changes the bar for every tab.
		tabHost.setBackgroundDrawable(draw_bg);
		
		double shadow_height = width*37/1080.00;
		double shadow_width = width;
        Drawable shadow_bg = this.getResources().getDrawable(R.drawable.footer_bg_shadow);
        Drawable resizedShadow = resize(shadow_bg, (int) shadow_height, (int) shadow_width);
		final ImageView img = (ImageView) this.findViewById(R.id.search_bg_shadow);
		img.setImageDrawable(resizedShadow);
		
		LinearLayout btnselect = (LinearLayout) findViewById(R.id.btnselect);
		btnselect.setOnClickListener(new LinearLayout.OnClickListener()
		{

			public void onClick(View v)
			{
				final CharSequence[] choiceList_distinct = {"所有地區", "香港", "中国内地"};
				final CharSequence[] choiceList_hk = {"全港", "香港岛", "九龙", "新界", "离岛"};
				final CharSequence[] choiceList_china = {"全国", "华南", "华东", "华中", "华北"};
				final CharSequence[] choiceList_sublist_hk = {"上环", "山顶", "中环", "天后", "太古",
																"北角", "西環", "赤柱", "金钟", "柴湾",
																"湾仔", "西湾河", "杏花村", "香港仔", "浅水湾",
																"深水湾", "跑马地", "筲箕湾", "铜锣湾", "鸭脷洲",
																"薄扶林", "数码港", "鲗鱼涌"};
				final CharSequence[] choiceList_sublist_kowloon = {"太子", "佐敦", "旺角", "油塘", "紅磡", "美孚", "彩虹", "乐富", "蓝田", "观塘", 
																  "九龙城", "九龙塘", "九龙湾", "土瓜湾", "大角咀", "牛头角", "石硖尾", 
																 "尖沙咀", "何文田", "油麻地", "长沙湾", "荔枝角", "深水埗", "黃大仙", 
																"慈云山", "新蒲岗", "鲤鱼门", "钻石山"};
				final CharSequence[] choiceList_sublist_nt = {"上水", "大埔", "大圍", "元朗", "太和", "屯门", "火炭", "西贡", "沙田", "青衣", 
						"粉岭", "荃湾", "马湾", "深井", "葵芳", "葵涌", "罗湖", "天水围", "流浮山", "马鞍山", "将军澳", "落马洲"};
			    final CharSequence[] choiceList_island = {"大澳", "坪洲", "东涌", "长洲", "大屿山", "赤鱲角", "南丫岛", "愉景湾", "蒲苔岛"};
			    
			    AlertDialog.Builder builder = new AlertDialog.Builder(getParent())
				.setTitle(getString(R.string.Search_btn_select))
				.setSingleChoiceItems(choiceList_distinct, -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					downloadImageCounter = 0;
					searchList.clear();
					if(adapter != null)
						adapter.notifyDataSetChanged();
					
					// All districts sends code 0 and searches at once with the current keyword.
					if(which==0)
					{
						search_district = 0;
						page = 1;
						end_of_list = false;

						TextView btnselect = (TextView) findViewById(R.id.btnselectText);
						btnselect.setText("所有地區");
						dialog.cancel();
						progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
						getFromServer();
					}		
					if(which==1)
					{
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getParent())
						.setTitle(getString(R.string.Search_btn_select))
						.setSingleChoiceItems(choiceList_hk, -1, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int location) {
							if(location==0)
							{
								// The whole-region entry sends the fixed code 10000 rather than an
								// offset index.
								search_district = 10000;
								page = 1;
								end_of_list = false;
								
								TextView btnselect = (TextView) findViewById(R.id.btnselectText);
								btnselect.setText("全港");
								dialog.cancel();
								progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
								getFromServer();
							}
							if(location==1)
							{
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getParent())
								.setTitle(getString(R.string.Search_btn_select))
								.setSingleChoiceItems(choiceList_sublist_hk, -1, new DialogInterface.OnClickListener() {

								public void onClick(final DialogInterface dialog, int location) {
									// 23 entries offset by 1 give codes 1 to 23.
									search_district = location+1;
									page = 1;
									end_of_list = false;
									
									TextView btnselect = (TextView) findViewById(R.id.btnselectText);
									btnselect.setText(choiceList_sublist_hk[location]);
									dialog.cancel();
									
									progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
									getFromServer();
								}});
								AlertDialog dialogsub = builder2.create();
								dialogsub.show();  
								// The submenu is shown before this dialog is dismissed, so one of
								// them is on screen at any time.
								dialog.dismiss();
							}
							if(location==2)
							{
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getParent())
								.setTitle(getString(R.string.Search_btn_select))
								.setSingleChoiceItems(choiceList_sublist_kowloon, -1, new DialogInterface.OnClickListener() {

								public void onClick(final DialogInterface dialog, int location) {
									// 28 entries offset by 24 give codes 24 to 51, right after the
									// previous range.
									search_district = location+24;
									page = 1;
									end_of_list = false;
									
									TextView btnselect = (TextView) findViewById(R.id.btnselectText);
									btnselect.setText(choiceList_sublist_kowloon[location]);
									dialog.cancel();
									
									progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
									getFromServer();
								}});
								AlertDialog dialogsub = builder2.create();
								dialogsub.show();  
								dialog.dismiss();
							}
							if(location==3)
							{
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getParent())
								.setTitle(getString(R.string.Search_btn_select))
								.setSingleChoiceItems(choiceList_sublist_nt, -1, new DialogInterface.OnClickListener() {

								public void onClick(final DialogInterface dialog, int location) {
									// 22 entries offset by 52 give codes 52 to 73.
									search_district = location+52;
									page = 1;
									end_of_list = false;
									
									TextView btnselect = (TextView) findViewById(R.id.btnselectText);
									btnselect.setText(choiceList_sublist_nt[location]);
									dialog.cancel();
									
									progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
									getFromServer();
								}});
								AlertDialog dialogsub = builder2.create();
								dialogsub.show();  
								dialog.dismiss();
							}
							if(location==4)
							{
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getParent())
								.setTitle(getString(R.string.Search_btn_select))
								.setSingleChoiceItems(choiceList_island, -1, new DialogInterface.OnClickListener() {

								public void onClick(final DialogInterface dialog, int location) {
									// 9 entries offset by 74 give codes 74 to 82.
									search_district = location+74;
									page = 1;
									end_of_list = false;
									
									TextView btnselect = (TextView) findViewById(R.id.btnselectText);
									btnselect.setText(choiceList_island[location]);
									dialog.cancel();
									
									progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
									getFromServer();
								}});
								AlertDialog dialogsub = builder2.create();
								dialogsub.show();  
								dialog.dismiss();
							}
						}});
					AlertDialog dialogsub = builder1.create();
					dialogsub.show();  
					dialog.dismiss();
					}
					if(which==2)
					{
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getParent())
						.setTitle(getString(R.string.Search_btn_select))
						.setSingleChoiceItems(choiceList_china, -1, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int location) {
								// Entry 0 sends the fixed code 10001; entries 1 to 4 offset by 85
								// give codes 86 to 89.
								if(location==0)
									search_district = 10001;
								else	
									search_district = location+85;
								page = 1;
								end_of_list = false;
								
								TextView btnselect = (TextView) findViewById(R.id.btnselectText);
								btnselect.setText(choiceList_china[location]);
								dialog.cancel();
								
								progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
								getFromServer();
						}});
						AlertDialog dialogsub = builder1.create();
						dialogsub.show();  
						dialog.dismiss();
					}
				}});
			AlertDialog dialogsub = builder.create();
			dialogsub.show();           
			}});
		RelativeLayout list_init = (RelativeLayout) this.findViewById(R.id.search_list_init);
		// The list shows this view while its adapter has no rows, which is the state before the
		// first search.
		search_list.setEmptyView(list_init);
	}
	
	//Get API data (Search API)
    private void getFromServer()
    {
    	// Every request carries the current keyword, district and page, so those fields must be
    	// set before this call.
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("uid", uid));
    	params.add(new BasicNameValuePair("pt", pt));
    	params.add(new BasicNameValuePair("location", ""+search_district));
    	params.add(new BasicNameValuePair("text", search_keyword));
   	    params.add(new BasicNameValuePair("page", ""+page));
    	// A new task each time, because an AsyncTask instance can be executed only once; the field
    	// lets onPause and onDestroy cancel it.
    	loadApiData = new GetDataTask(params, Globals.API_SEARCH);
    	loadApiData.execute();
    }
    
    private void getAdditionalDataFromServer()
    {    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("uid", uid));
    	params.add(new BasicNameValuePair("pt", pt));
    	params.add(new BasicNameValuePair("location", ""+search_district));
    	params.add(new BasicNameValuePair("text", search_keyword));
   	    params.add(new BasicNameValuePair("page", ""+page));
    	// Kept in its own field so onPause can tell whether a next-page load was still running.
    	loadAdditionalApiData = new GetAdditionalDataTask(params, Globals.API_SEARCH);
    	loadAdditionalApiData.execute();
    }
    
    //Process and reconstruct the data(first set) from online
    private void processDataGenLayout(JSONObject jsonobj)
    {    	
    	// The image chain of the previous result stops, so that its download lands on no new row.
    	if(downloadImageTask!=null)
    		downloadImageTask.cancel(true);
    	// A first page replaces everything: rows, queue and counter start over together.
    	search_items.clear();
    	searchList.clear();
    	search_imagelist.clear();
    	downloadImageCounter = 0;
    	
    	RelativeLayout rl = (RelativeLayout) findViewById(R.id.search_list_init);
		rl.setVisibility(View.GONE);
    	
    	// A null response means the request produced no JSON; the list is hidden and the empty
    	// view shown.
    	if(jsonobj==null)
    	{
    		search_list.setVisibility(View.GONE);

			RelativeLayout empty = (RelativeLayout) findViewById(R.id.search_list_empty);
			empty.setVisibility(View.VISIBLE);
			
			progressDialog.dismiss(); 
    	}
    	else
    	{
    		boolean result = Globals.getJSONBoolean(jsonobj, "result");
    		JSONObject data = Globals.getJSONObject(jsonobj, "data");
    		
    		if(result==true&&data!=null)
    		{
    			int total = Globals.getJSONInt(data, "total");
    			
    			// Pages hold ten rows, so a total of 10 or fewer fits on page 1 and no scroll load
    			// is tried.
    			if(total<=10)
    			{
    				end_of_list = true;
    			}
    			
    		    JSONArray coupon = Globals.getJSONArray(data, "coupon");
    		    
    		    if(coupon!=null&&coupon.length()>0)
    		    {
    		    	search_items.clear();
    		    	
    		    	RelativeLayout empty = (RelativeLayout) findViewById(R.id.search_list_empty);
    				empty.setVisibility(View.GONE);
    				
    		    	// Each non-null item adds one map to search_items and, through
    		    	// getImageToShowInSearch, one placeholder row and one queue entry in the same
    		    	// order.
    		    	for( int i=0; i<coupon.length(); i++)
        			{
    		    		JSONObject item = Globals.getJSONObject(coupon, i);
    		    		
    		    		if(item!=null)
    		    		{
    		    			HashMap<String, String> hm = new HashMap<String,String>();
    		    			
    		    			hm.put("id", Globals.getJSONString(item, "id"));
    		    			hm.put("name", Globals.getJSONString(item, "name"));
    		    			hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
    		    			hm.put("category_id", Globals.getJSONString(item, "category_id"));
    		    			hm.put("desctiption", Globals.getJSONString(item, "desctiption"));
    		    			hm.put("banner", Globals.getJSONString(item, "banner"));
    		    			
    		    			JSONObject coupon_object = Globals.getJSONObject(item, "coupon");
    		    			hm.put("coupon_id", Globals.getJSONString(coupon_object, "id"));
    		    			hm.put("coupon_name", Globals.getJSONString(coupon_object, "name"));
    		    			hm.put("coupon_type", Globals.getJSONString(coupon_object, "type"));
    		    			hm.put("coupon_starttime", Globals.getJSONString(coupon_object, "starttime"));
    		    			hm.put("coupon_expirytime", Globals.getJSONString(coupon_object, "expirytime"));
    		    			hm.put("coupon_discount_price", Globals.getJSONString(coupon_object, "discount_price"));
    		    			hm.put("coupon_download_count", Globals.getJSONString(coupon_object, "download_count"));
    		    			hm.put("coupon_discount_ratio", Globals.getJSONString(coupon_object, "discount_ratio"));
    		    			hm.put("coupon_imgpath", Globals.getJSONString(coupon_object, "imgpath"));
    		    			hm.put("coupon_limit", Globals.getJSONString(coupon_object, "limit"));
    		    			
    		    			getImageToShowInSearch(Globals.getJSONString(item, "id"), Globals.getJSONString(coupon_object, "imgpath"), Globals.getJSONString(item, "name"), Globals.getJSONString(coupon_object, "name"), Globals.getJSONString(coupon_object, "type"), Globals.getJSONString(coupon_object, "limit"), Globals.getJSONString(coupon_object, "download_count"));
    		    		
	    	    			// Inserted at the item's index in the response, so search_items[i]
	    	    			// matches the row the list shows at that position.
	    	    			search_items.add(i, hm);
    		    		}
        			}
    		    	
    		    	// A fresh adapter is built for each first page over the just-filled
    		    	// searchList.
    		    	adapter = new SearchListAdapter(this, searchList);
    		    	search_list.setAdapter(adapter);
    		    	
    		    	search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		    	    @Override
    		    	    public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
    		    	    	Intent newIntent = new Intent(SearchActivity.this, CouponActivity.class);
    			    		// The clicked position is one ahead of the search_items index, so
    			    		// position 1 opens search_items[0]; coupon_id must parse as an
    			    		// integer.
    			    		newIntent.putExtra("COUPON_ID", Integer.parseInt(search_items.get(position-1).get("coupon_id")));
    			    		newIntent.putExtra("QS_VALUE", 0);
    			    		newIntent.putExtra("ACTIVITY", parentName);
    			    		SearchGroup activityStack = (SearchGroup) getParent();
    			    		String output = Globals.genRandomString();
    			    		// The coupon screen is pushed onto the group's stack under a random
    			    		// key instead of starting a separate activity.
    			    		activityStack.push(output, newIntent);
    		    	    }
    		    	});
    		    }
    		    else
    		    {
    		    	search_list.setVisibility(View.GONE);

    				RelativeLayout empty = (RelativeLayout) findViewById(R.id.search_list_empty);
    				empty.setVisibility(View.VISIBLE);
    		    }
    	    	
        		// After a successful first page the guideline table is read; a stored "false"
        		// shows the overlay, and an empty table leaves "" so nothing is shown.
        		guideline_cursor = getFromLocalForGuideline();
        		if(guideline_cursor!=null)
        		{
        			String guide_p6 = "";
        			
        			while(guideline_cursor.moveToNext())
        			{
        				try
        				{
        					guide_p6 = guideline_cursor.getString(1);
        				}
        				catch(Exception e)
        				{
        					e.printStackTrace();
        				}
        			}
        			
        			if(guide_p6.equals("false"))
        			{
        				invoke_guideline_p6();
        			}
        		}
                     			
				progressDialog.dismiss(); 
	    	    downloadImageTask = new updateImageTask(mContext);
	    	    // The image chain starts only after the rows exist, so the counter's rows are
	    	    // already in searchList.
	    	    downloadImageTask.execute();
    		}
    		else
    		{
    			search_list.setVisibility(View.GONE);

    			RelativeLayout empty = (RelativeLayout) findViewById(R.id.search_list_empty);
    			empty.setVisibility(View.VISIBLE);
    			progressDialog.dismiss();
    		}
    	}
    }
    
    //Process the additional data from server
    private void processAdditionalDataGenLayout(JSONObject jsonobj)
    {    	
    	if(jsonobj==null) 
		{
    		// A failed next-page request stops further scroll loads; isLoading stays set and page
    		// is not rolled back.
    		can_continue = false;
			
			progressDialog.dismiss(); 
		}
		else
		{
    		boolean result = Globals.getJSONBoolean(jsonobj, "result");
    		JSONObject data = Globals.getJSONObject(jsonobj, "data");
    		
    		if(result==true&&data!=null)
    		{
	    		int total = Globals.getJSONInt(data, "total");
	    		int additional_page = Globals.getJSONInt(data, "page");
	    		// End is reached once the returned page covers the total, e.g. total 25: page 2
	    		// covers 20 and loading goes on, page 3 covers 30 and it stops.
	    		int total_number_of_brand = additional_page * 10;
	    		
	    		if(total<=total_number_of_brand)
	    		{
	    			end_of_list = true;
	    		}
	    		
	    	    JSONArray coupon = Globals.getJSONArray(data, "coupon");
	    	    
	    	    if(coupon!=null&&coupon.length()>0)
	    	    {
	    	    	// New items are placed after the existing ones, so a second page of ten lands
	    	    	// at indexes 10 to 19.
	    	    	int search_item_length = search_items.size();
	    	    	
	    	    	for( int i=0; i<coupon.length(); i++)
	    			{
	    	    		JSONObject item = Globals.getJSONObject(coupon, i);
	    	    		
	    	    		if(item!=null)
	    	    		{
	    	    			HashMap<String, String> hm = new HashMap<String,String>();
	    	    			hm.put("id", Globals.getJSONString(item, "id"));
	    	    			hm.put("name", Globals.getJSONString(item, "name"));
	    	    			hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
	    	    			hm.put("category_id", Globals.getJSONString(item, "category_id"));
	    	    			hm.put("description", Globals.getJSONString(item, "description"));
	    	    			
	    	    			JSONObject jsonObject = Globals.getJSONObject(item, "coupon");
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
	    	    			
	    	    			getImageToShowInSearch(Globals.getJSONString(item, "id"), Globals.getJSONString(jsonObject, "imgpath"), Globals.getJSONString(item, "name"), Globals.getJSONString(jsonObject, "name"), Globals.getJSONString(jsonObject, "type"), Globals.getJSONString(jsonObject, "limit"), Globals.getJSONString(jsonObject, "download_count"));
	    	    						    		    			
		    	    		search_items.add((search_item_length+i), hm);
	    	    		}
	        		}
	    	    	
	    	    	// Placeholders for the new rows were added to searchList by
	    	    	// getImageToShowInSearch, so a refresh of the existing adapter shows them.
	    	    	adapter.notifyDataSetChanged();
	    	    	isLoading = false;
	    	    }
	    	    else
	    	    {
	    	    	// An empty page ends scroll loading even when end_of_list was not reached.
	    	    	can_continue = false;
	    	    }
	    	    
				progressDialog.dismiss(); 
				// A chain still running is cancelled; its entry stays queued, so the new chain
				// starts from it.
				if(downloadImageTask!=null)
					downloadImageTask.cancel(true);
	    	    downloadImageTask = new updateImageTask(mContext);
	    	    downloadImageTask.execute();
    		}
    		else
    		{
    			can_continue = false;
				progressDialog.dismiss();
    		}
		}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	public void invoke_guideline_p6()
	{
		// A full-screen system-alert overlay that takes no focus and does not block touches
		// outside it, so it sits over the whole window.
		WindowManager.LayoutParams guideline_params = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.MATCH_PARENT,
		WindowManager.LayoutParams.MATCH_PARENT,
		WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		PixelFormat.TRANSLUCENT
		);
		
		wm_search = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		myView_search = inflater.inflate(R.layout.guideline_p6, null);
		
		ImageView imgView1 = (ImageView) myView_search.findViewById(R.id.guide_p6_instruction1);
		// Scaled from the reference width: 1080 gives 90 pixels, 720 gives 60.
		int padding_top = (90*width)/1080;
		imgView1.setPadding(0, padding_top, 0, 0);
		
		myView_search.setOnTouchListener(new View.OnTouchListener() {
	         @Override
	         public boolean onTouch(View v, MotionEvent event) {
	       	 	try
	    		{
	       	 	    // The first touch removes the overlay and records it as read, so later
	       	 	    // searches skip it.
	       	 	    wm_search.removeView(myView_search);
	       	 	    myView_search.setVisibility(View.GONE);
	    			
	    			updateGuidelineTable();
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}

	             return false;
	         }

	     });
		
		// Added straight to the window manager, outside the activity's own view tree; only the
		// touch handler removes it.
		wm_search.addView(myView_search, guideline_params);
	}
	
	private Cursor getFromLocalForGuideline()
	{
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
		
		// Reads every guideline row; the cursor is kept in a field so onDestroy can close it.
		cursor = db.query("guideline", FROM, null, null, null, 
				null, ORDER_BY);
		
		//IMPT: remember to close database
		startManagingCursor(cursor);
		
		return cursor;
	}
	
	public int updateGuidelineTable()
	{
		int flag = 0;
		
		try
		{
			SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
			
			// Updates every row, since the statement has no WHERE clause.
			db.execSQL("UPDATE guideline SET guideline_read_p6 = 'true'");
			
			flag = 1;
		}
		catch(Exception e)
		{
			flag = 0;
		}
		
		// Returns 1 when the update ran and 0 when it threw.
		return flag;
	}
	
	private void getImageToShowInSearch(String id, String image_path, String name, String coupon_name, String coupon_type, String coupon_limit, String coupon_download_count)
	{
		// Integer division before the float: width 1080 gives 200 by 280 pixels, width 720 gives
		// 133 by 186.
		float targeted_height = (width*200/1080);
		float targeted_width = (width*280/1080);
		
		// The row is shown at once with a null bitmap; updateImageTask later swaps in the image at
		// this index.
		searchList.add(new SearchListAdapter.SearchItem(id, name, coupon_name, image_path, coupon_type, coupon_limit, coupon_download_count, targeted_height, targeted_width, null));
	    
	    HashMap<String,String> hm = new HashMap<String,String>();
	    hm.put("id", id);
	    hm.put("name", name);
	    hm.put("coupon_name", coupon_name);
	    hm.put("image_path", image_path);
	    hm.put("coupon_type", coupon_type);
	    hm.put("coupon_limit", coupon_limit);
	    hm.put("coupon_download_count", coupon_download_count);
	    // Sizes are stored as strings and parsed back with Double.parseDouble in updateImageTask.
	    hm.put("targeted_width", ""+targeted_width);
	    hm.put("targeted_height", ""+targeted_height);
	    search_imagelist.add(hm);
	}

    /**
     * Keeps the first bitmap stored under a key; a later one for the same URL is dropped.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
        	searchListImageCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return searchListImageCache.get(key);
    }
    
    @Override
  	public void onStart() {
        super.onStart();
    }
    
    @Override
  	public void onStop() {
        super.onStop();
        search_process_stopped = true;
    }
  	   
    @Override
  	public void onResume() {
  		super.onResume();
  		
  		MobclickAgent.onResume(this);
  		
  		// Restarts the image chain only after a stop, since a chain is already running after the
  		// first start.
  		if(search_process_stopped&&search_imagelist.size()>0)
		{
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute();
		}		
  	}
    
    @Override
  	public void onPause() {
  		super.onPause();
  		
  		MobclickAgent.onPause(this);
  		
  		// A load cancelled below skips onPostExecute, so it is undone here instead: its page is
  		// asked for again by the next scroll, and the dialog and the refresh header are released.
  		if(loadAdditionalApiData!=null&&loadAdditionalApiData.getStatus()!=AsyncTask.Status.FINISHED)
  		{
  			page -= 1;
  			isLoading = false;
  		}
  		
  		if(loadApiData!=null)
  		{
  			loadApiData.cancel(true);
  		}
  		
  		if(loadAdditionalApiData!=null)
  		{
  			loadAdditionalApiData.cancel(true);
  		}
  		
  		if(downloadImageTask!=null)
		{
			downloadImageTask.cancel(true);
		}
  		
  		if(progressDialog!=null)
  		{
  			progressDialog.dismiss();
  		}
  		// Ends any refresh header still shown, because GetDataTask's onPostExecute, which would
  		// end it, is skipped when the task is cancelled.
  		search_list.onRefreshComplete();
  	}
    
    @Override
	protected void onDestroy() {
        super.onDestroy();
        
        if(loadApiData!=null)
  		{
  			loadApiData.cancel(true);
  		}
        
        if(loadAdditionalApiData!=null)
  		{
  			loadAdditionalApiData.cancel(true);
  		}
        
        if(downloadImageTask!=null)
		{
			downloadImageTask.cancel(true);
		}
        
        // The database helper and both cursors are closed only here, after the tasks are
        // cancelled.
        hktbo2o_database.close();
        
        if (cursor != null)
		{
        	cursor.close();
        }
        
        if (guideline_cursor != null)
		{
        	guideline_cursor.close();
        }
    }
    
    /**
     * Takes height before width and hands them to createScaledBitmap in width, height order; the
     * drawable must be a BitmapDrawable or the cast throws.
     */
    private Drawable resize(Drawable image, int height, int width) {
        Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
    
    private 
    class GetDataTask extends AsyncTask<String, Void, JSONObject>
    { 	
    	/**
    	 * The request parameters come from the constructor; the execute() arguments are ignored.
    	 */
    	List<NameValuePair> params;
    	String api;
    	
    	public GetDataTask(List<NameValuePair> params, String api)
    	{
    		  this.params = params;
    		  this.api = api;
    	}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			// Runs off the UI thread; the JSON, or null, is handed to onPostExecute on the UI
			// thread.
			JSONObject jsonobj = Globals.getData(mContext, api, params);			
			
			return jsonobj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj)
		{
	    	// Ends the pull-to-refresh header before the rows are rebuilt.
	    	search_list.onRefreshComplete();
			processDataGenLayout(jsonobj);
		}
    }
    
    private 
    class GetAdditionalDataTask extends AsyncTask<String, Void, JSONObject>
    { 	
    	List<NameValuePair> params;
    	String api;
    	
    	public GetAdditionalDataTask(List<NameValuePair> params, String api)
    	{
    		  this.params = params;
    		  this.api = api;
    	}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			JSONObject jsonobj = Globals.getData(mContext, api, params);			
			
			return jsonobj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj)
		{
			// Does not touch the refresh header, as a next-page load starts from scrolling, not
			// from a pull.
			processAdditionalDataGenLayout(jsonobj);
		}
    }
    
  //AsyncTask for Downloading Images to be shown in search ListView
    private
    class updateImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The activity, cast back to SearchActivity to reach its queue.
		 */
		private Context context = null;
    	
        private updateImageTask(Context mcontext)
        {
        	context = mcontext;
        }
        
		/**
		 * Builds one scaled bitmap for the queue head, or returns null when the queue is empty,
		 * the path is empty or every source fails.
		 */
		protected Bitmap doInBackground(String... arg0) {
			Bitmap resized_img = null;
			
			if(((SearchActivity) context).search_imagelist.size()==0)
			{
				
			}
			else
			{
				// Reads the head without removing it; onPostExecute removes it on the UI thread,
				// so a cancelled run leaves it queued.
				HashMap<String, String> hm = ((SearchActivity) context).search_imagelist.get(0);

				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				
				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double.parseDouble(targeted_height_str);
				
				String imagePath = hm.get("image_path");
				
				if(imagePath!=null&&!imagePath.equals(""))
				{
					System.out.println("Image Path in Search Activity:" + imagePath);
					// The memory cache is tried first, keyed by the full image URL.
					Bitmap icon = getBitmapFromMemCache(imagePath);
					
					if(icon!=null)
					{
						System.out.println("Obtained From Cache....");
						resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
					}
					else
					{
						String full_image_path = imagePath;
						int lastStroke = full_image_path.lastIndexOf("/");
						// The local copy is named after the URL's last path segment plus a fixed
						// suffix, in the external storage root.
						String file_name = full_image_path.substring(lastStroke+1);
						
						File path = Environment.getExternalStorageDirectory(); 
					    File imagefile = new File(path, (file_name +"123"));
					    
					    try 
					    {
					    	FileInputStream fis = new FileInputStream(imagefile); 
					    	Bitmap bitmap = BitmapFactory.decodeStream(fis);
							resized_img = Bitmap.createScaledBitmap(bitmap, (int)targeted_width, (int)targeted_height, false);
					        System.out.println("Get Image From Local!");
					    }
						catch (FileNotFoundException fnfe) {
				            fnfe.printStackTrace();
				            System.out.println("File Not Found Exception....");
				            
				    		// The network is tried only when no local file exists and the device
				    		// was online at creation.
				    		if(resized_img==null&&icon==null&&connected)
				    		{
								System.out.println("Obtained From Online....");
				        	    InputStream instream = null;
				        		try
				        		{
				        			HttpGet httprequest = new HttpGet(imagePath);
				        			// A new HTTP client per image; the body is buffered fully
				        			// before decoding, and any failure leaves instream null.
				        			HttpEntity entity = (new DefaultHttpClient()).execute(httprequest).getEntity();             
				        			instream = new BufferedHttpEntity(entity).getContent();
				        		}
				                catch(Exception e)
				                {
				                	e.printStackTrace();	               	
				                }
				        		
				        		if(instream!=null)
				        		{
				        			icon = BitmapFactory.decodeStream(instream);	
				        			// A stream that does not decode leaves resized_img null, so
				        			// the row keeps its placeholder.
				        			if(icon!=null)
				        				resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
				        		}
				    		}
				    		else
				    		{
				    			fnfe.printStackTrace();
				    		}
				        } 
						catch (IOException e) {
				            e.printStackTrace();
				        } 
						catch (Exception e) {
				        	e.printStackTrace();   
				        }
					}
				}
			}	
			
			return resized_img;
		}

		@Override
		protected void onPostExecute(Bitmap d)
		{
			// The head is removed here whatever the result, so one failed image does not stall the
			// chain.
			if(((SearchActivity) context).search_imagelist.size()>0)
			{
				HashMap<String, String> hm = ((SearchActivity) context).search_imagelist.get(0);
				((SearchActivity) context).search_imagelist.remove(0);
				
				String id = hm.get("id");
				String name = hm.get("name");
				String coupon_name = hm.get("coupon_name");
				String imagePath = hm.get("image_path");
				String coupon_type = hm.get("coupon_type");
				String coupon_limit = hm.get("coupon_limit");
				String coupon_download_count = hm.get("coupon_download_count");
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");
				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double.parseDouble(targeted_height_str);
				
				if(d!=null)
				{
					try
					{
						// Replaces the placeholder at the counter's index with a copy holding the
						// bitmap; an exception leaves the counter unchanged.
						searchList.set(downloadImageCounter, new SearchListAdapter.SearchItem(id, name, coupon_name, imagePath, coupon_type, coupon_limit, coupon_download_count, (float)targeted_height, (float)targeted_width, d));
						adapter.notifyDataSetChanged();
		      			downloadImageCounter = downloadImageCounter + 1;
					}
					catch(Exception e)
					{

					}
					
					// Successful images go to the memory cache and to a local file, so the next
					// run finds them without the network.
					addBitmapToMemoryCache(imagePath, d);
			    	WriteImageToFile witf = new WriteImageToFile(imagePath, d, "search", context);
					witf.execute();
				}
				else
				{
					// The row keeps its placeholder; the next image belongs to the next row.
					downloadImageCounter = downloadImageCounter + 1;
				}
			}	
			
			if(((SearchActivity) context).search_imagelist.size()>0)
			{
				// Each run starts the next one from here until the queue is empty, so images load
				// strictly one after another.
				downloadImageTask = new updateImageTask(context);
				downloadImageTask.execute();
			}
		}
    }
    
	/**
	 * A non-null value must be a Long or the cast throws; null is sent as 0.
	 */
	private void easyTrackerAction(String category, String action, String label, Object value)
	{
		long tracker_value = 0;
		
		if(value!=null)
			tracker_value = (Long) value;
		
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
        
	    // Sends one event through EasyTracker with the given category, action, label and value.
	    easyTracker.send(MapBuilder.createEvent(category, action, label, tracker_value).build());
	}
}
