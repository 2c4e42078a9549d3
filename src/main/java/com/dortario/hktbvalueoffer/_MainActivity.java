/*
 * Builds the home tab screen and fills it from a server index. onCreate first scales the header
 * and footer backgrounds to the screen width and wires the view pagers. It then either follows a
 * coupon deep link or, when online, fetches the index JSON on a worker thread.
 * processDataGenLayout turns that JSON into banner, sub-banner and icon pages with page-indicator
 * dots, whose view ids the pager listeners look up again. Taps go through goTo, which pushes a
 * child activity onto the parent MainActivityGroup, so the activity must run inside that group,
 * itself inside a TabActivity.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.DownloadImage;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists such as banneritems are rebuilt by processDataGenLayout and read later by the click
 * handlers and pager listeners, so their order must match the page order.
 */
public class _MainActivity extends Activity {

	private static int control_counter = 0;
	private String parentName = "INDEX";

    /**
     * Index endpoint that getFromServer posts an empty parameter list to.
     */
    private static final String URL_index = "http://api.example/index.php/api/index";
	private int bannerScrollOffset = 0;
	private int bannerScrollInit = 0;
	public Context mContext;

	// DB
	private Database hktbo2o_database;
	private WeakHashMap<String, Bitmap> mMemoryCache;
	private LruCache<String, Bitmap> imageCache;

	Drawable dFooterImage0;
	/**
	 * dBackground and dFooter hold the header and footer bitmaps that layoutBeforeLoadData scales
	 * to the screen width.
	 */
	Drawable dBackground;
	Drawable dBackgroundImage0;
	Drawable dFooter;

	// UI
	private ViewPager index_banner_viewpager;
	private ViewPager index_subbanner1_viewpager;
	private ViewPager index_subbanner2_viewpager;
	private ViewPager index_icon_viewpager;
	private int screenWidth;
	/**
	 * Both badge counts are read from the "cardbag" and "stream" fields at the end of
	 * processDataGenLayout.
	 */
	private int badgeCardbag = 0;
	private int badgeStream = 0;
	/**
	 * Number of pending image loads: raised once per created image view and lowered by
	 * loadingCountDown, which hides the full-screen loading indicator when it reaches zero.
	 */
	private int imageLoading = 0;
	// temp
	private String offline_img = "";
	private String offline_banner_type = "";
	private String offline_id = "";
	private String offline_target = "";
	private String imgstr = "";
	private String category = "";
	private String a_badge = "";
	private String name = "";
	private String path = "";
	/**
	 * Entry i describes banner page i, and IndexPagerListener loops over this list's size to
	 * recolour the dots with ids 1000 plus i.
	 */
	private ArrayList<Hashtable<String, String>> banneritems;
	private ArrayList<Hashtable<String, String>> subbanner1items;
	private ArrayList<Hashtable<String, String>> subbanner2items;
	private ArrayList<Hashtable<String, String>> iconitems;
	
	// GA
	private EasyTracker easyTracker;

