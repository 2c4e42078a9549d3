/*
 * Shows a two-tab message stream, with system messages as tab 1 and friend messages as tab 2,
 * inside a parent activity group. Pages of JSON come from the server when online or from a local
 * SQLite table when offline, and every server page is written back to that table by stream type
 * and page number so the offline path can replay it. Each parsed message is appended to an adapter
 * list and to a queue of pending images. A chain of updateImageTask runs drains that queue one
 * image at a time, fills in bitmaps by position and dismisses the shared progress dialog once the
 * queue is empty. Scrolling to the bottom requests the next page, and a pull-to-refresh or tab
 * switch resets that tab's paging state.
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

public class StreamActivity extends Activity {

	/**
	 * Read from AccessTokenKeeper on every onCreate. The token and uid are sent with each stream
	 * request, and an invalid session while online sends the user to the login screen instead of
	 * loading.
	 */
	public static Oauth2AccessToken accessToken;
	public static String uid;

	private WeiboAuth mWeibo;
	private PullToRefreshCategoryListView system_msg, friends_msg;
	/**
	 * Parsed message rows per tab, kept parallel to the adapter lists. Item clicks index into them
	 * to find the coupon_id, and processAdditionalDataGenLayout appends to them.
	 */
	public static ArrayList<HashMap<String, String>> system_msg_items,
			friends_msg_items;
	/**
	 * The adapters wrap streamList_system and streamList_friend, not the HashMap rows, so a loaded
	 * image is shown by replacing a StreamItem in those lists.
	 */
	private StreamListAdapter adapter_system, adapter_friend;
	public Context mContext;
	private Database hktbo2o_database;
	/**
	 * Holds the most recent query from getFromLocal; onDestroy closes whatever it last pointed to.
	 */
	private Cursor cursor;

	/**
	 * Items shown by the adapters. Each entry is first added without a bitmap and later replaced
	 * at the same index once updateImageTask has a bitmap for it.
	 */
	private List<StreamListAdapter.StreamItem> streamList_system,
			streamList_friend;
	/**
	 * First-in, first-out queue of images still to load, one map per message, in the same order
	 * the messages were added to the item lists; updateImageTask always works on index 0.
	 */
	private ArrayList<HashMap<String, String>> stream_imagelist;

	/**
	 * Shared through GlobalResources and keyed by image URL; updateImageTask checks it before
	 * storage or the network.
	 */
	public static LruCache<String, Bitmap> streamListImageCache;

	/**
	 * Selects the active tab: 1 for system messages, 2 for friend messages. Almost every method
	 * branches on it, and async tasks read it when they finish rather than when they start.
	 */
	private int currentTag = 1;

	/**
	 * Value from GetDeviceDetails.getApiPt, sent as the "pt" request parameter.
	 */
	private String pt = "";

	private RelativeLayout stream_list_empty;

	private AsyncTask<String, Void, Bitmap> downloadImageTask;

	/**
	 * Per-tab 1-based page numbers. A page number is also the page_num key in the local table, and
	 * the scroll listener increments it before each additional load.
	 */
	private int system_page = 1, friends_page = 1;
	private int system_currentFirstVisibleItem = 0;
	private int system_currentVisibleItemCount = 0;
	private int system_currentScrollState = 0;
	private int system_total_counter = 0;
	/**
	 * isLoading blocks a second additional-page request until the current one is processed;
	 * can_continue becomes false once the last page is reached or the offline lookup yields no
	 * cursor.
	 */
	private boolean system_isLoading = false;
	private boolean system_can_continue = true;
	private int friends_currentFirstVisibleItem = 0;
	private int friends_currentVisibleItemCount = 0;
	private int friends_currentScrollState = 0;
	private int friends_total_counter = 0;
	private boolean friends_isLoading = false;
	private boolean friends_can_continue = true;

	private AsyncTask<String, Void, JSONObject> loadSystemApiData;
	private AsyncTask<String, Void, JSONObject> loadFriendApiData;
	private AsyncTask<String, Void, JSONObject> loadSystemAdditionalApiData;
	private AsyncTask<String, Void, JSONObject> loadFriendAdditionalApiData;

	private int height = 0, width = 0;

	private int total_message_counter = 0;

	private static Boolean connected;
	private static NetworkConnection nc;

	/**
	 * Set when the server total shows no further page exists, which stops the scroll listener from
	 * asking for more.
	 */
	private boolean end_of_system_list = false, end_of_friend_list = false;

	/**
	 * Index of the next item in streamList_system or streamList_friend to receive a bitmap. It
	 * advances once per dequeued image, whether or not a bitmap was obtained, so it stays aligned
	 * with the image queue.
	 */
	private int downloadImageCounter_system = 0, downloadImageCounter_friend = 0;

	/**
	 * Set in onStop so that onResume knows to restart the image chain that onPause cancelled.
	 */
	private boolean stream_process_stopped = false;

	private Drawable fis_menu_bg, dImage, dline, dArrow, fis_bg,
			dBackgroundImage;

	/**
	 * One dialog reused for every load: shown before a load, and dismissed on each early exit of
	 * the processing methods or when the image queue empties.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Query pieces for getFromLocal; getJsonObject reads column index 1, which is json_data in
	 * this projection.
	 */
	String[] FROM = { "_id", "json_data" };
	String WHERE = "stream_type = ? AND page_num = ?";
	String ORDER_BY = "_id ASC";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with the parent's inflater because this activity runs inside a parent group;
		// the progress dialog and the adapters also use getParent() as their context.
		LayoutInflater mLocalInflater = LayoutInflater.from(getParent());
		View viewToLoad = mLocalInflater
				.inflate(R.layout.activity_stream, null);
		this.setContentView(viewToLoad);

		Globals.is_in_stream = true;

		mContext = this;
		hktbo2o_database = new Database(this);

		stream_list_empty = (RelativeLayout) findViewById(R.id.stream_list_empty);
		system_msg = (PullToRefreshCategoryListView) findViewById(R.id.stream_list_system);
		friends_msg = (PullToRefreshCategoryListView) findViewById(R.id.stream_list_friends);

		// Shown at once; every load path below ends by dismissing it.
		progressDialog = ProgressDialog.show(getParent(), "",
				getResources().getString(R.string.Common_loading));

		streamList_system = new ArrayList<StreamListAdapter.StreamItem>();
		streamList_friend = new ArrayList<StreamListAdapter.StreamItem>();
		stream_imagelist = new ArrayList<HashMap<String, String>>();

		streamListImageCache = GlobalResources.getInstance()
				.getResourceStreamListImageCache();

		mWeibo = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://hk.weibo.com/",
				"");
		accessToken = AccessTokenKeeper.readAccessToken(this);

		uid = AccessTokenKeeper.readUid(this);

		system_msg_items = new ArrayList<HashMap<String, String>>();
		friends_msg_items = new ArrayList<HashMap<String, String>>();
		pt = GetDeviceDetails.getApiPt(this);

		nc = new NetworkConnection(this);
		connected = nc.isConnectingToInternet();

		// The tab bar belongs to the grandparent TabActivity, two levels up, so this activity
		// restyles it from here.
		TabActivity parent = (TabActivity) getParent().getParent();
		TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.stream_header_title);
		LinearLayout linear = (LinearLayout) findViewById(R.id.stream_menu);
		ImageView image = (ImageView) findViewById(R.id.stream_line);
		ImageView arrow1 = (ImageView) findViewById(R.id.stream_arrow1);
		ImageView arrow2 = (ImageView) findViewById(R.id.stream_arrow2);
		fis_menu_bg = getResources().getDrawable(
				R.drawable.header_bg_0);
		dImage = getResources().getDrawable(R.drawable.submenu_bg);
		dline = getResources().getDrawable(R.drawable.submenu_center_line);
		dArrow = getResources().getDrawable(R.drawable.submenu_arrow);
		fis_bg = getResources().getDrawable(R.drawable.footer_bg_0);

		height = GetDeviceDetails.getDeviceHeight(this);
		width = GetDeviceDetails.getDeviceWidth(this);

		// Sizes are scaled from a 1080-pixel reference. These four use integer division before the
		// conversion to double, so they truncate: with a height of 1920 the submenu gets
		// 1920*77/1080 = 136 pixels.
		double newSubMenuHeight = height * 77 / 1080;
		double newLineHeight = height * 57 / 1080;
		double newArrowHeight = height * 11 / 1080;
		double newArrowWidth = width * 19 / 1080;

		Drawable d = resize(dImage, (int) newSubMenuHeight, width);
		Drawable resizedLine = resize(dline, (int) newLineHeight, 2);
		Drawable resizedArrow = resize(dArrow, (int) newArrowHeight,
				(int) newArrowWidth);

		linear.setBackgroundDrawable(d);
		image.setImageDrawable(resizedLine);
		arrow1.setImageDrawable(resizedArrow);
		arrow2.setImageDrawable(resizedArrow);

		// Dividing by 1080.0 keeps this in floating point; a 720-pixel-wide screen gives
		// 720*178/1080.0 = 118.67, cast to 118.
		double newMainMenuHeight = width * 178 / 1080.0;
		Drawable draw_main_bg = resize(fis_menu_bg, (int) newMainMenuHeight,
				width);
		rl.setBackgroundDrawable(draw_main_bg);
		
		// Tapping the header logs an analytics event and then opens a fixed page in a browser; an
		// analytics exception is caught, so the browser still opens.
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					HashMap<String, String> banner = new HashMap<String, String>();
					banner.put("Category", "common");
					banner.put("Action", "banner_click");
					banner.put("Label", "banner_click");
					banner.put("oid", null);
					MobclickAgent.onEvent(StreamActivity.this, "banner_click", banner);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tourism-portal.example/login.html"));
				startActivity(browserIntent);
			}
			
		});

		// Footer background for the grandparent tab bar; a width of 1080 gives a 166-pixel height.
		double newFooterHeight = width * 166 / 1080.0;
		int newFooterWidth = width;
		Drawable draw_bg = resize(fis_bg, (int) newFooterHeight, newFooterWidth);
		tabHost.setBackgroundDrawable(draw_bg);

		// Tab listeners and arrow positions are set before the first load so the screen starts in
		// the tab-1 state that currentTag assumes.
		layoutBeforeLoadData();

		// Online without a valid session, the user is sent to the login screen, and no data is
		// loaded and no list listeners are attached here. Offline, an invalid session still lets
		// cached pages show.
		if (!accessToken.isSessionValid() && connected) {
			Intent intent = new Intent(getParent(), MainLoginActivity.class);
			startActivity(intent);
			progressDialog.dismiss();
		} else {
			downloadImageCounter_system = 0;
			downloadImageCounter_friend = 0;

			if (connected) {
				getFromServer();
			} else {
				// Offline: reads the cached page for the current tab and page. An empty query
				// makes getJsonObject return null, which processDataGenLayout handles by only
				// dismissing the dialog.
				cursor = getFromLocal();

				if (cursor == null) {
					stream_list_empty.setVisibility(View.VISIBLE);
					if (currentTag == 1) {
						system_msg.setVisibility(View.GONE);
					} else if (currentTag == 2) {
						friends_msg.setVisibility(View.GONE);
					}
					progressDialog.dismiss();
					return;
				} else {
					JSONObject jObject = getJsonObject(cursor);
					processDataGenLayout(jObject);
				}
			}

			// Resets only the system paging state, but clears both item lists and the shared image
			// queue, and cancels the image chain so a late bitmap is not written into the rebuilt
			// list.
			system_msg.setOnRefreshListener(new PullToRefreshCategoryListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					system_page = 1;
					system_currentFirstVisibleItem = 0;
					system_currentVisibleItemCount = 0;
					system_currentScrollState = 0;
					system_total_counter = 0;
					system_isLoading = false;
					system_can_continue = true;
					end_of_system_list = false;

					streamList_system.clear();
					downloadImageCounter_system = 0;

					streamList_friend.clear();
					downloadImageCounter_friend = 0;

					if (downloadImageTask != null) {
						downloadImageTask.cancel(true);
					}
					stream_imagelist.clear();

					if (connected) {
						getFromServer();
					} else {
						cursor = getFromLocal();

						if (cursor != null) {
							// Offline there is no task whose onPostExecute would close the refresh
							// indicator, so it is closed here.
							system_msg.onRefreshComplete();

							JSONObject jObject = getJsonObject(cursor);
							processDataGenLayout(jObject);

						} else {
							stream_list_empty.setVisibility(View.VISIBLE);
							if (currentTag == 1) {
								system_msg.setVisibility(View.GONE);
							} else if (currentTag == 2) {
								friends_msg.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// Same reset as the system refresh listener, applied to the friends paging state.
			friends_msg.setOnRefreshListener(new PullToRefreshCategoryListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					friends_page = 1;
					friends_currentFirstVisibleItem = 0;
					friends_currentVisibleItemCount = 0;
					friends_currentScrollState = 0;
					friends_total_counter = 0;
					friends_isLoading = false;
					friends_can_continue = true;
					end_of_friend_list = false;

					streamList_system.clear();
					downloadImageCounter_system = 0;

					streamList_friend.clear();
					downloadImageCounter_friend = 0;

					if (downloadImageTask != null) {
						downloadImageTask.cancel(true);
					}
					stream_imagelist.clear();

					if (connected) {
						getFromServer();
					} else {
						cursor = getFromLocal();

						if (cursor != null) {
							friends_msg.onRefreshComplete();

							JSONObject jObject = getJsonObject(cursor);
							processDataGenLayout(jObject);
						} else {
							stream_list_empty.setVisibility(View.VISIBLE);
							if (currentTag == 1) {
								system_msg.setVisibility(View.GONE);
							} else if (currentTag == 2) {
								friends_msg.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// Records the latest scroll position so the state-change callback can tell whether the
			// last row is visible.
			system_msg.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					system_currentFirstVisibleItem = firstVisibleItem;
					system_currentVisibleItemCount = visibleItemCount;
					system_total_counter = totalItemCount;
				}

				@Override
				public void onScrollStateChanged(AbsListView v, int scrollState) {
					system_currentScrollState = scrollState;
					isScrollCompleted();
				}

				// Fires when the last row is visible: for example, first 5 plus 6 visible reaches
				// a total of 11. The list must also be taller than half the screen and not at its
				// end, and isLoading keeps a second request from starting before this one is
				// processed.
				private void isScrollCompleted() {
					if (system_currentVisibleItemCount > 0
							&& system_currentFirstVisibleItem
									+ system_currentVisibleItemCount >= system_total_counter
							&& system_can_continue) {

						if (system_msg.getHeight() > height / 2
								&& !end_of_system_list) {
							if (!system_isLoading) {
								system_isLoading = true;

								// Incremented before the request so both
								// getAdditionalDataFromServer and getFromLocal use the new page;
								// processAdditionalDataGenLayout decrements it again if the
								// response is null.
								system_page++;

								if (connected) {
									// Closed later by the image chain, which
									// processAdditionalDataGenLayout starts even when the page
									// adds no images.
									progressDialog.show();
									getAdditionalDataFromServer();
								} else {
									cursor = getFromLocal();

									if (cursor != null) {
										JSONObject jObject = getJsonObject(cursor);
										processAdditionalDataGenLayout(jObject);
									} else {
										// A null cursor stops further offline loads for this tab
										// until a refresh or tab switch resets the flag.
										system_can_continue = false;
									}
								}
							}
						}
					}
				}
			});

			// Same bottom-of-list paging as the system list, using the friends counters and flags.
			friends_msg.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					friends_currentFirstVisibleItem = firstVisibleItem;
					friends_currentVisibleItemCount = visibleItemCount;
					friends_total_counter = totalItemCount;
				}

				@Override
				public void onScrollStateChanged(AbsListView v, int scrollState) {
					friends_currentScrollState = scrollState;
					isScrollCompleted();
				}

				private void isScrollCompleted() {
					if (friends_currentVisibleItemCount > 0
							&& friends_currentFirstVisibleItem
									+ friends_currentVisibleItemCount >= friends_total_counter
							&& friends_can_continue) {

						if (friends_msg.getHeight() > height / 2
								&& !end_of_friend_list) {
							if (!friends_isLoading) {
								friends_isLoading = true;

								friends_page++;

								if (connected) {
									progressDialog.show();
									getAdditionalDataFromServer();
								} else {
									cursor = getFromLocal();

									if (cursor != null) {
										JSONObject jObject = getJsonObject(cursor);
										processAdditionalDataGenLayout(jObject);
									} else {
										friends_can_continue = false;
									}
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stream, menu);
		return true;
	}

	/**
	 * Wires the two sub-menu tabs and lays out the arrows and the shadow for the starting tab-1
	 * state.
	 */
	private void layoutBeforeLoadData() {

		ImageView back_to_main = (ImageView) findViewById(R.id.stream_back_to_main);
		back_to_main.setVisibility(View.GONE);

		// Shared by both tabs; the view tag (101 or 102) minus 100 gives the tab number.
		View.OnClickListener tagClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any pending or running load or image task is cancelled first, so a late result
				// is not processed under the new tab; AsyncTask does not call onPostExecute for a
				// cancelled task.
				try {
					if (downloadImageTask != null && (downloadImageTask.getStatus() == AsyncTask.Status.RUNNING
							|| downloadImageTask.getStatus() == AsyncTask.Status.PENDING)) {
						downloadImageTask.cancel(true);
					}
					if (loadSystemApiData != null && (loadSystemApiData.getStatus() == AsyncTask.Status.RUNNING
							|| loadSystemApiData.getStatus() == AsyncTask.Status.PENDING)) {
						loadSystemApiData.cancel(true);
					}
					if (loadFriendApiData != null && (loadFriendApiData.getStatus() == AsyncTask.Status.RUNNING
							|| loadFriendApiData.getStatus() == AsyncTask.Status.PENDING)) {
						loadFriendApiData.cancel(true);
					}
					if (loadSystemAdditionalApiData != null && (loadSystemAdditionalApiData.getStatus() == AsyncTask.Status.RUNNING
							|| loadSystemAdditionalApiData.getStatus() == AsyncTask.Status.PENDING)) {
						loadSystemAdditionalApiData.cancel(true);
					}
					if (loadFriendAdditionalApiData != null && (loadFriendAdditionalApiData.getStatus() == AsyncTask.Status.RUNNING
							|| loadFriendAdditionalApiData.getStatus() == AsyncTask.Status.PENDING)) {
						loadFriendAdditionalApiData.cancel(true);
					}
				} catch (Exception e) {
				}

				int tag = Integer.parseInt(v.getTag().toString()) - 100;

				// The items of the tab being left are cleared and its image counter reset,
				// together with the shared image queue.
				if (currentTag == 1) {
					streamList_system.clear();
					downloadImageCounter_system = 0;
				} else if (currentTag == 2) {
					streamList_friend.clear();
					downloadImageCounter_friend = 0;
				}
				stream_imagelist.clear();

				TextView tag1 = (TextView) findViewById(R.id.stream_tab1);
				TextView tag2 = (TextView) findViewById(R.id.stream_tab2);
				ImageView arrow1 = (ImageView) findViewById(R.id.stream_arrow1);
				ImageView arrow2 = (ImageView) findViewById(R.id.stream_arrow2);

				int width = GetDeviceDetails.getDeviceWidth(StreamActivity.this);
				// 50% on the screen
				LinearLayout.LayoutParams lp_1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Arrow 1 is kept in the left half and arrow 2 in the right half; a width of 1080
				// gives a 540-pixel margin on the opposite side.
				lp_1.setMargins(0, 0, width / 2, 0);
				arrow1.setLayoutParams(lp_1);
				// 50% on the screen
				LinearLayout.LayoutParams lp_2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_2.setMargins(width / 2, 0, 0, 0);
				arrow2.setLayoutParams(lp_2);

				// Each case logs an analytics event, recolours the tab titles, shows its own list,
				// resets that tab's paging state and loads from the server or the cache.
				switch (tag) {
				case 1:
					try {
						HashMap<String, String> sysmsg_submenu = new HashMap<String, String>();
						sysmsg_submenu.put("Category", "sysmsgscreen");
						sysmsg_submenu.put("Action", "submenu_press");
						sysmsg_submenu.put("Label", "sysmsg_submenupress_1");
						sysmsg_submenu.put("oid", "1");
						MobclickAgent.onEvent(StreamActivity.this,
								"sysmsg_submenupress", sysmsg_submenu);
					} catch (Exception e) {
						e.printStackTrace();
					}
					progressDialog.show();
					tag1.setTextColor(getResources().getColor(
							R.color.orangeTitle));
					tag2.setTextColor(getResources()
							.getColor(R.color.whiteTitle));

					arrow1.setVisibility(View.VISIBLE);
					arrow2.setVisibility(View.GONE);

					system_msg.setVisibility(View.VISIBLE);
					friends_msg.setVisibility(View.GONE);

					system_page = 1;
					system_currentFirstVisibleItem = 0;
					system_currentVisibleItemCount = 0;
					system_currentScrollState = 0;
					system_total_counter = 0;
					system_isLoading = false;
					system_can_continue = true;
					end_of_system_list = false;

					currentTag = 1;

					streamList_system.clear();
					streamList_friend.clear();

					if (downloadImageTask != null) {
						downloadImageTask.cancel(true);
					}

					if (connected) {
						getFromServer();
					} else {
						cursor = getFromLocal();

						if (cursor != null) {
							JSONObject jObject = getJsonObject(cursor);
							processDataGenLayout(jObject);
						} else {
							stream_list_empty.setVisibility(View.VISIBLE);
							system_msg.setVisibility(View.GONE);

							// Dismissed here because no task will run to close it.
							progressDialog.dismiss();
						}
					}
					break;
				case 2:
					try {
						HashMap<String, String> fdmsg_submenu = new HashMap<String, String>();
						fdmsg_submenu.put("Category", "fdmsgscreen");
						fdmsg_submenu.put("Action", "submenu_press");
						fdmsg_submenu.put("Label", "fdmsg_submenupress_1");
						fdmsg_submenu.put("oid", "2");
						MobclickAgent.onEvent(StreamActivity.this,
								"fdmsg_submenupress", fdmsg_submenu);
					} catch (Exception e) {
						e.printStackTrace();
					}
					progressDialog.show();
					tag1.setTextColor(getResources()
							.getColor(R.color.whiteTitle));
					tag2.setTextColor(getResources().getColor(
							R.color.orangeTitle));

					arrow1.setVisibility(View.GONE);
					arrow2.setVisibility(View.VISIBLE);

					system_msg.setVisibility(View.GONE);
					friends_msg.setVisibility(View.VISIBLE);

					friends_page = 1;
					friends_currentFirstVisibleItem = 0;
					friends_currentVisibleItemCount = 0;
					friends_currentScrollState = 0;
					friends_total_counter = 0;
					friends_isLoading = false;
					friends_can_continue = true;
					end_of_friend_list = false;

					currentTag = 2;

					if (downloadImageTask != null) {
						downloadImageTask.cancel(true);
					}

					if (connected) {
						getFromServer();
					} else {
						cursor = getFromLocal();

						if (cursor != null) {
							JSONObject jObject = getJsonObject(cursor);
							processDataGenLayout(jObject);
						} else {
							stream_list_empty.setVisibility(View.VISIBLE);
							friends_msg.setVisibility(View.GONE);

							progressDialog.dismiss();
						}
					}
					break;
				}
			}
		};

		LinearLayout stream_tab1_container = (LinearLayout) findViewById(R.id.stream_sub_menu1);
		// Tags read back by tagClickListener to pick the tab.
		stream_tab1_container.setTag(101);
		stream_tab1_container.setOnClickListener(tagClickListener);

		LinearLayout stream_tab2_container = (LinearLayout) findViewById(R.id.stream_sub_menu2);
		stream_tab2_container.setTag(102);
		stream_tab2_container.setOnClickListener(tagClickListener);

		ImageView arrow1 = (ImageView) findViewById(R.id.stream_arrow1);
		ImageView arrow2 = (ImageView) findViewById(R.id.stream_arrow2);

		int width = GetDeviceDetails.getDeviceWidth(this);
		// 50% on the screen
		LinearLayout.LayoutParams lp_1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_1.setMargins(0, 0, width / 2, 0);
		arrow1.setLayoutParams(lp_1);
		// 50% on the screen
		LinearLayout.LayoutParams lp_2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_2.setMargins(width / 2, 0, 0, 0);
		arrow2.setLayoutParams(lp_2);

		arrow1.setVisibility(View.VISIBLE);
		arrow2.setVisibility(View.GONE);

		// Shadow height follows the 1080 reference: a width of 720 gives 24.67, cast to 24.
		double shadow_height = width * 37 / 1080.0;
		double shadow_width = width;
		Drawable resizedShadow = resize(getResources().getDrawable(
				R.drawable.footer_bg_shadow), (int) shadow_height,
				(int) shadow_width);

		ImageView shadow = (ImageView) findViewById(R.id.stream_bg_shadow);
		shadow.setImageDrawable(resizedShadow);
	}

	/**
	 * Builds the request for the current page of the active tab from uid, access token, pt and
	 * page; the task's onPostExecute passes the result to processDataGenLayout. Needs accessToken,
	 * which is set in onCreate.
	 */
	private void getFromServer() {
		if (currentTag == 1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("access_token", accessToken
					.getToken()));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("page", system_page + ""));

			loadSystemApiData = new GetDataTask(params,
					Globals.API_STREAM_SYSTEM);
			loadSystemApiData.execute();
		} else if (currentTag == 2) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("access_token", accessToken
					.getToken()));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("page", friends_page + ""));

			loadFriendApiData = new GetDataTask(params,
					Globals.API_STREAM_FRIENDS);
			loadFriendApiData.execute();
		}
	}

	/**
	 * Same request parameters, but with the page already advanced by the scroll listener; the
	 * result goes to processAdditionalDataGenLayout, which appends rows instead of replacing them.
	 */
	private void getAdditionalDataFromServer() {
		if (currentTag == 1) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("access_token", accessToken
					.getToken()));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("page", system_page + ""));

			loadSystemAdditionalApiData = new GetAdditionalDataTask(params,
					Globals.API_STREAM_SYSTEM);
			loadSystemAdditionalApiData.execute();
		} else if (currentTag == 2) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("access_token", accessToken
					.getToken()));
			params.add(new BasicNameValuePair("pt", pt));
			params.add(new BasicNameValuePair("page", friends_page + ""));

			loadFriendAdditionalApiData = new GetAdditionalDataTask(params,
					Globals.API_STREAM_FRIENDS);
			loadFriendAdditionalApiData.execute();
		}
	}

	/**
	 * Builds a tab's list from a first page: clears that tab's rows, caches the response when
	 * online, fills the rows and adapter items, attaches a new adapter and click handler, then
	 * starts the image chain. Every early return dismisses the progress dialog.
	 */
	private void processDataGenLayout(JSONObject jsonobj) {

		if (currentTag == 1) {
			system_msg_items.clear();
		} else if (currentTag == 2) {
			friends_msg_items.clear();
		}

		// A null response (failed request, empty cache) leaves the rows cleared and stops here.
		if (jsonobj == null) {
			progressDialog.dismiss();
			return;
		}

		boolean result = Globals.getJSONBoolean(jsonobj, "result");
		JSONObject data = Globals.getJSONObject(jsonobj, "data");

		if (result && data != null) {
			// With total 8 there is no second page, so the end flag is set; with total 25 it stays
			// false and scrolling can load page 2.
			int total_msg_counter = Globals.getJSONInt(data, "total");

			// 10 messages per page
			if (total_msg_counter <= 10) {
				if (currentTag == 1) {
					end_of_system_list = true;
				} else if (currentTag == 2) {
					end_of_friend_list = true;
				}
			}

			// Only server responses are written; offline, the data already came from the table.
			// addEvent replaces any earlier row for the same type and page.
			if (connected) {
				String json_object = jsonobj.toString();
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String formattedDate = sdf.format(date);

				int insert_data_result = 0;

				if (currentTag == 1) {
					// stream type - [SYSTEM/FRIENDS/...]
					String stream_type = "SYSTEM";

					insert_data_result = addEvent(stream_type, json_object,
							system_page + "", formattedDate);
				} else if (currentTag == 2) {
					// stream type - [SYSTEM/FRIENDS/...]
					String stream_type = "FRIENDS";

					insert_data_result = addEvent(stream_type, json_object,
							friends_page + "", formattedDate);
				}

				// addEvent returns 0 when the write threw; the list is still shown after the
				// alert.
				if (insert_data_result == 0) {
					alert_dialog(
							this.getParent().getString(
									R.string.insert_error_title),
							this.getString(R.string.insert_error_message));
				}
			}

			stream_list_empty.setVisibility(View.GONE);

			if (currentTag == 1) {
				system_msg.setVisibility(View.VISIBLE);
			} else if (currentTag == 2) {
				friends_msg.setVisibility(View.VISIBLE);
			}

			JSONArray message_list = Globals.getJSONArray(data, "message");

			// An empty message array shows the empty view instead of the list.
			if (message_list == null || message_list.length() <= 0) {
				stream_list_empty.setVisibility(View.VISIBLE);
				if (currentTag == 1) {
					system_msg.setVisibility(View.GONE);
				} else if (currentTag == 2) {
					friends_msg.setVisibility(View.GONE);
				}

				progressDialog.dismiss();
				return;
			}

			for (int i = 0; i < message_list.length(); i++) {
				JSONObject item = Globals.getJSONObject(message_list, i);

				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("text1", Globals.getJSONString(item, "text1"));
				hm.put("text2", Globals.getJSONString(item, "text2"));
				hm.put("text3", Globals.getJSONString(item, "text3"));
				hm.put("img", Globals.getJSONString(item, "img"));
				hm.put("date", Globals.getJSONString(item, "date"));
				hm.put("type", Globals.getJSONString(item, "type"));
				hm.put("coupon_id", Globals.getJSONString(item, "coupon_id"));

				// Adds the adapter item, still without a bitmap, and queues its image in the same
				// order as the rows, which keeps index i of the rows, the adapter list and the
				// image counter aligned.
				getImageToShowInStream(Globals.getJSONString(item, "img"),
						Globals.getJSONString(item, "type"),
						Globals.getJSONString(item, "text1"),
						Globals.getJSONString(item, "text2"),
						Globals.getJSONString(item, "text3"),
						Globals.getJSONString(item, "date"));

				if (currentTag == 1) {
					// The rows were cleared at the top, so adding at i appends.
					system_msg_items.add(i, hm);
				} else if (currentTag == 2) {
					friends_msg_items.add(i, hm);
				}
			}

			// A new adapter is attached for every first page, over the StreamItem list filled by
			// getImageToShowInStream.
			if (currentTag == 1 && system_msg_items.size() > 0) {
				adapter_system = new StreamListAdapter(getParent(),
						streamList_system);
				system_msg.setAdapter(adapter_system);

				system_msg
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parentview,
									View childview, int position, long id) {
								HashMap<String, String> hmap = new HashMap<String, String>();
								// The clicked position minus one indexes the rows, so row
								// positions are taken to be one ahead of list indices.
								hmap = system_msg_items.get(position - 1);

								try {
									HashMap<String, String> sysmsg_coupon = new HashMap<String, String>();
									sysmsg_coupon.put("Category",
											"sysmsgscreen");
									sysmsg_coupon.put("Action", "item_press");
									sysmsg_coupon.put("Label",
											"sysmsg_couponpress_1");
									sysmsg_coupon.put("oid",
											hmap.get("coupon_id"));
									MobclickAgent.onEvent(StreamActivity.this,
											"sysmsg_coupon_press", sysmsg_coupon);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Only a non-zero coupon_id opens a coupon, and the string must
								// parse as an integer. The coupon screen is pushed onto the parent
								// StreamGroup under a random key instead of being started
								// directly.
								if (Integer.parseInt(hmap.get("coupon_id")) != 0) {
									Intent intent = new Intent();
									intent.setClass(StreamActivity.this,
											CouponActivity.class);
									intent.putExtra("COUPON_ID",
											Integer.parseInt(hmap
													.get("coupon_id")));
									intent.putExtra("QS_VALUE", 0);
									intent.putExtra("ACTIVITY", "STREAM");

									StreamGroup activityStack = (StreamGroup) getParent();
									String output = Globals.genRandomString();
									activityStack.push(output, intent);
								}
							}
						});
			} else if (currentTag == 2 && friends_msg_items.size() > 0) {
				adapter_friend = new StreamListAdapter(getParent(),
						streamList_friend);
				friends_msg.setAdapter(adapter_friend);

				friends_msg
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parentview,
									View childview, int position, long id) {
								HashMap<String, String> hmap = new HashMap<String, String>();
								hmap = friends_msg_items.get(position - 1);

								try {
									HashMap<String, String> fdmsg_coupon = new HashMap<String, String>();
									fdmsg_coupon.put("Category", "fdmsgscreen");
									fdmsg_coupon.put("Action", "item_press");
									fdmsg_coupon.put("Label",
											"fdmsg_couponpress_1");
									fdmsg_coupon.put("oid",
											hmap.get("coupon_id"));
									MobclickAgent.onEvent(StreamActivity.this,
											"fdmsg_coupon_press", fdmsg_coupon);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (Integer.parseInt(hmap.get("coupon_id")) != 0) {
									Intent intent = new Intent();
									intent.setClass(StreamActivity.this,
											CouponActivity.class);
									intent.putExtra("COUPON_ID",
											Integer.parseInt(hmap
													.get("coupon_id")));
									intent.putExtra("QS_VALUE", 0);
									intent.putExtra("ACTIVITY", "STREAM");

									StreamGroup activityStack = (StreamGroup) getParent();
									String output = Globals.genRandomString();
									activityStack.push(output, intent);
								}
							}
						});
			} else {
				stream_list_empty.setVisibility(View.VISIBLE);
				if (currentTag == 1) {
					system_msg.setVisibility(View.GONE);
				} else if (currentTag == 2) {
					friends_msg.setVisibility(View.GONE);
				}

				progressDialog.dismiss();
				return;
			}

			// The image chain dismisses the progress dialog once its queue is empty.
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute();
		} else {
			progressDialog.dismiss();
			return;
		}
	}

	/**
	 * Appends a further page to the active tab: sets the end flags from the totals, caches the
	 * response when online, appends rows and adapter items, refreshes the adapter and restarts the
	 * image chain.
	 */
	private void processAdditionalDataGenLayout(JSONObject jsonobj) {
		if (jsonobj == null) {
			// No data: the page is given back and the next scroll asks for it again.
			if (currentTag == 1) {
				system_page--;
				system_isLoading = false;
			} else if (currentTag == 2) {
				friends_page--;
				friends_isLoading = false;
			}
			progressDialog.dismiss();
			return;
		}

		boolean result = Globals.getJSONBoolean(jsonobj, "result");
		JSONObject data = Globals.getJSONObject(jsonobj, "data");

		if (result && data != null) {
			int total_msg_counter = Globals.getJSONInt(data, "total");
			// With total 25, page 2 gives 20 < 25, so loading continues; page 3 gives 30 >= 25,
			// and both flags stop further requests.
			int total_page = Globals.getJSONInt(data, "page");

			// 10 messages per page
			int total_number_of_message = total_page * 10;

			if (total_msg_counter <= total_number_of_message) {
				if (currentTag == 1) {
					system_can_continue = false;
					end_of_system_list = true;
				} else if (currentTag == 2) {
					friends_can_continue = false;
					end_of_friend_list = true;
				}
			}

			if (connected) {
				String json_object = jsonobj.toString();
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String formattedDate = sdf.format(date);

				int insert_data_result = 0;

				if (currentTag == 1) {
					// stream type - [SYSTEM/FRIENDS/...]
					String stream_type = "SYSTEM";

					insert_data_result = addEvent(stream_type, json_object,
							system_page + "", formattedDate);
				} else if (currentTag == 2) {
					// stream type - [SYSTEM/FRIENDS/...]
					String stream_type = "FRIENDS";

					insert_data_result = addEvent(stream_type, json_object,
							friends_page + "", formattedDate);
				}

				if (insert_data_result == 0) {
					alert_dialog(
							this.getParent().getString(
									R.string.insert_error_title),
							this.getString(R.string.insert_error_message));
				}
			}

			stream_list_empty.setVisibility(View.GONE);

			if (currentTag == 1) {
				system_msg.setVisibility(View.VISIBLE);
			} else if (currentTag == 2) {
				friends_msg.setVisibility(View.VISIBLE);
			}

			// The sizes are taken before the loop, so each new row lands at the old size + i,
			// after the existing rows.
			int system_msg_items_length = system_msg_items.size();
			int friends_msg_items_length = friends_msg_items.size();
			JSONArray message_list = Globals.getJSONArray(data, "message");

			if (message_list != null && message_list.length() > 0) {
				for (int i = 0; i < message_list.length(); i++) {
					JSONObject item = Globals.getJSONObject(message_list, i);

					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("text1", Globals.getJSONString(item, "text1"));
					hm.put("text2", Globals.getJSONString(item, "text2"));
					hm.put("text3", Globals.getJSONString(item, "text3"));
					hm.put("img", Globals.getJSONString(item, "img"));
					hm.put("date", Globals.getJSONString(item, "date"));
					hm.put("type", Globals.getJSONString(item, "type"));
					hm.put("coupon_id", Globals.getJSONString(item, "coupon_id"));

					getImageToShowInStream(Globals.getJSONString(item, "img"),
							Globals.getJSONString(item, "type"),
							Globals.getJSONString(item, "text1"),
							Globals.getJSONString(item, "text2"),
							Globals.getJSONString(item, "text3"),
							Globals.getJSONString(item, "date"));

					if (currentTag == 1) {
						system_msg_items.add(system_msg_items_length + i, hm);
					} else if (currentTag == 2) {
						friends_msg_items.add(friends_msg_items_length + i, hm);
					}
				}

				// isLoading is cleared only when the page brought messages.
				if (currentTag == 1) {
					adapter_system.notifyDataSetChanged();
					system_isLoading = false;
				} else if (currentTag == 2) {
					adapter_friend.notifyDataSetChanged();
					friends_isLoading = false;
				}
			}

			// Started even when nothing was queued, so an empty queue still reaches onPostExecute
			// and dismisses the dialog shown by the scroll listener.
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute();
		} else {
			progressDialog.dismiss();
			return;
		}
	}

	/**
	 * Stores one response per stream type and page: the existing row for the pair is deleted
	 * first, so reloading a page replaces it. Returns 1 on success and 0 if anything throws,
	 * including opening the database.
	 */
	public int addEvent(String stream_type, String json_data, String page_num,
			String created_at) {
		int result = 0;

		try {
			SQLiteDatabase db = hktbo2o_database.getWritableDatabase();

			db.delete("stream_page", "stream_type = ? AND page_num = ?",
					new String[] { stream_type, page_num });

			ContentValues values = new ContentValues();

			values.put("stream_type", stream_type);
			values.put("json_data", json_data);
			values.put("page_num", page_num);
			values.put("created_at", created_at);

			db.insertOrThrow("stream_page", null, values);

			result = 1;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Queries the cached row for the active tab and its current page number, and
	 * startManagingCursor ties the cursor to this activity's lifecycle. For any other tab value
	 * the field keeps its previous cursor.
	 */
	private Cursor getFromLocal() {
		SQLiteDatabase db = hktbo2o_database.getReadableDatabase();

		if (currentTag == 1) {
			cursor = db.query("stream_page", FROM, WHERE, new String[] {
					"SYSTEM", system_page + "" }, null, null, ORDER_BY);
		} else if (currentTag == 2) {
			cursor = db.query("stream_page", FROM, WHERE, new String[] {
					"FRIENDS", friends_page + "" }, null, null, ORDER_BY);
		}

		startManagingCursor(cursor);

		return cursor;
	}

	/**
	 * Walks the remaining rows and keeps the last one whose json_data parses. An unparsable row
	 * leaves the previous value, and no rows gives null. Since addEvent keeps one row per page,
	 * this is normally that row.
	 */
	private JSONObject getJsonObject(Cursor cursor) {
		if (cursor == null) {
			return null;
		} else {
			JSONObject json = null;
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

	/**
	 * Returns column 1 of the last row, or "" for a null cursor or an empty result.
	 */
	private String getGCMKey(Cursor cursor) {
		if (cursor == null) {
			return "";
		} else {
			String key = "";
			while (cursor.moveToNext()) {
				try {
					key = cursor.getString(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return key;
		}
	}

	/**
	 * Information dialog whose only button closes it; built on this activity as context.
	 */
	public void alert_dialog(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Common_confirm, null).create();

		dialog.show();
	}

	/**
	 * Target sizes follow the 1080 reference with integer division: type 3 on a 720-wide screen
	 * gives 133 high by 186 wide, and other types 72 by 72. type must be an integer string or
	 * parseInt throws.
	 */
	private void getImageToShowInStream(String image_path, String type,
			String text1, String text2, String text3, String date) {
		float targeted_height = 0, targeted_width = 0;
		
		if (Integer.parseInt(type) == 3) {
			targeted_height = width * 200 / 1080;
			targeted_width = width * 280 / 1080;
		} else {
			targeted_height = width * 108 / 1080;
			targeted_width = width * 108 / 1080;
		}

		// The adapter item starts without a bitmap; updateImageTask later replaces it at the same
		// index.
		if (currentTag == 1) {
			streamList_system.add(new StreamListAdapter.StreamItem(image_path,
					type, text1, text2, text3, date, targeted_height,
					targeted_width, null));
		} else if (currentTag == 2) {
			streamList_friend.add(new StreamListAdapter.StreamItem(image_path,
					type, text1, text2, text3, date, targeted_height,
					targeted_width, null));
		}

		// The queue entry carries everything needed to rebuild the StreamItem, with the sizes
		// stored as strings that updateImageTask parses back.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("image_path", image_path);
		hm.put("type", type);
		hm.put("text1", text1);
		hm.put("text2", text2);
		hm.put("text3", text3);
		hm.put("date", date);
		hm.put("targeted_width", targeted_width + "");
		hm.put("targeted_height", targeted_height + "");
		stream_imagelist.add(hm);
	}

	/**
	 * Keeps the first bitmap stored under a key; later bitmaps for the same key are dropped.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			streamListImageCache.put(key, bitmap);
		}
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		return streamListImageCache.get(key);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		stream_process_stopped = true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Runs the full setup again, including a fresh load and progress dialog, each time the
		// activity returns from being stopped.
		onCreate(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Restarts the image chain cancelled by onPause, but only after a stop and while images
		// remain queued.
		if (stream_process_stopped && stream_imagelist.size() > 0) {
			downloadImageTask = new updateImageTask(mContext);
			downloadImageTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cancelled tasks get no onPostExecute, so no list is changed while the activity is
		// paused.
		if (loadSystemApiData != null) {
			loadSystemApiData.cancel(true);
		}

		if (loadFriendApiData != null) {
			loadFriendApiData.cancel(true);
		}

		if (loadSystemAdditionalApiData != null) {
			loadSystemAdditionalApiData.cancel(true);
		}

		if (loadFriendAdditionalApiData != null) {
			loadFriendAdditionalApiData.cancel(true);
		}

		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadSystemApiData != null) {
			loadSystemApiData.cancel(true);
		}

		if (loadFriendApiData != null) {
			loadFriendApiData.cancel(true);
		}

		if (loadSystemAdditionalApiData != null) {
			loadSystemAdditionalApiData.cancel(true);
		}

		if (loadFriendAdditionalApiData != null) {
			loadFriendAdditionalApiData.cancel(true);
		}

		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}

		// Closed after the tasks are cancelled, so no cancelled load goes on to write a page.
		hktbo2o_database.close();

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Scales the drawable's bitmap to an exact pixel size without filtering. Note the parameter
	 * order is height then width. A drawable that is not a BitmapDrawable throws
	 * ClassCastException.
	 */
	private Drawable resize(Drawable image, int height, int width) {
		Bitmap bitmapOrig = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrig, width,
				height, false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * value, when given, must be a Long or the cast throws; null sends 0.
	 */
	private void easyTrackerAction(String category, String action,
			String label, Object value) {
		long tracker_value = 0;
		if (value != null) {
			tracker_value = (Long) value;
		}

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent(category, action, label,
				tracker_value).build());
	}

	/**
	 * Fetches one page through Globals.getData on a background thread, with the parameters and API
	 * fixed at construction.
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
			// A task already cancelled returns null without sending a request.
			if (!isCancelled()) {
				return Globals.getData(mContext, api, params);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			// Routes by the tab active at completion, and closes the pull indicator whether or not
			// this load came from a refresh.
			if (currentTag == 1) {
				system_msg.onRefreshComplete();
				processDataGenLayout(jsonobj);
			} else if (currentTag == 2) {
				friends_msg.onRefreshComplete();
				processDataGenLayout(jsonobj);
			}
		}
	}

	/**
	 * Same fetch as GetDataTask, but the result is appended through
	 * processAdditionalDataGenLayout.
	 */
	private class GetAdditionalDataTask extends
			AsyncTask<String, Void, JSONObject> {
		List<NameValuePair> params;
		String api;

		public GetAdditionalDataTask(List<NameValuePair> params, String api) {
			this.params = params;
			this.api = api;
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			if (!isCancelled()) {
				return Globals.getData(mContext, api, params);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj) {
			if (currentTag == 1) {
				system_msg.onRefreshComplete();
				processAdditionalDataGenLayout(jsonobj);
			} else if (currentTag == 2) {
				friends_msg.onRefreshComplete();
				processAdditionalDataGenLayout(jsonobj);
			}
		}
	}

	/**
	 * Loads the bitmap for the head of stream_imagelist. onPostExecute then removes that head,
	 * stores the bitmap and starts a new instance for the next head, and the chain ends when the
	 * queue is empty.
	 */
	private class updateImageTask extends AsyncTask<String, Void, Bitmap> {
		private Context context;

		private updateImageTask(Context mcontext) {
			context = mcontext;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// The head is only read here; removal happens in onPostExecute on the main thread.
			if (((StreamActivity) context).stream_imagelist.size() != 0
					&& !isCancelled()) {
				HashMap<String, String> hm = ((StreamActivity) context).stream_imagelist
						.get(0);

				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");

				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double
						.parseDouble(targeted_height_str);

				String imagePath = hm.get("image_path");
				if (imagePath != null && !imagePath.equals("")) {
					// First source: the in-memory cache, rescaled to the item's target size.
					Bitmap icon = getBitmapFromMemCache(imagePath);

					if (icon != null) {
						icon = Bitmap.createScaledBitmap(icon,
								(int) targeted_width, (int) targeted_height,
								false);
						return icon;
					}

					String full_image_path = imagePath;

					InputStream instream = null;
					String file_name = "";

					if (currentTag == 1) {
						int lastStroke = full_image_path.lastIndexOf("/");

						file_name = full_image_path.substring(lastStroke + 1);
					} else if (currentTag == 2) {
						file_name = full_image_path.replace("http://", "");
						file_name = file_name.replace("/", "");
					}

					File path = Environment.getExternalStorageDirectory();
					File imagefile;

					if (currentTag == 2) {
						imagefile = new File(path, file_name + ".jpg" + "123");
					} else {
						imagefile = new File(path, file_name + "123");
					}

					// If the file exists but does not decode, decodeStream returns null,
					// createScaledBitmap throws, and the last catch leaves the method returning
					// null.
					try {
						icon = BitmapFactory
								.decodeStream(new FileInputStream(imagefile));
						return Bitmap.createScaledBitmap(icon,
								(int) targeted_width, (int) targeted_height,
								false);
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
						// not cached on storage yet, download it
						if (icon == null && connected) {
							try {
								HttpGet httprequest = new HttpGet(imagePath);
								HttpClient httpclient = new DefaultHttpClient();
								HttpResponse response = httpclient
										.execute(httprequest);
								HttpEntity entity = response.getEntity();
								BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
										entity);
								instream = bufHttpEntity.getContent();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (instream != null) {
								icon = BitmapFactory.decodeStream(instream);
								if (icon != null) {
									return Bitmap.createScaledBitmap(icon,
											(int) targeted_width,
											(int) targeted_height, false);
								}
							}
						} else {
							fnfe.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Null when the queue is empty, the task is cancelled, the path is blank or every
			// source failed; onPostExecute still dequeues the entry.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Dequeues the same entry the background step worked on.
			if (((StreamActivity) context).stream_imagelist.size() > 0) {
				HashMap<String, String> hm = ((StreamActivity) context).stream_imagelist
						.get(0);
				((StreamActivity) context).stream_imagelist.remove(0);

				String imagePath = hm.get("image_path");
				String type = hm.get("type");
				String text1 = hm.get("text1");
				String text2 = hm.get("text2");
				String text3 = hm.get("text3");
				String date = hm.get("date");
				String targeted_width_str = hm.get("targeted_width");
				String targeted_height_str = hm.get("targeted_height");

				double targeted_width = Double.parseDouble(targeted_width_str);
				double targeted_height = Double
						.parseDouble(targeted_height_str);

				// Replaces the adapter item at the counter index with one carrying the bitmap; if
				// that index is outside the list, set throws and the catch ignores it.
				if (bitmap != null) {
					try {
						if (currentTag == 1 && streamList_system.size() > 0) {
							streamList_system
									.set(downloadImageCounter_system,
											new StreamListAdapter.StreamItem(
													imagePath, type, text1,
													text2, text3, date,
													(float) targeted_height,
													(float) targeted_width,
													bitmap));

							adapter_system.notifyDataSetChanged();

							downloadImageCounter_system++;
						} else if (currentTag == 2 && streamList_friend.size() > 0) {
							streamList_friend
									.set(downloadImageCounter_friend,
											new StreamListAdapter.StreamItem(
													imagePath, type, text1,
													text2, text3, date,
													(float) targeted_height,
													(float) targeted_width,
													bitmap));

							adapter_friend.notifyDataSetChanged();

							downloadImageCounter_friend++;
						}
					} catch (Exception e) {

					}

					// Cached under the original URL. For tab 2 the name handed to WriteImageToFile
					// is the flattened URL plus ".jpg", the same base name doInBackground builds
					// before its suffix.
					addBitmapToMemoryCache(imagePath, bitmap);

					if (currentTag == 2) {
						imagePath = imagePath.replace("http://", "");
						imagePath = imagePath.replace("/", "");
						imagePath += ".jpg";
					}

					WriteImageToFile witf = new WriteImageToFile(imagePath,
							bitmap, "stream", context);
					witf.execute();
				} else if (currentTag == 1) {
					downloadImageCounter_system++;
				} else if (currentTag == 2) {
					downloadImageCounter_friend++;
				}
			}

			// Chains the next task; the progress dialog closes only when nothing remains queued.
			if (((StreamActivity) context).stream_imagelist.size() > 0) {
				downloadImageTask = new updateImageTask(context);
				downloadImageTask.execute();
			} else {
				progressDialog.dismiss();
			}
		}

	}
}
