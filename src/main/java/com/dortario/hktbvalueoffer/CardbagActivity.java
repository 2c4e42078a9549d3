/*
 * Shows the signed-in user's saved coupons as a paged, pull-to-refresh list inside a tab, filtered
 * by one of seven categories. If the device was online when the activity was created, each page is
 * fetched from the cardbag API on a background task and cached as raw JSON in the local
 * cardbag_page table, keyed by category and page. When offline, pages are read back from that
 * table instead. processDataGenLayout builds the first page and processAdditionalData appends
 * later ones; both keep only unexpired coupons and queue one image load per kept coupon. A chain
 * of updateImageTask runs then fills in the thumbnails one after another, from the memory cache,
 * external storage or HTTP, while refresh, category change and scrolling reset or advance the
 * shared paging fields.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a child of CardbagActivityGroup, whose own parent must be the TabActivity. Inflation,
 * the loading dialog and the choice dialog use getParent() as their context, and coupon detail
 * screens are pushed onto the group's stack rather than started directly.
 */
public class CardbagActivity extends Activity {
    /**
     * Latest cursor read from cardbag_page. getFromLocal reassigns it each time,
     * startManagingCursor ties each one to the activity, and onDestroy closes the latest.
     */
    private Cursor cursor;
    /**
     * Handles to running tasks, kept so onPause and onDestroy can cancel them. loadApiData serves
     * onCreate and refresh, loadSpinnerApiData serves category changes,
     * loadSpinnerAdditionalApiData serves later pages, and downloadImageTask is the current link
     * of the image chain.
     */
    private AsyncTask<String, Void, JSONObject> loadApiData;
    private AsyncTask<String, Void, JSONObject> loadSpinnerApiData;
    private AsyncTask<String, Void, JSONObject> loadSpinnerAdditionalApiData;
    private AsyncTask<String, Void, Bitmap> downloadImageTask;
    private Database hktbo2o_database;
    private ProgressDialog progressDialog;
    /**
     * Category index 0 to 6 picked in the choice dialog. It is sent as the category parameter and
     * used with page as the cache key. Being static, it is shared by all instances, and onCreate
     * sets it back to 0.
     */
    private static int currentCardbag = 0;
    private TextView mRefreshViewText;
    /**
     * Category passed to CouponActivity as QS_VALUE. The click handler sets it to currentCardbag
     * for 1 to 6 and leaves it unchanged for 0, so it starts at 0 and otherwise keeps the last
     * non-zero category.
     */
    private int QS_value = 0;
    private static String type = "ALL";
    /**
     * One-based number of the most recently requested page. It is sent to the API and, with
     * currentCardbag, selects the cached row in cardbag_page.
     */
    private int page = 1;
    private int sort_type = 1;
    private int total_brand_counter = 0;
    
    private boolean initial_spinner_sp1 = true;
    private boolean initial_spinner_sp2 = true;
    //coupon list
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Queue of pending image loads, one map per kept coupon, appended in the same order as
     * cardbagList entries. The image task always works on index 0 and removes it when done.
     */
    private ArrayList<HashMap<String, String>> cardbag_imagelist;
    /**
     * Backing list of the adapter. Entries start without a bitmap, and updateImageTask replaces
     * each one at downloadImageCounter once its image is ready. processDataGenLayout appends to it
     * without clearing, so only refresh and the category button empty it.
     */
    private List<CardbagListAdapter.CardbagItem> cardbagList;
    private CardbagListAdapter adapter;
    
    /**
     * Parsed coupon ids, appended in the same order as arraylist.
     */
    private ArrayList<Integer> unique_coupon_id;
    
    //session token
    private WeiboAuth mWeibo;
    /**
     * Static, so other classes can read the session loaded in onCreate. onCreate reloads both
     * values from AccessTokenKeeper each time it runs.
     */
    public static Oauth2AccessToken accessToken;
    public static String uid;
    /**
     * Value from GetDeviceDetails.getApiPt, sent as the pt parameter on every cardbag request.
     */
    private String pt = "";
    
    /**
     * Static reference to the shared cache from GlobalResources, keyed by image path and holding
     * bitmaps already scaled for the list. The two static helpers below read and write it.
     */
    public static LruCache<String, Bitmap> cardbagListImageCache;
    
    /**
     * Last values reported by the scroll listener. isScrollCompleted compares first visible plus
     * visible count against total_counter to detect that the last row is on screen.
     */
    private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentScrollState = 0;
    private int total_counter = 0;
    /**
     * True from the moment a further page is requested until processAdditionalData appends
     * coupons. While it is set, no further page request starts.
     */
    private boolean isLoading = false;
    /**
     * Set to false when a further page comes back null, holds no coupons or is missing from the
     * cache. This stops all later scroll loads until a refresh or category change sets it true
     * again.
     */
    private boolean can_continue= true;
    private int width = 0;
    private int height = 0;
    
    /**
     * Set when the kept coupon count falls short of ten per loaded page, as checked in
     * processDataGenLayout and processAdditionalData. Once set, scrolling requests no more pages.
     */
    private boolean end_of_list = false;
    /**
     * Number of unexpired coupons kept across all loaded pages of the current category.
     */
    private int total_cardbag_coupon_counter = 0;
    
    /**
     * Index in cardbagList of the entry the running image task will fill. It advances by one per
     * finished image and is reset whenever the list is rebuilt or a later page restarts the chain.
     */
    private int downloadImageCounter = 0;
    
    //connnection
    private static NetworkConnection nc;
    private static Boolean connected;
    //drawable
    private Drawable dArrow;
    private Drawable line;
    private Drawable bd;
    private CharSequence[] choiceList;
    