	/**
	 * The layout must be built before the fetch starts, because processDataGenLayout uses the
	 * pager fields that layoutBeforeLoadData assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_);
		mContext = this;
		hktbo2o_database = new Database(this);
		easyTracker = EasyTracker.getInstance(this);
		banneritems = new ArrayList<Hashtable<String, String>>();
		subbanner1items = new ArrayList<Hashtable<String, String>>();
		subbanner2items = new ArrayList<Hashtable<String, String>>();
		iconitems = new ArrayList<Hashtable<String, String>>();
        layoutBeforeLoadData();

		Uri data = getIntent().getData();

		if (data != null) {
			String scheme = data.getScheme();
			String host = data.getHost();
			// check value
			if (scheme != null && host != null) {
				if ("sinahko2o".equals(scheme) && "coupon".equals(host)) {
					String first = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : null;
					if (first != null) {
						// Type 4 opens CouponActivity without passing the segment on.
						goTo(4, first);
						return;
					}
				}
			}

		}

		NetworkConnection nc = new NetworkConnection(this);
		Boolean connected = nc.isConnectingToInternet();
		// When offline nothing is requested, and the pagers stay without adapters.
		if (connected) {
			getFromServer();
		}
		// The database is opened and closed here without being queried in this method.
		hktbo2o_database.close();

	}

	/**
	 * Each bitmap is decoded twice: first only for its bounds, then subsampled by a power of two
	 * while both halved sides stay at least 70 pixels. For a 1080 by 254 image, 540 and 127 pass
	 * and scale becomes 2; then 270 and 63 fail, so scale stays 2.
	 */
	private void layoutBeforeLoadData() {
		
		int width = GetDeviceDetails.getDeviceWidth(this);
		double image_background_height = 254;
		// Get an input stream to a resource
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		// With this flag decodeStream returns no bitmap and only writes the image size into
		// dimensions.
		dimensions.inJustDecodeBounds = true;
		InputStream fis_header;
		InputStream fis;
		int scale = 1;
		try {
			fis_header = getResources()
					.openRawResource(R.drawable.header_bg_0);
			BitmapFactory.decodeStream(fis_header, null, dimensions);

			// calc scale
			while ((dimensions.outWidth / scale / 2) >= 70
					&& (dimensions.outHeight / scale / 2) >= 70) {
				scale *= 2;
			}
			BitmapFactory.Options bitmapOptions_header = new BitmapFactory.Options();
			bitmapOptions_header.inSampleSize = scale;
			// The stream is opened again because the bounds pass has already read the first one.
			fis_header = getResources().openRawResource(R.drawable.header_bg_0);
			Bitmap header = BitmapFactory.decodeStream(fis_header, null, bitmapOptions_header);
			fis_header.reset();
			// Keeps the 254:1080 height ratio; a 720 pixel wide screen gives 720 * 254 / 1080 =
			// 169.33, truncated to 169.
			double header_height = width * image_background_height / 1080;
			dBackground = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(header, width, (int) header_height, false));
			fis_header.close();

			// for footer
			// Get an input stream to a resource
			fis = getResources().openRawResource(R.drawable.footer_bg_0);
			// The same dimensions object is reused, so the footer's size replaces the header's.
			BitmapFactory.decodeStream(fis, null, dimensions);

			// calc scale
			while ((dimensions.outWidth / scale / 2) >= 70
					&& (dimensions.outHeight / scale / 2) >= 70) {
				scale *= 2;
			}
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = scale;
			fis = getResources().openRawResource(R.drawable.footer_bg_0);
			Bitmap footer = BitmapFactory.decodeStream(fis, null, bitmapOptions);
			fis.reset();
			// outHeight here is the height of the subsampled footer; a decoded height of 100 on a
			// 720 pixel screen gives 720 * 100 / 1080 = 66.
			double image_footer_height = bitmapOptions.outHeight;
			double footer_height = width * image_footer_height / 1080;
			dFooter = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(footer, width, (int) footer_height, false));
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Casts the grandparent to TabActivity, which throws ClassCastException if the activity is
		// hosted any other way.
		TabActivity parent = (TabActivity) getParent().getParent();
		TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		RelativeLayout rl = (RelativeLayout) parent
				.findViewById(R.id.header_title);

		// The header container takes the scaled bitmap's height so the background is not
		// stretched.
		rl.getLayoutParams().height = dBackground.getIntrinsicHeight();
		rl.setBackgroundDrawable(dBackground);
		tabHost.setBackgroundDrawable(dFooter);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// config view pager ( banner )
		index_banner_viewpager = (ViewPager) findViewById(R.id.index_banner_viewpager);
		index_banner_viewpager.setFadingEdgeLength(0);
		// The banner and sub-banner pagers each get their own instance of the same listener class,
		// which recolours only the banner dots.
		index_banner_viewpager.setOnPageChangeListener(new IndexPagerListener());

		// config sub banner
		index_subbanner1_viewpager = (ViewPager) findViewById(R.id.index_subbanner1_viewpager);
		index_subbanner1_viewpager.setFadingEdgeLength(0);
		index_subbanner1_viewpager.setOnPageChangeListener(new IndexPagerListener());

