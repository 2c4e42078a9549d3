/*
 * Shows the shops where one coupon can be redeemed, inside a tab that hosts a stack of activity
 * groups. generate_layout sizes the header and footer from the device width, then gets the coupon
 * data from the API when online or from the local SQLite cache when offline, and both paths end in
 * processDataGenLayout. That method saves a fresh response, fills the brand, name and count views,
 * inflates one clickable row per shop and queues the coupon image in couponaddressimagelist.
 * updateImageTask works through that queue one entry at a time, trying the shared LruCache, then
 * external storage, then the network, and shows the result as the banner. Back and row clicks push
 * a new activity onto whichever group the ACTIVITY extra names.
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
import android.graphics.Color;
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
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.DownloadImageTask;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponAddressActivity extends Activity {
    /**
     * Static, so it is shared by every instance; connected is set once per layout build and later
     * decides whether responses are cached and whether images may be fetched online.
     */
    private static NetworkConnection nc;
    private static Boolean connected;

    public Context mContext;

    private ProgressDialog progressDialog;
    /**
     * Kept in fields so onPause and onDestroy can cancel whichever request or image task is
     * running.
     */
    private AsyncTask<String, Void, JSONObject> loadApiData;
    /**
     * Reassigned each time the image queue chains to its next task, so a cancel always reaches the
     * latest one.
     */
    private AsyncTask<String, Void, Bitmap> downloadImageTask;
    private WeiboAuth mWeibo;
    public static Oauth2AccessToken accessToken;

    private TabWidget tabHost;
    private Database hktbo2o_database;
    private Cursor cursor;
    /**
     * Flat map of the response fields under their JSON names, plus brand_ prefixed keys for the
     * nested brand object; the text views read their values back from it.
     */
    private HashMap<String, String> data_list;
    /**
     * Shop entries stored at the same index as their rows in insertPoint; a row's tag is its index
     * into this list.
     */
    private ArrayList<HashMap<String, String>> address_arraylist;
    private RelativeLayout coupon_address_empty;
    private LinearLayout insertPoint;
    private HorizontalScrollView hsv;
    private ImageView bannerView;
    /**
     * Queue of images still to load; each entry holds image_path plus target width and height as
     * strings, and updateImageTask always takes and removes entry 0.
     */
    private ArrayList<HashMap<String, String>> couponaddressimagelist;
    private Drawable bd;
    
    private int redeemScrollOffset = -1;
	private int redeemScrollInit = -1;
	private ArrayList<String> slideImageList = new ArrayList<String>();
    
    /**
     * Copy of Coupon_id; it is both the API coupon parameter and the key of the cached row in
     * coupon_address_details.
     */
    private int coupon = 0;
    private String pt = "";
    private String uid_for_tb = "";
    private String token_for_tb = "";
    private String last_activity = "";
    /**
     * Device width from GetDeviceDetails; header, footer and shadow heights are scaled from it as
     * fractions of 1080.
     */
    private int width = 0;
    private int pixel_width;
    private int pixel_height;
    /**
     * Left plus right banner margin, subtracted from the screen width so the banner fits between
     * them.
     */
    private int margin_horizontal;
    
    private int coupon_download_count = 0;
    private int coupon_limit = 0;
    
    private int Coupon_id = 0;
    private int QS_value = 0;
    private int brand_id = 0;
    
    /**
     * Set in onStop; onResume restarts the image queue only after this has become true.
     */
    private boolean coupon_address_process_stopped = false;
    
    /**
     * Points at the shared cache from GlobalResources; generate_layout assigns it, and the static
     * cache helpers need that to have happened first.
     */
    public static LruCache<String, Bitmap> couponAddressImageCache;
    
    /**
     * Query parts for getFromLocal: the stored JSON for one coupon id, in ascending _id order, so
     * the newest insert comes last.
     */
    String[] FROM_2 = { "_id", "json_data" };
    String WHERE_2 = "coupon_address_label_id = ? ";
    String ORDER_BY_2 = "_id ASC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup lives in generate_layout so that onRestart can rebuild the screen by calling
        // onCreate again.
        super.onCreate(savedInstanceState);
        generate_layout();
    }

    public void generate_layout(){
        setContentView(R.layout.activity_coupon_address);
        
        if(Globals.client!=null){
       	 // Shuts down the connection manager of the HTTP client held in Globals, if there is one,
       	 // before this screen makes its own request.
       	 Globals.client.getConnectionManager().shutdown();
       }
        
        // The dialog is attached to the parent group because this activity is embedded in it;
        // every exit path of the layout code dismisses it.
        progressDialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.Common_loading));

        mContext = this;
        this.data_list = new HashMap<String, String>();
        this.address_arraylist = new ArrayList<HashMap<String, String>>();
        // Must be assigned before any image task runs, because the static cache helpers read this
        // field.
        couponAddressImageCache = GlobalResources.getInstance().getResourceCouponImageCache();
        
        this.width = GetDeviceDetails.getDeviceWidth(CouponAddressActivity.this);
        
        coupon_address_empty = (RelativeLayout) findViewById(R.id.coupon_address_list_empty);
        insertPoint = (LinearLayout) findViewById(R.id.coupon_address_view); 
        bannerView = (ImageView) findViewById(R.id.coupon_address_top_img);
        couponaddressimagelist = new ArrayList<HashMap<String, String>>();
        
        // Both ints default to 0 when absent; QS_VALUE picks the footer image, and ACTIVITY names
        // the group the back button and shop rows push into.
        Coupon_id = this.getIntent().getIntExtra("COUPON_ID",0);
        QS_value = this.getIntent().getIntExtra("QS_VALUE",0);
        last_activity = this.getIntent().getStringExtra("ACTIVITY");
        
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        pixel_height = metrics.heightPixels;
        pixel_width = metrics.widthPixels;
        
        // getDimension returns float pixels, and each side is truncated to int before the two are
        // added.
        margin_horizontal = (int)getResources().getDimension(R.dimen.coupon_activity_image_margin_left) + (int)getResources().getDimension(R.dimen.coupon_activity_image_margin_right);
        
        coupon = Coupon_id;
        
        hktbo2o_database = new Database(this);
        
        nc = new NetworkConnection(CouponAddressActivity.this);
        connected = nc.isConnectingToInternet();
        
		mWeibo = new WeiboAuth(CouponAddressActivity.this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/", "");
		accessToken = AccessTokenKeeper.readAccessToken(CouponAddressActivity.this);
		
		// An empty stored token is sent as an empty access_token parameter rather than skipped.
		if(accessToken.getToken()!=null && !accessToken.getToken().equals("")){
		    token_for_tb = accessToken.getToken();
		}
		else{
		    token_for_tb = "";
		}
		uid_for_tb = AccessTokenKeeper.readUid(CouponAddressActivity.this);
		
		// Expects this activity to sit in an activity group that itself sits in a TabActivity; the
		// tab bar is shown here and later gets the footer image as its background.
		TabActivity parent = (TabActivity) getParent().getParent();
		tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
	    tabHost.setVisibility(View.VISIBLE);
        
        bd = getResources().getDrawable(R.drawable.header_bg_0);
        // The header is 178/1080 of the screen width high; a 720 px wide screen gives 720*178/1080
        // = 118.67, cast to 118.
        float banner_height = (float)width*178/1080;
        float banner_width = (float)width;
        Drawable banner_drawable = resize(bd, (int)banner_height, (int)banner_width);
        
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.coupon_address_header_title);
        rl.setBackgroundDrawable(banner_drawable);
        
        rl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.visitor-portal.example/login.html"));
                startActivity(browserIntent);
            }
        });
        
        // Footer background depends on the coupon category
        if(this.QS_value == 0){
            // QS_VALUE 0 to 6 choose the matching footer image; any other value leaves bd holding
            // header_bg_0 from the banner step, so that image becomes the footer.
            bd = getResources().getDrawable(R.drawable.footer_bg_0);
        }
        
        if(this.QS_value == 1){
        	bd = getResources().getDrawable(R.drawable.footer_bg_1);
        }
        else if(this.QS_value == 2){
        	bd = getResources().getDrawable(R.drawable.footer_bg_2);
        }
        else if(this.QS_value == 3){
        	bd = getResources().getDrawable(R.drawable.footer_bg_3);
        }
        else if(this.QS_value == 4){
        	bd = getResources().getDrawable(R.drawable.footer_bg_4);
        }
        else if(this.QS_value == 5){
        	bd = getResources().getDrawable(R.drawable.footer_bg_5);
        }
        else if(this.QS_value == 6){
        	bd = getResources().getDrawable(R.drawable.footer_bg_6);
        }
        
        // Footer height is 166/1080 of the width, so a 1080 px screen gives exactly 166 px.
        double image_footer_height = (double)width*166/1080;
        int image_footer_width = width;
        
        Drawable draw_bg = resize(bd, (int)image_footer_height, image_footer_width);
	    tabHost.setBackgroundDrawable(draw_bg);
        
        pt = GetDeviceDetails.getApiPt(CouponAddressActivity.this);
	    
	    // Gives the banner its final size and grey placeholder before any data arrives, so the
	    // layout does not jump when the image loads.
	    this.layoutBeforeLoadData();
	    
        // Online, the request runs asynchronously and processDataGenLayout runs later on the UI
        // thread; offline, the cached JSON is processed before the back button is wired.
        if(connected == true){
        	this.getFromServer();
        }
        else{
        	// A cursor with no rows makes getJsonObject return null, which processDataGenLayout
        	// turns into the empty view.
        	cursor = this.getFromLocal();
        	if(cursor == null){
        		LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_address_top_area);
    		    coupon_top_area.setVisibility(LinearLayout.GONE);
        		coupon_address_empty.setVisibility(View.VISIBLE);
        		progressDialog.dismiss();
        		return;
        	}
            JSONObject jObject = this.getJsonObject(cursor);
            this.processDataGenLayout(jObject);
        }        
        
        final ImageView backButton = (ImageView) findViewById(R.id.coupon_address_back_to_main);
        // Every branch rebuilds the CouponActivity intent with the same coupon and QS_VALUE and
        // pushes it onto the group type that matches the origin; a value not listed here leaves
        // the click with no effect.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(last_activity.equals("MAIN")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "MAIN");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    // A fresh random string is the key in the group's stack, so each push gets its
                    // own entry.
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                } 
                else if(last_activity.equals("CARDBAG")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "CARDBAG");
                    CardbagActivityGroup activityStack = (CardbagActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("BRAND")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "BRAND");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("SEARCH")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "SEARCH");
                    SearchGroup activityStack = (SearchGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("STREAM")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "STREAM");
                    StreamGroup activityStack = (StreamGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("BARCODE")){
                    Intent intent = new Intent();
                    // BARCODE, BROWSER, COUPON and NOTIFICATION build the intent from the parent
                    // group as context, while the other branches use this activity.
                    intent.setClass(CouponAddressActivity.this.getParent(), CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "BARCODE");
                    OtherGroup activityStack = (OtherGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("BROWSER")){
                    Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this.getParent(), CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "BROWSER");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("COUPON")){
                	Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this.getParent(), CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "COUPON");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("NOTIFICATION")){
                	Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this.getParent(), CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    // The NOTIFICATION origin is passed on as NOTIFICATION_2, unlike the other
                    // branches, which pass their own name.
                    intent.putExtra("ACTIVITY", "NOTIFICATION_2");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
                else if(last_activity.equals("AFTERLOGIN")){
                	Intent intent = new Intent();
                    intent.setClass(CouponAddressActivity.this, CouponActivity.class);
                    intent.putExtra("COUPON_ID", coupon);
                    intent.putExtra("QS_VALUE", QS_value);
                    intent.putExtra("ACTIVITY", "AFTERLOGIN");
                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                    String output = Globals.genRandomString();
                    activityStack.push(output, intent);
                }
            }
        });
        
        // Runs after the request has been started or the offline data processed;
        // processDataGenLayout also dismisses the dialog on each of its paths.
        progressDialog.dismiss();
                
        // Closes the helper; a later getWritableDatabase call in addEvent opens the database
        // again.
        hktbo2o_database.close();
    }
    
    private void getFromServer(){
        // uid and access_token may be empty strings when no Weibo login is stored; the coupon id
        // is sent as decimal text.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid",uid_for_tb));
        params.add(new BasicNameValuePair("access_token",token_for_tb));
        params.add(new BasicNameValuePair("pt",pt));
        params.add(new BasicNameValuePair("coupon",""+coupon));
        loadApiData = new GetDataTask(params, Globals.API_COUPON_ADDRESS);
        loadApiData.execute();
    }

    /**
     * Fetches one API response off the UI thread and hands it, possibly null, to
     * processDataGenLayout.
     */
    private class GetDataTask extends AsyncTask<String, Void, JSONObject> {
        List<NameValuePair> params;
        String api = "";

        public GetDataTask(List<NameValuePair> params, String api) {
            this.params = params;
            this.api = api;
        }

        protected JSONObject doInBackground(String... arg0) {
            // Globals.getData does the HTTP call; its result goes straight to onPostExecute, where
            // a null shows the empty view.
            JSONObject jsonobj = Globals.getData(mContext, api, params);
            return jsonobj;
        }

        protected void onPostExecute(JSONObject jsonobj) {
            processDataGenLayout(jsonobj);
        }
    }
    
    private void layoutBeforeLoadData(){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The banner is screen width minus both margins wide and a third of the screen high; a
        // 1080x1920 screen with 48 px of margins gives 1032x640.
        lp.width=pixel_width-margin_horizontal;
        lp.height=pixel_height/3;
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_left), getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_top), getResources().getDimensionPixelSize(R.dimen.coupon_activity_image_margin_right), 0);
        
        bannerView.setLayoutParams(lp);
        bannerView.setBackgroundColor(getResources().getColor(R.color.pagecontroller_grey));
        
        // The shadow strip under the footer is 37/1080 of the width high, e.g. 37 px on a 1080 px
        // screen.
        double shadow_height = (double)width*37/1080;
        double shadow_width = (double)width;
        Drawable resizedShadow = resize(getResources().getDrawable(R.drawable.footer_bg_shadow), (int)shadow_height, (int)shadow_width);
        ImageView img = (ImageView)findViewById(R.id.coupon_address_bg_shadow);
        img.setImageDrawable(resizedShadow);
    }
    
    /**
     * Has three outcomes: a null response or a false result or missing data shows the empty view,
     * and only a true result with a data object builds the page.
     */
    private void processDataGenLayout(JSONObject jsonobj){
        if(jsonobj == null){
        	LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_address_top_area);
		    coupon_top_area.setVisibility(LinearLayout.GONE);
            coupon_address_empty.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
        else{
            boolean result = Globals.getJSONBoolean(jsonobj, "result");
            JSONObject data = Globals.getJSONObject(jsonobj, "data");
            if(result&&data!=null){
            	// Cache the fresh response for offline use
            	if(connected){
                    String json_object = jsonobj.toString();
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = dateFormat.format(date);
                    int insert_data_result = addEvent(coupon+"", json_object, formattedDate);
                    // A failed save only shows an alert; the page is still built from the
                    // response.
                    if(insert_data_result==0){
                        alert_dialog(getParent().getString(R.string.insert_error_title), getString(R.string.insert_error_message));
                    }
                }
                
                data_list.put("merchant_id",Globals.getJSONString(data, "merchant_id"));
                data_list.put("category_id",Globals.getJSONString(data, "category_id"));
                data_list.put("id",Globals.getJSONString(data, "id"));
                data_list.put("name",Globals.getJSONString(data, "name"));
                data_list.put("type",Globals.getJSONString(data, "type"));
                data_list.put("expirytime",Globals.getJSONString(data, "expirytime"));
                data_list.put("discount_price",Globals.getJSONString(data, "discount_price"));
                data_list.put("download_count",Globals.getJSONString(data, "download_count"));
                data_list.put("discount_ratio",Globals.getJSONString(data, "discount_ratio"));
                data_list.put("tnc",Globals.getJSONString(data, "tnc"));
                data_list.put("imgpath",Globals.getJSONString(data, "imgpath"));
                // Only queues the image here; loading starts from the end of this method once the
                // rows exist.
                getImageToShowInIndex(Globals.getJSONString(data, "imgpath"));
                data_list.put("banner",Globals.getJSONString(data, "banner"));
                data_list.put("limit",Globals.getJSONString(data, "limit"));
                data_list.put("starttime",Globals.getJSONString(data, "starttime"));
                
                // Both fields must hold integer text, as parseInt throws otherwise and the rest of
                // the page is not built.
                coupon_download_count = Integer.parseInt(Globals.getJSONString(data, "download_count"));
                coupon_limit = Integer.parseInt(Globals.getJSONString(data, "limit"));
                
                coupon_address_empty.setVisibility(View.GONE);
                
                LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_address_top_area);
			    coupon_top_area.setVisibility(LinearLayout.VISIBLE);
                
                JSONObject brand = Globals.getJSONObject(data, "brand");
                // The brand is optional; without it the brand_ keys stay unset and brand_id keeps
                // its old value.
                if(brand!=null){
                    data_list.put("brand_id",Globals.getJSONString(brand, "id"));
                    data_list.put("brand_name",Globals.getJSONString(brand, "name"));
                    data_list.put("brand_imgpath",Globals.getJSONString(brand, "imgpath"));
                    data_list.put("brand_category_id",Globals.getJSONString(brand, "category_id"));
                    
                    // The brand id must also be integer text for parseInt.
                    brand_id = Integer.parseInt(Globals.getJSONString(brand, "id"));
                }
                
                JSONArray addressArray = Globals.getJSONArray(data, "address");
                System.out.println("addressArray.length(): "+(addressArray!=null ? addressArray.length() : 0));
                if(addressArray!=null && addressArray.length()>0){
                    // Row k in insertPoint and entry k in address_arraylist are filled in the same
                    // pass, which keeps the row tags valid as list indexes.
                    for(int k=0;k<addressArray.length();k++){
                        HashMap<String, String> hm_shop = new HashMap<String, String>();
                        JSONObject item = Globals.getJSONObject(addressArray, k);
                        hm_shop.put("shop_contact", Globals.getJSONString(item, "contact"));
                        hm_shop.put("shop_address", Globals.getJSONString(item, "address"));
                        hm_shop.put("shop_longitude", Globals.getJSONString(item, "longitude"));
                        hm_shop.put("shop_latitude", Globals.getJSONString(item, "latitude"));
                        
                        this.address_arraylist.add(k, hm_shop);
                        
                        @SuppressWarnings("static-access")
                        View v = ((LayoutInflater)getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.coupon_address_list_row, null);
                        
                        TextView location = (TextView)v.findViewById(R.id.coupon_address_location);
                        TextView phone_num = (TextView)v.findViewById(R.id.coupon_address_phone);
                        
                        // Location gets left and top margins and the phone number left and bottom,
                        // so the two lines sit as one padded block per shop.
                        int text_margin_left = (int)getResources().getDimension(R.dimen.address_activity_text_margin_left);
                        int text_margin_top = (int)getResources().getDimension(R.dimen.address_activity_text_margin_top);
                        int text_margin_bottom = (int)getResources().getDimension(R.dimen.address_activity_text_margin_bottom);
                        
                        LinearLayout.LayoutParams llp_location = (LinearLayout.LayoutParams)location.getLayoutParams();
                        llp_location.setMargins(text_margin_left, text_margin_top, 0, 0);
                        location.setLayoutParams(llp_location);
                        
                        LinearLayout.LayoutParams llp_phone_num = (LinearLayout.LayoutParams)phone_num.getLayoutParams();
                        llp_phone_num.setMargins(text_margin_left, 0, 0, text_margin_bottom);
                        phone_num.setLayoutParams(llp_phone_num);
                        
                        location.setText(Globals.getJSONString(item, "address"));
                        location.setTextColor(Color.parseColor("#000000"));
                        phone_num.setText(Globals.getJSONString(item, "contact"));
                        phone_num.setTextColor(Color.parseColor("#848482"));
                        
                        // Row index, used by the click listener to find the shop
                        v.setTag(Integer.valueOf(k));
                        
                        insertPoint.addView(v, k);
                    }
                }
                
                TextView brand_name = (TextView)findViewById(R.id.coupon_address_brand_name);
                brand_name.setText(data_list.get("brand_name"));
                
                TextView type = (TextView)findViewById(R.id.coupon_address_type);
                type.setText(data_list.get("name"));
                
                TextView remaining = (TextView)findViewById(R.id.coupon_address_remaining);
                // Type 2 shows the limit followed by the download count; every other type shows
                // only the download count, and the type must be integer text.
                if(Integer.parseInt(data_list.get("type"))==2){
                    remaining.setText("\u9650\u989d"+data_list.get("limit")+" \u5df2\u9818\u53d6"+data_list.get("download_count"));
                }
                else{
                    remaining.setText("\u5df2\u9886\u53d6"+data_list.get("download_count"));
                }
                
                if(addressArray!=null && addressArray.length()>0){
                    // Listeners are attached after all rows exist; each one finds its shop through
                    // the row tag rather than the loop variable.
                    int child_total = insertPoint.getChildCount();
                    
                    for(int i=0;i<child_total;i++){
                        View vi = insertPoint.getChildAt(i);
                        vi.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {                 
                                int position = ((Integer)(v.getTag())).intValue();
                                String latitude = address_arraylist.get(position).get("shop_latitude");
                                String longitude = address_arraylist.get(position).get("shop_longitude");
                                String shop_address = address_arraylist.get(position).get("shop_address");
                                
                                Intent newIntent = new Intent(CouponAddressActivity.this.getParent(), LocationActivity.class);
                                newIntent.putExtra("LATITUDE", latitude);
                                newIntent.putExtra("LONGITUDE", longitude);
                                newIntent.putExtra("SHOP_ADDRESS", shop_address);
                                
                                // MAIN, BRAND, BROWSER, COUPON, NOTIFICATION and AFTERLOGIN all
                                // push the map screen into MainActivityGroup with ACTIVITY set to
                                // MAIN; CARDBAG, SEARCH, STREAM and BARCODE use their own groups,
                                // and any other origin does nothing.
                                if(last_activity.equals("MAIN") || last_activity.equals("BRAND") || last_activity.equals("BROWSER") || last_activity.equals("COUPON") || last_activity.equals("NOTIFICATION") || last_activity.equals("AFTERLOGIN")){
                                    newIntent.putExtra("ACTIVITY", "MAIN");
                                    MainActivityGroup activityStack = (MainActivityGroup)getParent();
                                    String output = Globals.genRandomString();
                                    activityStack.push(output, newIntent);
                                }
                                else if(last_activity.equals("CARDBAG")){
                                    newIntent.putExtra("ACTIVITY", "CARDBAG");
                                    CardbagActivityGroup activityStack = (CardbagActivityGroup)getParent();
                                    String output = Globals.genRandomString();
                                    activityStack.push(output, newIntent);
                                }
                                else if(last_activity.equals("SEARCH")){
                                	newIntent.putExtra("ACTIVITY", "SEARCH");
                                    SearchGroup activityStack = (SearchGroup)getParent();
                                    String output = Globals.genRandomString();
                                    activityStack.push(output, newIntent);
                                }
                                else if(last_activity.equals("STREAM")){
                                	newIntent.putExtra("ACTIVITY", "STREAM");
                                    StreamGroup activityStack = (StreamGroup)getParent();
                                    String output = Globals.genRandomString();
                                    activityStack.push(output, newIntent);
                                }
                                else if(last_activity.equals("BARCODE")){
                                	newIntent.putExtra("ACTIVITY", "BARCODE");
                                	OtherGroup activityStack = (OtherGroup)getParent();
                                    String output = Globals.genRandomString();
                                    activityStack.push(output, newIntent);
                                }
                            }
                        });
                    }
                }
                else{
                	// With no addresses the empty view is shown while the coupon header stays
                	// visible.
                	coupon_address_empty.setVisibility(View.VISIBLE);
                }
                progressDialog.dismiss();
                // Starts the image queue built during this call; each task starts the next until
                // the queue is empty.
                downloadImageTask = new updateImageTask(mContext);
                downloadImageTask.execute();
            }
            else{
            	LinearLayout coupon_top_area = (LinearLayout)findViewById(R.id.coupon_address_top_area);
			    coupon_top_area.setVisibility(LinearLayout.GONE);
                coupon_address_empty.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
    
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key; a later one for the same key is ignored.
        if (getBitmapFromMemCache(key) == null) {
        	couponAddressImageCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return couponAddressImageCache.get(key);
    }

    public void alert_dialog(String title, String message) {
        AlertDialog d1 = new AlertDialog.Builder(getParent()).setIcon(
                android.R.drawable.ic_dialog_info).setTitle(title)
                .setMessage(message).setPositiveButton(
                        R.string.Common_confirm, null).create();

        d1.show();
    }
    
    // Replaces the stored response for the given coupon; returns 1 on success, 0 on failure
    public int addEvent(String couponId, String jsonData, String created_at) {
        int result = 0;
        try {
            // Deleting before inserting keeps one row per coupon id; insertOrThrow turns a failed
            // insert into an exception, which gives the 0 result.
            SQLiteDatabase db = hktbo2o_database.getWritableDatabase();
            db.delete("coupon_address_details", "coupon_address_label_id = ?", new String[] { couponId });
            ContentValues values = new ContentValues();
            values.put("coupon_address_label_id", couponId);
            values.put("json_data", jsonData);
            values.put("created_at", created_at);
            db.insertOrThrow("coupon_address_details", null, values);
            result = 1;
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }
    
    private Cursor getFromLocal(){
        SQLiteDatabase db = hktbo2o_database.getReadableDatabase();
        // The cursor is also stored in the field so onDestroy can close it, and
        // startManagingCursor ties it to the activity lifecycle.
        cursor = db.query("coupon_address_details", FROM_2, WHERE_2,
                new String[] { coupon+"" }, null, null, ORDER_BY_2);
        startManagingCursor(cursor);
        return cursor;
    }
    
    // Returns the JSON of the last row, or null if none could be parsed
    private JSONObject getJsonObject(Cursor cursor){
        JSONObject json = null;
        if (cursor == null){
            return json;
        }
        else{
            // Each row overwrites json, so the last row that parses wins; a row that fails to
            // parse leaves the earlier value in place.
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
    
    private void getImageToShowInIndex(String image_path){
        // The target size matches the banner size set in layoutBeforeLoadData, so the loaded image
        // fills the placeholder exactly.
        int targeted_height = pixel_height/3;
        int targeted_width = pixel_width-margin_horizontal;

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("image_path", image_path);
        hm.put("targeted_width", targeted_width+"");
        hm.put("targeted_height", targeted_height+"");
        // Sizes are stored as strings because the queue entries are string maps; updateImageTask
        // parses them back as doubles.
        couponaddressimagelist.add(hm);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen left the foreground, so onResume knows it may have to resume the
        // image queue.
        coupon_address_process_stopped = true;
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // Rebuilds the whole screen, including a new API request or cache read, each time the
        // activity comes back from being stopped.
        this.onCreate(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On the first resume the flag is still false, so only the task started by
        // processDataGenLayout loads images; after a stop, any entries left in the queue are
        // resumed.
        if(coupon_address_process_stopped == true && couponaddressimagelist.size() > 0){
            downloadImageTask = new updateImageTask(mContext);
            downloadImageTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // A cancelled AsyncTask does not reach onPostExecute, so the unfinished image entry stays
        // at the head of the queue for onResume.
        if (loadApiData != null)
            loadApiData.cancel(true);
        if (downloadImageTask != null)
            downloadImageTask.cancel(true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadApiData != null)
            loadApiData.cancel(true);
        if (downloadImageTask != null)
            downloadImageTask.cancel(true);
        // Closes the database helper and the offline cursor along with cancelling the tasks.
        hktbo2o_database.close();
        if (this.cursor != null)
            this.cursor.close();
    }
    
    private Drawable resize(Drawable image, int height, int width) {
        // Takes height before width, the reverse of createScaledBitmap, and needs a
        // BitmapDrawable; the false flag scales without filtering.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
        return new BitmapDrawable(this.getResources(), bitmapResized);
    }
    
    // Loads the first queued image from memory cache, local file or network, then continues with the queue
    private class updateImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        
        private updateImageTask(Context mcontext) {
            this.context = mcontext;
        }
        
        /**
         * Returns null when the queue is empty or the head entry has no path, and onPostExecute
         * then shows nothing.
         */
        protected Bitmap doInBackground(String... arg0) {
            Bitmap resized_img = null;
            if(((CouponAddressActivity)context).couponaddressimagelist.size()==0){
                return resized_img;
            }
            
            HashMap<String, String> hm = ((CouponAddressActivity)context).couponaddressimagelist.get(0);
            String targeted_width_str = hm.get("targeted_width");
            String targeted_height_str = hm.get("targeted_height");
            
            double targeted_width = Double.parseDouble(targeted_width_str);
            double targeted_height = Double.parseDouble(targeted_height_str);
            String image_path = hm.get("image_path");
            if(image_path!=null && !image_path.equals("")){
                System.out.println("Image Path in Address Activity:"+image_path);
                // A cache hit is scaled to the target size without touching storage or the
                // network.
                Bitmap icon = CouponAddressActivity.getBitmapFromMemCache(image_path);
                if(icon != null){
                    System.out.println("Obtained From Cache....");
                    resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
                }
                else{
                    String full_image_path = image_path;
                    // The file name is the text after the last slash, e.g. a path ending in
                    // /img/a.jpg gives a.jpg, and the file looked up on external storage is that
                    // name with the suffix shown appended.
                    int lastStroke = full_image_path.lastIndexOf("/");
                    String file_name = full_image_path.substring(lastStroke+1);
                    Bitmap bitmap;
                    File path = Environment.getExternalStorageDirectory();
                    File imagefile = new File(path, file_name+"123");
                    try{
                        FileInputStream fis = new FileInputStream(imagefile);
                        bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        resized_img = Bitmap.createScaledBitmap(bitmap, (int)targeted_width, (int)targeted_height, false);
                        System.out.println("Get Image From Local!");
                    }
                    catch(FileNotFoundException fnfe){
                        fnfe.printStackTrace();
                        System.out.println("File Not Found Exception....");
                        // Only a missing local file leads to the network, and only when connected;
                        // other read errors end with a null result.
                        if(resized_img==null && icon==null && connected==true){
                            System.out.println("Obtained From Online....");
                            InputStream instream = null;
                            try{
                                HttpGet mHttpGet = new HttpGet(image_path);
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpEntity entity = httpClient.execute(mHttpGet).getEntity();
                                // Buffering reads the whole body into memory, so the stream stays
                                // readable after the connection manager is shut down on the next
                                // lines.
                                BufferedHttpEntity entity_buffer = new BufferedHttpEntity(entity);
                                instream = entity_buffer.getContent();
                                httpClient.getConnectionManager().shutdown();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            if (instream != null){
                                icon = BitmapFactory.decodeStream(instream);
                                resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width, (int)targeted_height, false);
                            }
                        }
                        else{
                            fnfe.printStackTrace();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return resized_img;
        }
        
        protected void onPostExecute(Bitmap d) {
            // The head entry is removed whether or not a bitmap was loaded, so a failed image is
            // not retried and the queue always shrinks.
            if(((CouponAddressActivity)context).couponaddressimagelist.size()>0){
                HashMap<String, String> hm = ((CouponAddressActivity)context).couponaddressimagelist.get(0);
                ((CouponAddressActivity)context).couponaddressimagelist.remove(0);
                String imagePath = hm.get("image_path");
                if(d!=null){
                    bannerView.setBackgroundDrawable(new BitmapDrawable(CouponAddressActivity.this.getResources(), d));
                    // On success the bitmap is shown, stored in the shared cache under its path,
                    // and written to a file through WriteImageToFile with the coupon_address tag.
                    CouponAddressActivity.addBitmapToMemoryCache(imagePath, d);
                    WriteImageToFile witf = new WriteImageToFile(imagePath, d, "coupon_address", context);
                    witf.execute();
                }
            }
            
            if(((CouponAddressActivity)context).couponaddressimagelist.size()>0){
                // Chains the next entry only after this one is finished, so images load one at a
                // time, and stores the task so onPause can cancel it.
                downloadImageTask = new updateImageTask(context);
                downloadImageTask.execute();
            }
        }
    }
    
    /**
     * Image task built on DownloadImageTask that stores its bitmap under imgPath in the shared
     * cache and on file, then shows a scaled copy in a second ImageView.
     */
    private static class CouponDownloadImageTask extends DownloadImageTask {
        private String imgPath;
        private ImageView imgview_1;

        public CouponDownloadImageTask(int width, int height, String imgPath, ImageView imgview, Context context, ImageView imgview_1){
            super(width, height, imgview, context);
            this.imgPath = imgPath;
            this.imgview_1 = imgview_1;
        }

        public CouponDownloadImageTask(int width, int height, int x, int y, String imgPath, ImageView imgview, Context context, ImageView imgview_1){
            super(width, height, x, y, imgview, context);
            this.imgPath = imgPath;
            this.imgview_1 = imgview_1;
        }
        /**
         * A null bitmap leaves imgview_1 unchanged; otherwise the copy is scaled to the inherited
         * mWidth and mHeight and shown with zero margins on a fixed background colour.
         */
        protected void onPostExecute(Bitmap d) {
            if(d!=null){
                CouponAddressActivity.addBitmapToMemoryCache(imgPath, d);
                WriteImageToFile witf = new WriteImageToFile(imgPath, d, "coupon_address");
                witf.execute();
                Bitmap result = Bitmap.createScaledBitmap(d, mWidth, mHeight, false);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                imgview_1.setLayoutParams(lp);
                imgview_1.setBackgroundColor(Color.parseColor("#FAEBD7"));
                imgview_1.setImageBitmap(result);
            }
        }
    }
}