    /**
     * Set by onStop. onResume then restarts the image chain that onPause cancelled, if entries are
     * still queued.
     */
    private boolean cardbag_process_stopped = false;
    //activity
    public Context mContext;
    
    public PullToRefreshCategoryListView cardbag_list;
    public RelativeLayout cardbag_list_empty;
    //local cache query
    String[] FROM = {"_id", "json_data" };
    /**
     * Query pieces for getFromLocal. Column 1 of FROM is json_data, which getJsonObject and
     * getGCMKey read by that index, and ordering by _id puts the newest row last.
     */
    String WHERE = "current_category = ? AND page_num = ?";
    String ORDER_BY = "_id ASC";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates with the parent activity's inflater, since this activity lives inside an
        // activity group.
        LayoutInflater inflater = LayoutInflater.from(getParent());
        View view = inflater.inflate(R.layout.activity_cardbag, null);
        setContentView(view);
        Globals.is_in_cardbag = true;
        mContext = this;
        
        hktbo2o_database = new Database(mContext);
        //Get Session Token
        mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
        accessToken = AccessTokenKeeper.readAccessToken(this);
        uid = AccessTokenKeeper.readUid(this);
        
        width = GetDeviceDetails.getDeviceWidth(mContext);
        
        unique_coupon_id = new ArrayList<Integer>();
        //loading dialog
        progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));
        //image cache
        cardbagListImageCache = GlobalResources.getInstance().getResourceCardbagListImageCache();
        //listarray
        cardbagList = new ArrayList<CardbagListAdapter.CardbagItem>();
        cardbag_imagelist = new ArrayList<HashMap<String, String>>();
        arraylist = new ArrayList<HashMap<String, String>>();
        bd = getResources().getDrawable(R.drawable.footer_bg_0);
        
        cardbag_list_empty = (RelativeLayout) findViewById(R.id.cardbag_list_empty);
        cardbag_list = (PullToRefreshCategoryListView) findViewById(R.id.cardbag_list);
        
        // Every run of onCreate, including the one from onRestart, starts again at category 0.
        currentCardbag = 0;
        
        pt = GetDeviceDetails.getApiPt(mContext);
        
        nc = new NetworkConnection(mContext);
        connected = nc.isConnectingToInternet();
        
        // The grandparent must be a TabActivity or this cast throws. Its tab bar gets the resized
        // footer background below.
        TabActivity tabs = (TabActivity) getParent().getParent();
        TabWidget tabHost = (TabWidget)tabs.findViewById(android.R.id.tabs);
        
        ImageView arrow1 = (ImageView) findViewById(R.id.cardbag_arrow1);
        
        line = getResources().getDrawable(R.drawable.submenu_center_line);
        dArrow = getResources().getDrawable(R.drawable.submenu_arrow);
        
        height = GetDeviceDetails.getDeviceHeight(mContext);
        width = GetDeviceDetails.getDeviceWidth(mContext);
        
        // Sizes scale from a 1080-pixel reference. These three use integer division before
        // widening, so a 720-pixel width gives 720 * 19 / 1080 = 12 for the arrow width (12.67
        // truncated). The footer divides by 1080.0 instead, giving 110.67 for 720, which becomes
        // 110 after the int cast.
        double image_header_height = ((height * 57) / 1080);
        double image_arrow_height = ((height * 11) / 1080);
        double image_arrow_width = ((width * 19) / 1080);
        double image_footer_height = ((width*166)/1080.0);
        double image_footer_width = width;
        
        // resize takes height before width, matching the order of these arguments.
        Drawable draw_bg = resize(bd, (int)image_footer_height, (int)image_footer_width);
        tabHost.setBackgroundDrawable(draw_bg);
        
        Drawable resizedArrow = resize(dArrow, (int)image_arrow_height, (int)image_arrow_width);
        arrow1.setImageDrawable(resizedArrow);

        
        // Runs before the session check, so the header and category button are set up even when
        // the user is sent to login.
        layoutBeforeLoadData();
        
        // With no valid session and a connection, the user is sent to MainLoginActivity and none
        // of the list listeners below are registered. Without a connection, the cached pages are
        // shown even if the session is not valid.
        if(!accessToken.isSessionValid() && connected) {
            Intent intent = new Intent(getParent(), MainLoginActivity.class);
            startActivity(intent);
            progressDialog.dismiss();
            
        } else {
            // Hides the pull_to_refresh_text view found inside the list.
            TextView tv = (TextView) cardbag_list.findViewById(R.id.pull_to_refresh_text);
            tv.setVisibility(View.GONE);
            // The first page starts its image chain at index 0 of cardbagList.
            downloadImageCounter = 0;
            if (connected) {
                getFromServer();
            } else {
                //read from local database
                cursor = getFromLocal();

                //if there is no data. just show empty list.
                if( cursor == null )
                {
                    cardbag_list_empty.setVisibility(View.VISIBLE);
                    cardbag_list.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    return;
                } else {
                    //read cursor to JsonObject
                    JSONObject jObject = getJsonObject(cursor);
                    // An empty table yields a cursor with no rows, so getJsonObject returns null
                    // and processDataGenLayout only dismisses the dialog.
                    processDataGenLayout(jObject);
                }
            }
            // Pull-to-refresh reloads page 1 of the current category. cardbagList and the image
            // queue are cleared first because processDataGenLayout appends to them, and the image
            // task of the old list is cancelled.
            cardbag_list.setOnRefreshListener(new PullToRefreshCategoryListView.OnRefreshListener() {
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
                    cardbagList.clear();
                    if (downloadImageTask != null) {
                        downloadImageTask.cancel(true);
                    }
                    cardbag_imagelist.clear();
                    downloadImageCounter = 0;

                    // Online, the spinner shows while page 1 is fetched again. GetDataTask ends
                    // the refresh animation before rebuilding the list.
                    if (connected) {
                        progressDialog.show();
                        // The adapter is invalidated because its backing list was just cleared. It is
                        // still null while no page has held coupons.
                        if (adapter != null) {
                            adapter.notifyDataSetInvalidated();
                        }

                        getFromServer();
                    } else {
                        //read from local database
                        cursor = getFromLocal();

                        //if there is no data. just show empty list.
                        if (cursor != null) {
                            // Offline, no task will end the refresh animation, so it is ended here
                            // before the cached page is laid out.
                            cardbag_list.onRefreshComplete();

                            JSONObject jObject = getJsonObject(cursor);
                            processDataGenLayout(jObject);
                        } else {
                            cardbag_list_empty.setVisibility(View.VISIBLE);
                            cardbag_list.setVisibility(View.GONE);
                            progressDialog.dismiss();
                        }
                    }
                }
            });

            cardbag_list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Only records positions; loading is decided when the scroll state changes.
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                    total_counter = totalItemCount;
                }

                @Override
                public void onScrollStateChanged(AbsListView v, int scrollState) {
                    currentScrollState = scrollState;
                    this.isScrollCompleted();
                }

                // Runs only on scroll-state changes. It needs the last row on screen, the list
                // taller than half the screen height, paging still open and no load in flight. For
                // example, 10 visible rows starting at row 5 out of 15 gives 5 + 10 >= 15, so the
                // next page is requested.
                private void isScrollCompleted() {
                    if (currentVisibleItemCount > 0
                            && (currentFirstVisibleItem + currentVisibleItemCount) >= total_counter) {
                        if (can_continue && (cardbag_list.getHeight() > (height / 2)) && !end_of_list) {

                            if (!isLoading) {
                                isLoading = true;
                                // page is advanced before the request, so callApiAdditional and
                                // getFromLocal both ask for the next page.
                                page++;
                                progressDialog.show();

                                if (connected) {
                                    progressDialog.show();
                                    callApiAdditional();
                                } else {
                                    //read from local database
                                    cursor = getFromLocal();

                                    // Offline, a page missing from the cache ends paging.
                                    // isLoading stays true, and with can_continue false no further
                                    // load starts.
                                    if (cursor != null) {
                                        JSONObject jObject = getJsonObject(cursor);
                                        processAdditionalData(jObject);
                                    } else {
                                        can_continue = false;
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Starts GetDataTask for the current page and category with the stored session. Its response
     * goes to processDataGenLayout on the main thread.
     */
    private void getFromServer(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("access_token", accessToken.getToken()));
        params.add(new BasicNameValuePair("pt", pt));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("category", String.valueOf(currentCardbag)));
        
        loadApiData = new GetDataTask(params, Globals.API_CARDBAG);
        loadApiData.execute();
    }
    
    /**
     * Sets up the header banner and its click action, the category button with its choice dialog,
     * and the shadow image. It only wires views and loads no data.
     */
    private void layoutBeforeLoadData(){
        //back to main layout
        ImageView back_to_main = (ImageView) findViewById(R.id.cardbag_back_to_main);
        back_to_main.setVisibility(View.GONE);
        //header bg
        Drawable header_bd = getResources().getDrawable(R.drawable.header_bg_0);
        
        // Integer division again: a width of 1080 gives a banner 178 high, and 720 gives 118.
        double banner_height = ((width * 178) / 1080);
        double banner_width = width;
        
        Drawable banner_drawable = resize(header_bd, (int)banner_height, (int)banner_width);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.cardbag_header_title);
        rl.setBackgroundDrawable(banner_drawable);
        
        // A banner tap sends an analytics event and then opens the banner page in a browser. A
        // failure in the analytics call is printed and does not stop the browser intent.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    HashMap<String, String> event_click = new HashMap<String, String>();
                    event_click.put("Category", "common");
                    event_click.put("Action", "banner_click");
                    event_click.put("Label", "banner_click");
                    event_click.put("oid", null);

                    MobclickAgent.onEvent(CardbagActivity.this, "banner_click", event_click);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.visit-portal.example/login.html"));
                startActivity(browserIntent);
            }
        });
        
        //button
        LinearLayout btnselect1 = (LinearLayout) findViewById(R.id.cardbag_sub_menu1);
        
        btnselect1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Seven labels; the position of each is used directly as the category index sent
                // to the server.
                choiceList = new CharSequence[7];
                choiceList[0] = "所有分类";
                choiceList[1] = "优质商戶";
                choiceList[2] = "旅游产品";
                choiceList[3] = "商场";
                choiceList[4] = "酒店优惠";
                choiceList[5] = "景点";
                choiceList[6] = "其他";
                //reset paging state
                page = 1;
                currentFirstVisibleItem = 0;
                currentVisibleItemCount = 0;
                currentScrollState = 0;
                total_counter = 0;
                isLoading = false;
                can_continue = true;
                end_of_list = false;
                // The reset happens when the button is pressed, before any choice is made. It
                // empties the adapter's data and the queue of pending images, and cancels the
                // running image task so the new first page fills from index 0.
                cardbagList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (downloadImageTask != null) {
                    downloadImageTask.cancel(true);
                }
                cardbag_imagelist.clear();
                downloadImageCounter = 0;
                
                // Uses the parent activity as context, with no item preselected (-1).
                AlertDialog dialog = new AlertDialog.Builder(getParent())
                    .setTitle(getString(R.string.Search_btn_select))
                    .setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The chosen label replaces the button text before loading begins.
                        TextView btnselect = (TextView) findViewById(R.id.cardbag_btnselectText1);
                        btnselect.setText(choiceList[position]);
        
                      dialog.cancel();
                      progressDialog.show();
                              
                        // Each branch repeats the same steps with its own position. It logs an
                        // event whose oid is the position and sets currentCardbag to it. It then
                        // resets page and the image index, and fetches from the server or,
                        // offline, from the cached page 1 of that category.
                        if (position == 0) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "0");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 0;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                // The response reaches processDataGenLayout through GetDataTask,
                                // as on first load.
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 1) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "1");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 1;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 2) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "2");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 2;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 3) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "3");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 3;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 4) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "4");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 4;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 5) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "5");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 5;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        } else if (position == 6) {
                            try {
                                HashMap<String, String> event_sorting = new HashMap<String, String>();
                                event_sorting.put("Category", "cardbagscreen");
                                event_sorting.put("Action", "submenu_press");
                                event_sorting.put("Label", "cardbag_sortingpress_1");
                                event_sorting.put("oid", "6");

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_sorting_press", event_sorting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentCardbag = 6;
                            page = 1;
                            downloadImageCounter = 0;

                            if (connected) {
                                callApi();
                            } else {
                                //read from local database
                                cursor = getFromLocal();

                                //if there is no data. just show empty list.
                                if (cursor != null) {

                                    JSONObject jObject = getJsonObject(cursor);
                                    processDataGenLayout(jObject);
                                } else {
                                    cardbag_list_empty.setVisibility(View.VISIBLE);
                                    cardbag_list.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                  
                }).create();
                dialog.show();
            }
        });
        
        // Divides by 1080.0, so a 720-pixel width gives a 24.67-pixel shadow, cast to 24.
        double bg_shadow = ((width * 37) / 1080.0);
        double bg_shadow_width = width;
        
        Drawable resizedShadow = resize(getResources().getDrawable(R.drawable.footer_bg_shadow), (int)bg_shadow, (int)bg_shadow_width);
        ImageView cardbag_bg_shadow = (ImageView) findViewById(R.id.cardbag_bg_shadow);
        cardbag_bg_shadow.setImageDrawable(resizedShadow);
        
    }
    
    /**
     * Rebuilds the view from a first-page response. It clears arraylist and unique_coupon_id but
     * appends to cardbagList and cardbag_imagelist, so callers must clear those and reset
     * downloadImageCounter first. A null response, a false result or a missing data object only
     * dismisses the dialog and changes no views.
     */
    private void processDataGenLayout(JSONObject jsonobj){
        arraylist.clear();
        unique_coupon_id.clear();
        
        if(jsonobj==null){
            progressDialog.dismiss();
        } else {
            boolean result = Globals.getJSONBoolean(jsonobj, "result");
            JSONObject data = Globals.getJSONObject(jsonobj, "data");
            
            if (result && data != null) {
                total_brand_counter = Globals.getJSONInt(data, "total");
                
                // Online, the raw response is stored under the current category and page so later
                // offline runs can show it. Offline responses came from that table and are not
                // written back.
                if (connected) {
                    String json_object = jsonobj.toString();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = sdf.format(date);
                    int insert_data_result = addEvent(String.valueOf(currentCardbag), json_object, String.valueOf(page), formattedDate);

                    if (insert_data_result == 0){
                        // A failed cache write only shows an alert; the list is still built.
                        alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
                    }
                }
                
                cardbag_list_empty.setVisibility(View.GONE);
                cardbag_list.setVisibility(View.VISIBLE);
                JSONArray coupon_list = Globals.getJSONArray(data, "coupon");
                
                // A page whose coupons are all expired still enters this block. It builds an empty
                // adapter, leaves the list visible and sets end_of_list.
                if(coupon_list != null && coupon_list.length() > 0){
                    int index = 0;
                    
                    for(int i = 0; i < coupon_list.length(); i++){
                        HashMap<String, String> hm = new HashMap<String, String>();
                        // Each entry carries brand fields at its top level and the coupon itself
                        // under the coupon key. Entries without a non-empty coupon object are
                        // skipped.
                        JSONObject item = Globals.getJSONObject(coupon_list, i);
                        JSONObject jsonObject = Globals.getJSONObject(item, "coupon");
                        
                        if(jsonObject != null && jsonObject.length() > 0){
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            try {
                                Date expire_date = simpleDateFormat.parse(Globals.getJSONString(jsonObject, "expirytime"));
                                Date current_date = new Date();
                                
                                // Only coupons whose expiry time is strictly after now are kept.
                                // An expiry string that fails to parse throws into the catch
                                // below, and the entry is skipped.
                                if (expire_date.compareTo(current_date) > 0) {
                                
                                    hm.put("id", Globals.getJSONString(item, "id"));
                                    hm.put("name", Globals.getJSONString(item, "name"));
                                    hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
                                    hm.put("category_id", Globals.getJSONString(item, "category_id"));
                                    hm.put("description_short", Globals.getJSONString(item, "description_short"));
                                    hm.put("banner", Globals.getJSONString(item, "banner"));

                                    hm.put("coupon_id", Globals.getJSONString(jsonObject, "id"));
                                    hm.put("coupon_name", Globals.getJSONString(jsonObject, "name"));
                                    hm.put("coupon_type", Globals.getJSONString(jsonObject, "type"));
                                    hm.put("coupon_expirytime", Globals.getJSONString(jsonObject, "expirytime"));
                                    hm.put("coupon_discount_price", Globals.getJSONString(jsonObject, "discount_price"));
                                    hm.put("coupon_download_count", Globals.getJSONString(jsonObject, "download_count"));
                                    hm.put("coupon_discount_ratio", Globals.getJSONString(jsonObject, "discount_ratio"));
                                    hm.put("coupon_tnc", Globals.getJSONString(jsonObject, "tnc"));
                                    hm.put("coupon_imgpath", Globals.getJSONString(jsonObject, "imgpath"));
                                    hm.put("coupon_limit", Globals.getJSONString(jsonObject, "limit"));
                                    hm.put("coupon_starttime", Globals.getJSONString(jsonObject, "starttime"));

                                    // Adds the list entry and queues its image in the same step,
                                    // so cardbagList, cardbag_imagelist and arraylist are appended
                                    // in the same order.
                                    getImageToShowInCardbag(Globals.getJSONString(item, "id"), Globals.getJSONString(jsonObject, "imgpath"), Globals.getJSONString(item, "name"), Globals.getJSONString(jsonObject, "name"));

                                    // index counts kept coupons only, so arraylist positions
                                    // follow the list row order.
                                    arraylist.add(index, hm);
                                    unique_coupon_id.add(index, Integer.parseInt(Globals.getJSONString(jsonObject, "id")));
                                
                                    index += 1;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    total_cardbag_coupon_counter = index;
                    
                    // Fewer than ten kept coupons on the first page means no further page is
                    // requested. Seven kept sets end_of_list; ten leaves scrolling able to load
                    // page 2.
                    if (total_cardbag_coupon_counter < 10) {
                        end_of_list = true;
                    }
                    
                    // A new adapter is built over cardbagList on every call, and the click
                    // listener is set again with it.
                    adapter = new CardbagListAdapter(getParent(), cardbagList);
                    cardbag_list.setAdapter(adapter);
                    
                    cardbag_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
                            HashMap<String, String> filmData = new HashMap<String, String>();
                            // position - 1 maps the clicked row to arraylist, so the row at
                            // position 1 opens the first coupon.
                            HashMap<String, String> hmap = arraylist.get(position-1);
                            try {
                                HashMap<String, String> coupon_item = new HashMap<String, String>();
                                coupon_item.put("Category", "cardbagscreen");
                                coupon_item.put("Action", "item_press");
                                coupon_item.put("Label", "cardbag_couponpress_1");
                                coupon_item.put("oid", hmap.get("coupon_id"));

                                MobclickAgent.onEvent(CardbagActivity.this, "cardbag_coupon_press", coupon_item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (currentCardbag == 1) {
                                QS_value = 1;
                            } else if (currentCardbag == 2) {
                                QS_value = 2;
                            } else if (currentCardbag == 3) {
                                QS_value = 3;
                            } else if (currentCardbag == 4) {
                                QS_value = 4;
                            } else if (currentCardbag == 5) {
                                QS_value = 5;
                            } else if (currentCardbag == 6) {
                                QS_value = 6;
                            }

                            Intent intent = new Intent();
                            intent.setClass(CardbagActivity.this, CouponActivity.class);

                            intent.putExtra("COUPON_ID", Integer.parseInt(hmap.get("coupon_id")));
                            intent.putExtra("QS_VALUE", QS_value);
                            intent.putExtra("ACTIVITY", "CARDBAG");

                            // The detail screen is pushed onto the CardbagActivityGroup stack
                            // under a random id, instead of being started with startActivity,
                            // which keeps it inside the tab.
                            CardbagActivityGroup activityStack = ((CardbagActivityGroup) getParent());
                            String output = Globals.genRandomString();
                            activityStack.push(output, intent);
                        }
                    });
                    
                    progressDialog.dismiss();
                    
                    // Starts the image chain for the entries just queued. It reads
                    // cardbag_imagelist from index 0 and writes cardbagList at
                    // downloadImageCounter.
                    downloadImageTask = new updateImageTask(mContext);
                    downloadImageTask.execute();
                    
                } else {
                    cardbag_list_empty.setVisibility(View.VISIBLE);
                    cardbag_list.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }
            }
            else {
                    progressDialog.dismiss();
            }
        }
    }
    
    /**
     * Appends one further page to arraylist and cardbagList, caching online responses like the
     * first page. A null response or a page without coupons sets can_continue to false. The image
     * chain is restarted in every case unless it still runs.
     */
    public void processAdditionalData(JSONObject jsonobj){
        if(jsonobj != null){
            JSONObject data = Globals.getJSONObject(jsonobj, "data");
            JSONArray coupon_list = Globals.getJSONArray(data, "coupon");
            // Later coupons go after the current end of arraylist, and list_length + counter gives
            // each one its slot.
            int list_length = arraylist.size();
            
            // Cached exactly as in processDataGenLayout, under the page number already advanced by
            // the scroll listener.
            if (connected) {
                String json_object = jsonobj.toString();
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = sdf.format(date);
                int insert_data_result = addEvent(String.valueOf(currentCardbag), json_object, String.valueOf(page), formattedDate);

                if (insert_data_result == 0){
                    alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
                }
            }
            
            if(coupon_list != null && coupon_list.length()>0){
                int counter = 0;
                
                for (int i = 0; i < coupon_list.length(); i++) {
                    JSONObject item = Globals.getJSONObject(coupon_list, i);
                    JSONObject jsonObject = Globals.getJSONObject(item, "coupon");
                    
                    if(jsonObject != null && jsonObject.length()>0){
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            Date expire_date = simpleDateFormat.parse(Globals.getJSONString(jsonObject, "expirytime"));
                            Date current_date = new Date();
                            
                            if (expire_date.compareTo(current_date) > 0) {
                                HashMap<String, String> hm = new HashMap<String, String>();
                                
                                hm.put("id", Globals.getJSONString(item, "id"));
                                hm.put("name", Globals.getJSONString(item, "name"));
                                hm.put("imgpath", Globals.getJSONString(item, "imgpath"));
                                hm.put("category_id", Globals.getJSONString(item, "category_id"));
                                hm.put("description_short", Globals.getJSONString(item, "description_short"));
                                hm.put("banner", Globals.getJSONString(item, "banner"));

                                hm.put("coupon_id", Globals.getJSONString(jsonObject, "id"));
                                hm.put("coupon_name", Globals.getJSONString(jsonObject, "name"));
                                hm.put("coupon_type", Globals.getJSONString(jsonObject, "type"));
                                hm.put("coupon_expirytime", Globals.getJSONString(jsonObject, "expirytime"));
                                hm.put("coupon_discount_price", Globals.getJSONString(jsonObject, "discount_price"));
                                hm.put("coupon_download_count", Globals.getJSONString(jsonObject, "download_count"));
                                hm.put("coupon_discount_ratio", Globals.getJSONString(jsonObject, "discount_ratio"));
                                hm.put("coupon_tnc", Globals.getJSONString(jsonObject, "tnc"));
                                hm.put("coupon_imgpath", Globals.getJSONString(jsonObject, "imgpath"));
                                hm.put("coupon_limit", Globals.getJSONString(jsonObject, "limit"));
                                hm.put("coupon_starttime", Globals.getJSONString(jsonObject, "starttime"));

                                getImageToShowInCardbag(Globals.getJSONString(item, "id"), Globals.getJSONString(jsonObject, "imgpath"), Globals.getJSONString(item, "name"), Globals.getJSONString(jsonObject, "name"));

                                arraylist.add(list_length+counter, hm);
                                unique_coupon_id.add(list_length+counter, Integer.parseInt(Globals.getJSONString(jsonObject, "id")));
                                
                                counter += 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                total_cardbag_coupon_counter += counter;
                // Pages are counted as 10 items each. Paging stops once the total of kept coupons
                // is less than page * 10. For example, after page 2 with 10 and 8 unexpired
                // coupons kept, 18 < 20 sets end_of_list; 10 and 10 leave paging open.
                int total_number_of_cardbag_coupon = page * 10;
                if (total_cardbag_coupon_counter < total_number_of_cardbag_coupon) {
                    end_of_list = true;
                }
                
                // Notifies the adapter built by processDataGenLayout, which already wraps
                // cardbagList, so the appended rows appear.
                adapter.notifyDataSetChanged();
                // Cleared only here. The empty and null branches leave it set and rely on
                // can_continue being false.
                isLoading = false;
            } else {
                can_continue = false;
            }
        } else {
            can_continue = false;
        }
        // The dialog is dismissed on every path, including the empty and null ones.
        progressDialog.dismiss();
        
        // A chain that still runs goes on into this page's entries, queued after its own.
        // Otherwise the chain restarts at the cardbagList index of this page's first entry,
        // counting 10 entries per earlier page. Page 3 gives (3 - 1) * 10 = 20.
        if (downloadImageTask == null || downloadImageTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadImageCounter = (page - 1) * 10;
            
            downloadImageTask = new updateImageTask(mContext);
            downloadImageTask.execute();
        }
    }
    
    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    /**
     * Same request as getFromServer, kept in its own field so a category change can be cancelled
     * on pause.
     */
    public void callApi(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("access_token", accessToken.getToken()));
        params.add(new BasicNameValuePair("pt", pt));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("category", String.valueOf(currentCardbag)));
        
        loadSpinnerApiData = new GetDataTask(params, Globals.API_CARDBAG);
        loadSpinnerApiData.execute();
    }
    
    /**
     * Requests the page already advanced by the scroll listener; the result goes to
     * processAdditionalData.
     */
    public void callApiAdditional(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("access_token", accessToken.getToken()));
        params.add(new BasicNameValuePair("pt", pt));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("category", String.valueOf(currentCardbag)));
        
        loadSpinnerAdditionalApiData = new GetAdditionalDataTask(params, Globals.API_CARDBAG).execute();
    }
    
    /**
     * Fetches one page off the main thread through Globals.getData and hands it to
     * processDataGenLayout. Its request comes from the constructor's params and api, so execute is
     * called with no arguments.
     */
    private class GetDataTask extends AsyncTask<String, Void, JSONObject> {
        List<NameValuePair> params;
        String api;
        public GetDataTask(List<NameValuePair> params, String api) {
            this.params = params;
            this.api = api;
        }
        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject jsonobj =  Globals.getData(mContext, api, params);
            return jsonobj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonobj) {
            // The pull-to-refresh animation is ended before the list is rebuilt, on both first
            // load and refresh.
            cardbag_list.onRefreshComplete();
            processDataGenLayout(jsonobj);
        }
    }
    
    /**
     * Same fetch as GetDataTask, but the result is appended by processAdditionalData and the
     * refresh animation is left alone.
     */
    private class GetAdditionalDataTask extends AsyncTask<String, Void, JSONObject> {
        List<NameValuePair> params;
        String api;
        public GetAdditionalDataTask(List<NameValuePair> params, String api) {
            this.params = params;
            this.api = api;
        }
        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject jsonobj =  Globals.getData(mContext, api, params);
            return jsonobj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonobj) {
            processAdditionalData(jsonobj);
        }
    }
    
    //update notifaction key
    private class GetDataTaskUpdatNotificationKey extends AsyncTask<String, Void, JSONObject> {
        List<NameValuePair> params;
        String api;
        public GetDataTaskUpdatNotificationKey(List<NameValuePair> params, String api) {
            this.params = params;
            this.api = api;
        }
        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject jsonobj =  Globals.getData(CardbagActivity.this, api, params);
            return jsonobj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonobj) {
            if(jsonobj!=null){
                boolean result = Globals.getJSONBoolean(jsonobj, "result");
                JSONObject data = Globals.getJSONObject(jsonobj, "data");
            }
        }
    }

    /**
     * Replaces the cached page for a category and page number: the old row is deleted, then a new
     * one is inserted with the raw JSON and a local time stamp. It returns 1 on success and 0 if
     * any step throws, which callers turn into an alert.
     */
    public int addEvent(String category, String json_data, String page_num, String created_at) {
        int i = 0;

        try {
            SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
            // Deleting first keeps at most one row per category and page among the rows this
            // method writes.
            db.delete("cardbag_page", "current_category = ? AND page_num = ?", new String[]{category, page_num});

            ContentValues values = new ContentValues();

            values.put("current_category", category);
            values.put("json_data", json_data);
            values.put("page_num", page_num);
            values.put("created_at", created_at);

            // insertOrThrow raises on failure, so a failed insert reaches the catch and the method
            // returns 0.
            db.insertOrThrow("cardbag_page", null, values);
            i = 1;
        } catch (Exception e) {

        }

        return i;
    }

    /**
     * Queries cardbag_page for the current category and page, oldest row first.
     * SQLiteDatabase.query returns a cursor that may hold no rows. startManagingCursor hands it to
     * the activity's lifecycle, and the cursor field also keeps it.
     */
    private Cursor getFromLocal()
    {
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();

        cursor = db.query("cardbag_page", FROM, WHERE, new String[]{String.valueOf(currentCardbag), String.valueOf(page)}, null, null, ORDER_BY);

        startManagingCursor(cursor);

        return cursor;
    }

    /**
     * Walks every row and keeps the JSON of the last row that parses, so with the oldest-first
     * order the newest cached copy wins. Rows that fail to parse are skipped. No rows or a null
     * cursor give null, and a null cursor also switches to the empty view. The cursor is left
     * after its last row, so a second call on it returns null.
     */
    private JSONObject getJsonObject(Cursor cursor)
    {
        JSONObject m_jObjectResult;
        m_jObjectResult = null;

        if( cursor == null )
        {
            cardbag_list_empty.setVisibility(View.VISIBLE);
            cardbag_list.setVisibility(View.GONE);
        }
        else
        {
            while( cursor.moveToNext() )
            {
                try
                {
                    // Column 1 is json_data, per the FROM projection.
                    m_jObjectResult = new JSONObject(cursor.getString(1));
                }
                catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }

        return m_jObjectResult;
    }

    /**
     * Same walk as getJsonObject, returning column 1 of the last row as a string. It returns the
     * empty string when the cursor is null or has no rows.
     */
    private String getGCMKey(Cursor cursor)
    {
        String gcm_key;
        gcm_key = "";

        if(cursor == null)
        {
            gcm_key = "";
        }
        else
        {
            while( cursor.moveToNext() )
            {
                try
                {
                    gcm_key = cursor.getString(1);
                }
                catch(Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }

        return gcm_key;
    }

    /**
     * Shows a message with a single confirm button that only closes it, with this activity as
     * context.
     */
    public void alert_dialog(String title, String message){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Common_confirm, null)
                .create();

        dialog.show();
    }
    
    /**
     * Appends the list entry with no bitmap and queues the matching image request. Target sizes
     * come from the screen width with integer division: a width of 1080 gives 200 high by 280
     * wide, and 720 gives 133 by 186.
     */
    private void getImageToShowInCardbag(String id, String image_path, String name, String coupon_name) {
        double targeted_height = ((width * 200) / 1080);
        double targeted_width = ((width * 280) / 1080);

        cardbagList.add(new CardbagListAdapter.CardbagItem(
                id,
                name,  //name
                coupon_name,  //label
                image_path, //file path
                (float)targeted_height, //displayed height
                (float)targeted_width, //displayed width
                null //displayed image
        ));
        
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("id", id);
        hm.put("name", name);
        hm.put("coupon_name", coupon_name);
        hm.put("image_path",image_path);
        // Sizes are stored as strings because the queue holds string maps; updateImageTask parses
        // them back with Double.parseDouble.
        hm.put("targeted_width", String.valueOf(targeted_width));
        hm.put("targeted_height", String.valueOf(targeted_height));
        cardbag_imagelist.add(hm);
    }
    
    /**
     * Stores a bitmap only if the key is absent, so the first bitmap cached for a path stays in
     * place.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            cardbagListImageCache.put(key, bitmap);
        }
    }
    /**
     * Returns null when the path is not cached.
     */
    public static Bitmap getBitmapFromMemCache(String key) {
        return cardbagListImageCache.get(key);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        cardbag_process_stopped = true;
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // Reruns all of onCreate on return. The layout is inflated again, listeners are registered
        // again, currentCardbag goes back to 0 and a new load starts, while page and the scroll
        // fields keep their values.
        onCreate(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // After onStop, the image chain that onPause cancelled is restarted from the head of the
        // queue. downloadImageCounter is not changed here, so the new run fills the entry the
        // cancelled one was working on.
        if(cardbag_process_stopped && cardbag_imagelist.size()>0) {
            downloadImageTask = new updateImageTask(mContext);
            downloadImageTask.execute();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        
        // Cancelling means onPostExecute does not run for these tasks, so no response or image is
        // applied after pause. The head of the image queue stays in place for onResume.
        if (loadApiData != null) {
            loadApiData.cancel(true);
        }
        
        if (loadSpinnerApiData != null) {
            loadSpinnerApiData.cancel(true);
        }
        
        if (loadSpinnerAdditionalApiData != null) {
            loadSpinnerAdditionalApiData.cancel(true);
        }
        
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (loadApiData != null) {
            loadApiData.cancel(true);
        }
        
        if (loadSpinnerApiData != null) {
            loadSpinnerApiData.cancel(true);
        }
        
        if (loadSpinnerAdditionalApiData != null) {
            loadSpinnerAdditionalApiData.cancel(true);
        }
        
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }
        
        // The database helper is closed only after every task has been cancelled, followed by the
        // latest cursor.
        hktbo2o_database.close();
        
        if (cursor != null) {
            cursor.close();
        }

        System.gc();
    }
    
    /**
     * Accepts only a BitmapDrawable; any other drawable type fails the cast. Parameters come in
     * height-then-width order and are passed to createScaledBitmap as width, height, with
     * filtering off.
     */
    private Drawable resize(Drawable image, int height, int width) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
    
    /**
     * One link of a sequential image chain. Each run handles the head of cardbag_imagelist, and
     * its onPostExecute starts the next run, so images are resolved one after another.
     */
    private class updateImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        
        private updateImageTask(Context mcontext) {
            context = mcontext;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // An empty queue returns null; onPostExecute then does nothing and starts no further
            // run.
            if( ((CardbagActivity)context).cardbag_imagelist.size() ==0 )
            {
                return null;
            }
            else
            {
                HashMap<String, String> hm = ((CardbagActivity)context).cardbag_imagelist.get(0);

                String targeted_width_str = hm.get("targeted_width");
                String targeted_height_str = hm.get("targeted_height");
                double targeted_width = Double.parseDouble(targeted_width_str);
                double targeted_height = Double.parseDouble(targeted_height_str);

                String imagePath = hm.get("image_path");
                Bitmap icon = null;

                // A missing or empty path yields null, leaving the entry without a bitmap.
                if(imagePath != null && !imagePath.equals("")){
                    //get from cache
                    icon = getBitmapFromMemCache(imagePath);

                    // A cached bitmap is scaled again to this entry's target size.
                    if(icon != null){
                        icon = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
                    }
                    else{
                        // Looks up the image in external storage under the last path segment of
                        // the URL, with the fixed suffix used in this code appended.
                        String full_image_path = imagePath;
                        int lastStroke = full_image_path.lastIndexOf("/");
                        String file_name = full_image_path.substring(lastStroke+1);

                        File path = Environment.getExternalStorageDirectory();
                        File imagefile = new File(path, file_name+"123");

                        try {
                            FileInputStream mFileInputStream = new FileInputStream (imagefile);

                            Bitmap bitmap = BitmapFactory.decodeStream (mFileInputStream) ;

                            icon = Bitmap.createScaledBitmap(bitmap, (int)targeted_width, (int)targeted_height, false);
                        } catch (FileNotFoundException fnfe)
                        {
                            fnfe.printStackTrace();

                            //no local file, download it
                            if((icon == null) && connected){
                                InputStream instream = null;
                                try {
                                    HttpGet httprequest =new HttpGet(imagePath);

                                    HttpClient httpclient = new DefaultHttpClient();

                                    HttpResponse response = httpclient.execute( httprequest );

                                    HttpEntity entity = response.getEntity();

                                    //Get inputstream using HttpEntity.getContent method
                                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                                    instream = bufHttpEntity.getContent();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                // If the request failed, instream stays null and icon stays null.
                                if( instream != null )
                                {
                                    icon = BitmapFactory.decodeStream(instream);

                                    if (icon != null) {
                                        icon = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
                                    }
                                }
                            } else {
                                fnfe.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }    
                return icon;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The head is removed whether or not a bitmap was found, so an entry that fails to
            // load keeps no image and the chain moves on.
            if( ((CardbagActivity)context).cardbag_imagelist.size() > 0 )
            {
                HashMap<String, String> hm = ((CardbagActivity)context).cardbag_imagelist.get(0);
                ((CardbagActivity)context).cardbag_imagelist.remove(0);
                
                String id = hm.get("id");
                String name = hm.get("name");
                String coupon_name = hm.get("coupon_name");
                String imagePath = hm.get("image_path");
                String targeted_width_str = hm.get("targeted_width");
                String targeted_height_str = hm.get("targeted_height");

                double targeted_width = Double.parseDouble(targeted_width_str);
                double targeted_height = Double.parseDouble(targeted_height_str);
                if(bitmap != null){
                    try{
                        // Replaces the item at downloadImageCounter with a copy carrying the
                        // bitmap. An exception from set or notify is swallowed, and the image is
                        // still cached and the chain continues.
                        cardbagList.set(downloadImageCounter, new CardbagListAdapter.CardbagItem(
                                id,
                                name,  //name
                                coupon_name,  //label
                                imagePath, //file path
                                (float)targeted_height, //displayed height
                                (float)targeted_width, //displayed width
                                bitmap //displayed image
                        ));

                        adapter.notifyDataSetChanged();
                    }
                    catch(Exception e)
                    {

                    }

                    // The scaled bitmap is cached in memory under its path and written to a file
                    // by WriteImageToFile in the background.
                    addBitmapToMemoryCache(imagePath, bitmap);
                    WriteImageToFile witf = new WriteImageToFile(imagePath, bitmap, "cardbag", context);
                    witf.execute();
                }
            }

            // The counter advances only when another run follows. With 3 queued images, the runs
            // fill indices 0, 1 and 2, and the counter stays at 2.
            if(((CardbagActivity)context).cardbag_imagelist.size()>0 ){
                downloadImageCounter += 1;
                downloadImageTask = new updateImageTask(context);
                downloadImageTask.execute();
            }
        }
    }
    
    /**
     * Sends an event to Google Analytics through EasyTracker. value must be null, which sends 0,
     * or a Long; any other type fails the cast.
     */
    private void easyTrackerAction(String category, String action, String label, Object value){
        long tracker_value = 0;
        if (value != null) {
            tracker_value = (Long)value;
        }
        
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
            .createEvent(category,     // Category
                         action,  // Action
                         label,  // Label
                         tracker_value)            // Value
            .build()
        );
    }
}