		// config view pager ( icons )
		index_icon_viewpager = (ViewPager) findViewById(R.id.index_icon_viewpager);
		index_icon_viewpager.setFadingEdgeLength(0);
		index_icon_viewpager
				.setOnPageChangeListener(new IndexIconPagerListener());
	}

	/**
	 * type selects the target: 1 web page with the raw string, 2 brand, 3 mall, 4 coupon, 5 and 6
	 * category; any other type does nothing. Types 2, 3, 5 and 6 need a value that
	 * Integer.parseInt accepts, or it throws NumberFormatException.
	 */
	private void goTo(int type, String value) {

		// Keeps a null value out of the extras; type 1 then passes an empty string.
		if (value == null) {
			value = "";
		}
		if (type == 1) {
			Intent intent = new Intent();
			intent.setClass(getParent(), _WebActivity.class);
			intent.putExtra("VALUE", value);

			((MainActivityGroup) getParent()).push("WebActivity", intent);
		} else if (type == 2) {
			Intent intent = new Intent();
			intent.setClass(getParent(), BrandActivity.class);
			intent.putExtra("TYPE", "BRAND");
			intent.putExtra("VALUE", Integer.parseInt(value));
			((MainActivityGroup) getParent()).push("BrandActivity", intent);
		} else if (type == 3) {
			Intent intent = new Intent();
			intent.setClass(getParent(), BrandActivity.class);
			intent.putExtra("TYPE", "MALL");
			intent.putExtra("VALUE", Integer.parseInt(value));
			((MainActivityGroup) getParent()).push("BrandActivity", intent);
		} else if (type == 4) {
			// Only the activity is pushed; value is not put into the intent.
			Intent intent = new Intent();
			intent.setClass(getParent(), CouponActivity.class);
			((MainActivityGroup) getParent()).push("CouponActivity", intent);
		} else if (type == 5) {
			System.out.println("Value: " + value);
			Intent intent = new Intent();
			intent.setClass(getParent(), CategoryActivity.class);
			intent.putExtra("TYPE", "CATEGORY");
			intent.putExtra("VALUE", Integer.parseInt(value));
			((MainActivityGroup) getParent()).push("CategoryActivity", intent);
		} else if (type == 6) {
			Intent intent = new Intent();
			intent.setClass(getParent(), CategoryActivity.class);
			intent.putExtra("TYPE", "CATEGORY");
			intent.putExtra("VALUE", Integer.parseInt(value));
			((MainActivityGroup) getParent()).push("CategoryActivity", intent);
		}

	}

	/**
	 * Must be called on the main thread, since AsyncTask.execute is started from it.
	 */
	private void getFromServer() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		GetDataTask gdt = new GetDataTask(params, URL_index);
		gdt.execute();

	}

	/**
	 * doInBackground runs the request off the main thread, and onPostExecute hands the result back
	 * on the main thread, where views may be changed. The execute arguments are not used; the
	 * endpoint and params come from the constructor.
	 */
	private class GetDataTask extends AsyncTask<String, Void, JSONObject> {

		List<NameValuePair> params;
		String api;

		public GetDataTask(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;

		}

		@Override
		protected JSONObject doInBackground(String... arg0) {

			// A null return reaches processDataGenLayout, which reports it as a missing
			// connection.
			JSONObject jsonobj = Globals
					.getData(_MainActivity.this, this.api, params);
			return jsonobj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			processDataGenLayout(jsonobj);

		}

	} // close GetDataTask

	/**
	 * Checks the response in three stages and stops with an alert at the first failure: null
	 * response, result 0 or missing data, then a missing banner, subbanner1, icons or badge entry.
	 * subbanner2 may be absent.
	 */
	private void processDataGenLayout(JSONObject jsonobj) {

		if (jsonobj == null) {
			alert_dialog(getParent().getString(
					R.string.Common_no_connection_title),
					getString(R.string.Common_no_connection));
			return;
		}

		int result = Globals.getJSONInt(jsonobj, "result");
		JSONObject data = Globals.getJSONObject(jsonobj, "data");

		if (result == 0 || data == null) {
			alert_dialog(getParent().getString(
					R.string.Common_server_error_title),
					getString(R.string.Common_server_error));
			return;
		}

		JSONArray bannerlist = Globals.getJSONArray(data, "banner");
		JSONArray subbanner1list = Globals.getJSONArray(data, "subbanner1");
		JSONArray subbanner2list = Globals.getJSONArray(data, "subbanner2");
		JSONArray iconlist = Globals.getJSONArray(data, "icons");
		JSONObject badge = Globals.getJSONObject(data, "badge");

		if (bannerlist == null || subbanner1list == null || iconlist == null
				|| badge == null) {
			alert_dialog(getParent().getString(
					R.string.Common_server_error_title),
					getString(R.string.Common_server_error));
			return;
		}

		// empty hash array
		banneritems = new ArrayList<Hashtable<String, String>>();
		subbanner1items = new ArrayList<Hashtable<String, String>>();
		subbanner2items = new ArrayList<Hashtable<String, String>>();
		iconitems = new ArrayList<Hashtable<String, String>>();

		LayoutInflater li = getLayoutInflater();
		LinearLayout index_banner_pagecontroller = (LinearLayout) findViewById(R.id.index_banner_pagecontroller);

		ArrayList<View> bannerViewList = new ArrayList<View>();

		// Items missing any of img, type, id or target are skipped. The view tag uses the JSON
		// index i, but the dot id uses the count of accepted views. If items 0 and 2 are valid and
		// item 1 is not, the tags are 0 and 2 and the dots 1000 and 1001.
		for (int i = 0; i < bannerlist.length(); i++) {
			JSONObject item = Globals.getJSONObject(bannerlist, i);

			String img = Globals.getJSONString(item, "img");
			String type = Globals.getJSONString(item, "type");
			String id = Globals.getJSONString(item, "id");
			String target = Globals.getJSONString(item, "target");

			// check value
			if (img != null && type != null && id != null && target != null) {
				// save to hash array
				Hashtable<String, String> temp = new Hashtable<String, String>();
				temp.put("img", img);
				temp.put("type", type);
				temp.put("id", id);
				temp.put("target", target);
				banneritems.add(temp);
				bannerViewList.add(createAndLoadImageView(img, i, 0, 0, type, target));

				Date date = new Date();
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String currentTime = ft.format(date);

				// create the page control icons
				View vpc_r = li.inflate(R.layout.pagecontroller_white, null);

				ImageView vpc = (ImageView) ((ViewGroup) vpc_r).getChildAt(0);
				// The dot id is 1000 plus the index of its page. IndexPagerListener finds the dots
				// by this id.
				vpc.setId(bannerViewList.size() - 1 + 1000);
				
				index_banner_pagecontroller.addView(vpc_r);

			}

		}

		index_banner_viewpager
				.setAdapter(new _indexSlidePageAdapter(bannerViewList));
		index_banner_viewpager.setCurrentItem(0);
		// highlight first page controller
		ImageView vpc = (ImageView) findViewById(1000);
		if(vpc != null){
			vpc.setImageResource(R.drawable.pagecontrol_grey);
		}
		
		ArrayList<View> subbannerViewList = new ArrayList<View>();

		// Sub-banner pages get image views but no indicator dots.
		for (int i = 0; i < subbanner1list.length(); i++) {
			JSONObject item = Globals.getJSONObject(subbanner1list, i);

			String img = Globals.getJSONString(item, "img");
			String type = Globals.getJSONString(item, "type");
			String id = Globals.getJSONString(item, "id");
			String target = Globals.getJSONString(item, "target");

			// check value
			if (img != null && type != null && id != null && target != null) {
				// save to hash array
				Hashtable<String, String> temp = new Hashtable<String, String>();
				temp.put("img", img);
				temp.put("type", type);
				temp.put("id", id);
				temp.put("target", target);
				subbanner1items.add(temp);
				subbannerViewList.add(createAndLoadImageView(img, i, 0, 0, type, target));

				Date date = new Date();
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String currentTime = ft.format(date);

			}

		}

		// Checking null in the loop condition lets subbanner2 be absent. Its items are stored, but
		// no views are made for them.
		for (int i = 0; subbanner2list != null && i < subbanner2list.length(); i++) {
			JSONObject item = Globals.getJSONObject(subbanner2list, i);

			String img = Globals.getJSONString(item, "img");
			String type = Globals.getJSONString(item, "type");
			String id = Globals.getJSONString(item, "id");
			String target = Globals.getJSONString(item, "target");

			// check value
			if (img != null && type != null && id != null && target != null) {
				// save to hash array
				Hashtable<String, String> temp = new Hashtable<String, String>();
				temp.put("img", img);
				temp.put("type", type);
				temp.put("id", id);
				temp.put("target", target);
				subbanner2items.add(temp);

				Date date = new Date();
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String currentTime = ft.format(date);

			}

		}
		
		index_subbanner1_viewpager
		.setAdapter(new _indexSlidePageAdapter(subbannerViewList));
		index_subbanner1_viewpager.setCurrentItem(0);

		
		// These locals hide the fields of the same names, so the fields stay untouched.
		for (int i = 0; i < iconlist.length(); i++) {
			JSONObject item = Globals.getJSONObject(iconlist, i);

			String imgstr = Globals.getJSONString(item, "img");
			String category = Globals.getJSONString(item, "category");
			String a_badge = Globals.getJSONString(item, "badge");
			String name = Globals.getJSONString(item, "name");

			if (imgstr != null && category != null && a_badge != null
					&& name != null) {
				// save to hash array
				Hashtable<String, String> temp = new Hashtable<String, String>();
				temp.put("img", imgstr);
				temp.put("category", category);
				temp.put("badge", a_badge);
				temp.put("name", name);
				iconitems.add(temp);
			}

		}
		
		// for icons
		int iconPerPage = 6;
		// Icons are grouped six per page, rounding up: 13 icons give ceil(13 / 6.0) = 3 pages.
		int numberOfIconPage = (int) Math.ceil((float) iconitems.size()
				/ iconPerPage);
		ArrayList<View> iconViewList = new ArrayList<View>();
		for (int i = 0; i < numberOfIconPage; ++i) {
			RelativeLayout iconCon = new RelativeLayout(this);
			iconViewList.add(iconCon);

		}

		index_icon_viewpager.setAdapter(new _indexSlidePageAdapter(iconViewList));
		index_icon_viewpager.setCurrentItem(0);
		for (int i = 0; i < iconitems.size(); ++i) {

			// Icon i goes to page i / 6 at slot i % 6; for i = 7 that is page 1, slot 1, column 1.
			int _page = (int) Math.floor((float) i / (float) iconPerPage);
			int _remainer = i % iconPerPage;
			int _page_col = _remainer % 3;

			ImageView iv = new ImageView(this);
			// The tag stores the icon index plus 400, and the click handler subtracts 400 to find
			// its entry in iconitems.
			iv.setTag(i + 400);

			RelativeLayout vv = (RelativeLayout) iconViewList.get(_page);
			if (vv != null) {

				vv.addView(iv);

				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// the tag holds the icon index offset by 400
						int iconIndex = Integer.parseInt(v.getTag().toString()) - 400;
						System.out.println("iconNum: " + iconIndex);

						String value = iconitems.get(iconIndex).get("category");
						// Categories "1" to "6" each send their own analytics event. Every
						// category, including others, then opens the category screen with that
						// value.
						if(value.equals("1")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_1",
										null)
									.build());
						}else if( value.equals("2")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_2",
										null)
									.build());							
						}else if( value.equals("3")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_3",
										null)
									.build());							
						}else if( value.equals("4")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_4",
										null)
									.build());							
						}else if( value.equals("5")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_5",
										null)
									.build());							
						}else if( value.equals("6")){
							// ga
							easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press",
									"button_6",
										null)
									.build());							
						}
						goTo(5, value);
					}

				});

				// Counted like the banner images, so loadingCountDown must be called once for each
				// icon as well.
				imageLoading++;
				DownloadImage download = new DownloadImage("main");

				Date date = new Date();
				SimpleDateFormat ft = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String currentTime = ft.format(date);

			} else {
				System.out.println("RelativeLayout vv is empty!");
			}

		}

		// create the page control icons
		LinearLayout index_icon_pagecontroller = (LinearLayout) findViewById(R.id.index_icon_pagecontroller);
		// One dot per icon page, with ids 4000 plus the page index, matching what
		// IndexIconPagerListener looks up.
		for (int i = 0; i < numberOfIconPage; i++) {
			ViewGroup vpc_r = (ViewGroup) li.inflate(
					R.layout.pagecontroller, null);

			ImageView vpcicon = (ImageView) vpc_r.getChildAt(0);
			vpcicon.setId(i + 4000);
			index_icon_pagecontroller.addView(vpc_r);
		}

		// The adapter is set again after the icon views have been added to their pages.
		index_icon_viewpager.setAdapter(new _indexSlidePageAdapter(iconViewList));
		index_icon_viewpager.setCurrentItem(0);
		// highlight first page controller
		ImageView vpcicon = (ImageView) findViewById(4000);
		if (vpcicon != null) {
			vpcicon.setImageResource(R.drawable.pagecontrol_black);
		}

		// Both counts come from the data object itself, not from the badge object checked above.
		badgeCardbag = Globals.getJSONInt(data, "cardbag");
		badgeStream = Globals.getJSONInt(data, "stream");

	}

	/**
	 * The type string is parsed when the view is built, so a non-numeric type throws here rather
	 * than on tap. A tap passes the parsed type and the target to goTo. The width and height
	 * values go unchanged to DownloadImage.loadImage_1, and callers in this class pass 0 for both.
	 */
	public ImageView createAndLoadImageView(String imgstr, int tag, int width,
			int height,final String s_type ,final String s_target) {
		final int type = Integer.parseInt(s_type);
		final String target = s_target;
		ImageView imageview = new ImageView(this);
		imageview.setAdjustViewBounds(true);
		imageview.setTag(tag);
		
		imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				goTo( type,  target);
				
				Toast.makeText(
						_MainActivity.this,
						"Type: " + target + " Target: "
								+ target, Toast.LENGTH_LONG).show();
			}

		});

		// Each increment here needs a matching loadingCountDown call before the loading indicator
		// can be hidden.
		imageLoading++;

		DownloadImage download = new DownloadImage("main");
		download.loadImage_1(imgstr, width, height, imageview, this);
		return imageview;
	}

	/**
	 * Clamps at zero so extra calls cannot leave the count negative. With three pending loads, the
	 * third call hides the indicator. The indicator is found from the window's root view rather
	 * than this activity's content view.
	 */
	public void loadingCountDown() {
		imageLoading--;
		if (imageLoading <= 0) {
			imageLoading = 0;
			RelativeLayout loading_indicator = (RelativeLayout) this.getWindow()
					.getDecorView().getRootView()
					.findViewById(R.id.fullscreen_loading_indicator);
			loading_indicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.combined_banners, menu);
		return true;
	}

	/**
	 * Rebuilds banner pages from database rows whose column 1 is "top_banner", reading img, type,
	 * id and target from columns 2 to 5. It appends to banneritems without clearing it. Each
	 * accepted row adds a placeholder page entry, a load count and a white dot whose id follows
	 * the same 1000 plus index rule.
	 */
	private void showContentsTopBanner(Cursor cursor) {
		if (cursor != null) {

			LayoutInflater li = getLayoutInflater();
			LinearLayout index_banner_pagecontroller = (LinearLayout) findViewById(R.id.index_banner_pagecontroller);

			ImageView iv;
			iv = null;
			int counter = 0;
			ArrayList<View> bannerViewList = new ArrayList<View>();

			// moveToNext starts from the cursor's current position, so a freshly queried cursor is
			// read from its first row.
			while (cursor.moveToNext()) {
				if (cursor.getString(1).equals("top_banner")) {
					offline_img = cursor.getString(2);
					offline_banner_type = cursor.getString(3);
					offline_id = cursor.getString(4);
					offline_target = cursor.getString(5);

					if (offline_img != null && offline_banner_type != null
							&& offline_id != null && offline_target != null) {
						// save to hash array
						Hashtable<String, String> temp = new Hashtable<String, String>();
						temp.put("img", offline_img);
						temp.put("type", offline_banner_type);
						temp.put("id", offline_id);
						temp.put("target", offline_target);
						banneritems.add(temp);

						imageLoading++;

						iv = null;
						bannerViewList.add(iv);

						// create the page control icons
						View vpc_r = li.inflate(
								R.layout.pagecontroller_white, null);

						ImageView vpc = (ImageView) ((ViewGroup) vpc_r)
								.getChildAt(0);
						vpc.setId(bannerViewList.size() - 1 + 1000);

						index_banner_pagecontroller.addView(vpc_r);

					}
					++counter;
				}
			}

			index_banner_viewpager
					.setAdapter(new _indexSlidePageAdapter(bannerViewList));
			index_banner_viewpager.setCurrentItem(0);

		} else {
			Log.d("Cursor", "The Database is empty.");
		}

	}

	/**
	 * Same row layout as showContentsTopBanner, but it matches "sub_banner" rows, fills
	 * subbanner1items and adds no dots. The cursor must not be null.
	 */
	private void showSubBanner(Cursor cursor) {

		ImageView iv;
		iv = null;
		int counter = 0;
		ArrayList<View> subbannerViewList = new ArrayList<View>();

		// moveToFirst followed by moveToNext means row checks begin at the second row.
		cursor.moveToFirst();
		while (cursor.moveToNext()) {
			if (cursor.getString(1).equals("sub_banner")) {
				offline_img = cursor.getString(2);
				offline_banner_type = cursor.getString(3);
				offline_id = cursor.getString(4);
				offline_target = cursor.getString(5);

				if (offline_img != null && offline_banner_type != null
						&& offline_id != null && offline_target != null) {
					// save to hash array
					Hashtable<String, String> temp = new Hashtable<String, String>();
					temp.put("img", offline_img);
					temp.put("type", offline_banner_type);
					temp.put("id", offline_id);
					temp.put("target", offline_target);
					subbanner1items.add(temp);

					imageLoading++;

					iv = null;
					subbannerViewList.add(iv);

				}
				++counter;
			}
		}

		index_subbanner1_viewpager.setAdapter(new _indexSlidePageAdapter(
				subbannerViewList));
		index_subbanner1_viewpager.setCurrentItem(0);

	}

	/**
	 * Deletes the contents depth-first, then the directory itself. If listFiles returns null it
	 * returns true without deleting path. A path that does not exist gives the result of
	 * path.delete(). Only the final delete decides the return value; failures on children are
	 * ignored.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();

			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());

	}

	/**
	 * Turns the dot for the selected page grey and all other banner dots white, counting dots by
	 * banneritems.size().
	 */
	private class IndexPagerListener extends
			ViewPager.SimpleOnPageChangeListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onPageSelected(int position) {
			// highlight the page controller of the selected page
			for (int i = 0; i < banneritems.size(); ++i) {
				ImageView vpc = (ImageView) findViewById(i + 1000);
				if (i == position) {
					vpc.setImageResource(R.drawable.pagecontrol_grey);
				} else {
					vpc.setImageResource(R.drawable.pagecontrol_white);
				}
			}
		}
	}
	
	/**
	 * Loops over the icon count, not the page count. Ids past the last page are not found and are
	 * skipped by the null check: with 13 icons and 3 pages, ids 4003 to 4012 are skipped.
	 */
	private class IndexIconPagerListener extends
	ViewPager.SimpleOnPageChangeListener {
@SuppressWarnings("deprecation")
@Override
public void onPageSelected(int position) {
	// highlight the page controller of the selected page
	for (int i = 0; i < iconitems.size(); ++i) {
		ImageView vpc = (ImageView) findViewById(i + 4000);
		if(vpc != null){
			if (i == position) {
				vpc.setImageResource(R.drawable.pagecontrol_black);
			} else {
				vpc.setImageResource(R.drawable.pagecontrol_grey);
			}
		}
	}
}
}

    /**
     * Starts analytics tracking for this activity and is paired with the activityStop call in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    /**
     * Shows an info dialog whose confirm button has no listener, so pressing it only closes the
     * dialog.
     */
    public void alert_dialog(String title, String msg){
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton( R.string.Common_confirm, null )
		.create()
		.show();
    }
    
	
}
