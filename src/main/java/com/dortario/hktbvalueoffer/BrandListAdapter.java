/*
 * Feeds an expandable list in which each group row shows one coupon of a single brand, and that
 * group's only child lists the coupon's text lines as bullets. Group rows come from
 * coupon_arraylist by position, the title from the shared brand_general_details map, and the child
 * text from listDataChild in insertion order, so the two collections must line up by index.
 * getGroupView sizes the thumbnail from the screen width and starts an updateImageTask. That task
 * looks in BrandActivity's image cache, then in a file on external storage, then on the network,
 * and sets the bitmap only if the holder still carries the same position. Tapping the child's
 * button pushes CouponActivity onto the hosting MainActivityGroup's stack.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.AutoResizeTextView;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.ScreenElementsSizeCalculation;
import com.dortario.hktbvalueoffer.common.WriteImageToFile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BrandListAdapter extends BaseExpandableListAdapter {

	private static ArrayList<HashMap<String, String>> brand_list_imagelist;
	// 導入網絡連接檢測Class
	private static NetworkConnection nc;
	/**
	 * Set once in the constructor; updateImageTask reads it to decide whether it may fetch an
	 * image online when the local file is missing, so a connection gained later is not seen until
	 * a new adapter is built.
	 */
	private static Boolean connected;
	private static LayoutInflater inflater = null;
	private Drawable dLine;
	private AsyncTask<String, Void, Bitmap> brand_list_downloadImageTask;
	/**
	 * Thumbnail size in pixels, recomputed by every getGroupView call and shared by all instances;
	 * onPostExecute rescales a finished bitmap to whatever values are current when it runs.
	 */
	private static float adjected_pixel_width = 0, adjected_pixel_height = 0;

	private Activity activity;
	private ArrayList<HashMap<String, String>> brand_arraylist;
	/**
	 * Child text per group; its values are read in insertion order, so the n-th entry must belong
	 * to the n-th coupon in coupon_arraylist.
	 */
	private LinkedHashMap<HashMap<String, String>, String[]> listDataChild;
	private HashMap<String, String> brand_general_details;
	private ArrayList<HashMap<String, String>> coupon_arraylist;
	/**
	 * Passed on unchanged to CouponActivity as the QS_VALUE extra.
	 */
	private int qs_value = 0;
	private int view_position = 0;
	/**
	 * Holder of the most recently built group row; each getGroupView call replaces it and hands
	 * its own reference to the task it starts.
	 */
	private ViewHolder holder;
	private int screenWidth;
	private _DrawRectangle drawView;
	private ImageView img;

	/**
	 * Keeps references to the caller's collections rather than copies, so each getView call reads
	 * their current contents; the activity must be a MainActivityGroup for the child button to
	 * work.
	 */
	public BrandListAdapter(Activity activity,
			HashMap<String, String> brand_general_details,
			ArrayList<HashMap<String, String>> brand_arraylist,
			ArrayList<HashMap<String, String>> coupon_arraylist,
			LinkedHashMap<HashMap<String, String>, String[]> listDataChild,
			int qs_value) {
		this.activity = activity;
		this.brand_general_details = brand_general_details;
		this.brand_arraylist = brand_arraylist;
		this.coupon_arraylist = coupon_arraylist;
		this.listDataChild = listDataChild;
		this.qs_value = qs_value;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		brand_list_imagelist = new ArrayList<HashMap<String, String>>();

		// 實例化NetworkConnection類別
		nc = new NetworkConnection(activity);
		connected = nc.isConnectingToInternet();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Builds a list of all child arrays on every call and picks the group's entry by index;
		// childPosition is not used because each group has one child. Example: groupPosition 2
		// returns the third array inserted into listDataChild.
		return new ArrayList<String[]>(listDataChild.values())
				.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String[] childText = (String[]) getChild(groupPosition, childPosition);
		final int group_position = groupPosition;
		LayoutInflater infalInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call; the passed convertView is not reused.
		convertView = infalInflater.inflate(R.layout.brand_list_item, null);

		// Even groups get white and odd groups the tinted colour, the same rule getGroupView uses,
		// so a group and its child share a colour.
		if (groupPosition % 2 == 0) {
			convertView.setBackgroundColor(Color.WHITE);
		} else {
			convertView.setBackgroundColor(0xFFFDEFE2);
		}

		GetDeviceDetails.getDeviceHeight(activity);
		GetDeviceDetails.getDeviceWidth(activity);

		ImageView btnListChild = (ImageView) convertView
				.findViewById(R.id.brand_child_view_btn);
		btnListChild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> hmap = new HashMap<String, String>();
				// The coupon is looked up when the button is tapped, using the group position
				// captured when this child view was built.
				hmap = coupon_arraylist.get(group_position);
				// An analytics failure is caught here so the navigation below still runs.
				try {
					HashMap<String, String> brand_coupon = new HashMap<String, String>();
					brand_coupon.put("Category", "brandscreen");
					brand_coupon.put("Action", "item_press");
					brand_coupon.put("Label", "brand_couponpress_1");
					brand_coupon.put("oid", hmap.get("coupon_id"));
					MobclickAgent.onEvent(activity, "brand_coupon_press",
							brand_coupon);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setClass(activity, CouponActivity.class); 
				// coupon_id must parse as an int; a missing or non-numeric value throws
				// NumberFormatException before anything is pushed.
				intent.putExtra("COUPON_ID", Integer.parseInt(hmap.get("coupon_id")));
				intent.putExtra("QS_VALUE", qs_value);
				intent.putExtra("ACTIVITY", "BRAND");
				// The cast requires the adapter's activity to be a MainActivityGroup; push then
				// shows CouponActivity inside that group under a fresh random id.
				MainActivityGroup activityStack = (MainActivityGroup) activity;
				String randomString = Globals.genRandomString();
				activityStack.push(randomString, intent);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthPixels = metrics.widthPixels;

		TextView brand_tv = (TextView) convertView
				.findViewById(R.id.brand_child_list_textView);

		// 設定style（先修改外觀後才作設定text）
		brand_tv.setTextAppearance(activity,
				android.R.style.TextAppearance_Large);
		brand_tv.setTextColor(Color.parseColor("#484848"));

		StringBuilder sb = new StringBuilder();

		// Each line becomes a bullet followed by a newline, so {"A","B"} yields "•A\n•B\n"; an
		// empty array leaves the text empty.
		for (int l = 0; l < childText.length; l++) {
			sb = sb.append("\u2022");
			sb = sb.append(childText[l]).append('\n');
		}
		if (sb != null) {
			brand_tv.setText(sb);
		} else {
			brand_tv.setVisibility(View.GONE);
		}

		Drawable line = activity.getResources().getDrawable(
				R.drawable.dotted_3);
		View dividerView = convertView
				.findViewById(R.id.brand_child_divider);

		dividerView.setBackgroundDrawable(line);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Every group has exactly one child, which holds all of the group's text lines.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return coupon_arraylist.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return coupon_arraylist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Loads one coupon thumbnail off the UI thread. The strings passed to execute are not read;
	 * the path given to the constructor is used, while connected and the thumbnail size come from
	 * the adapter's static fields.
	 */
	private static class updateImageTask extends AsyncTask<String, Void, Bitmap> {
		private int mPosition;
		private ViewHolder mHolder;
		private int width, height;
		private ImageView imgview;
		private String imgPath;
		private Context context;

		public updateImageTask(int position, ViewHolder holder, int width,
				int height, String imgPath, ImageView imgview, Context context) {
			this.mPosition = position;
			this.mHolder = holder;
			this.width = width;
			this.height = height;
			this.imgPath = imgPath;
			this.imgview = imgview;
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			double targeted_width = (double) width;
			double targeted_height = (double) height;

			String imagePath = imgPath;
			Bitmap resized_img = null;

			// A null or empty path returns null, so onPostExecute sets nothing.
			if (imagePath != null && !imagePath.equals("")) {
				System.out
				.println("Image Path in Brand List Activity:" + imagePath);
				Bitmap icon = getBitmapFromMemCache(imagePath);

				if (icon != null) {
					System.out.println("Obtained From Cache....");
					// A cache hit is scaled to the width and height given at construction, and no
					// file or network access follows.
					resized_img = Bitmap.createScaledBitmap(icon,
							(int) targeted_width, (int) targeted_height, false);
				} else {
					// Find the image file name at first
					String full_image_path = imagePath;
					// The local file name is the last path segment; e.g. a path ending in
					// /img/a.jpg gives a.jpg, and the file read is a.jpg followed by "123" in the
					// external storage root.
					int lastStroke = full_image_path.lastIndexOf("/");

					String file_name = full_image_path.substring(lastStroke + 1);

					File path = Environment.getExternalStorageDirectory();
					Log.e("Read", path.toString() + " " + file_name + "123");
					File imagefile = new File(path, file_name + "123");
					try {
						FileInputStream fis = new FileInputStream(imagefile);

						// If the file exists but does not decode, createScaledBitmap receives null
						// and throws, and the generic catch below leaves the result null.
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						fis.close();

						resized_img = Bitmap.createScaledBitmap(bitmap,
								(int) targeted_width, (int) targeted_height,
								false);

						System.out.println("Get Image From Local!");

					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
						System.out.println("File Not Found Exception....");
						// Only a missing file leads online, and only if the constructor-time check
						// found a connection; resized_img and icon are both still null whenever
						// this line runs.
						if (resized_img == null && icon == null && connected) {
							System.out.println("Obtained From Online....");
							InputStream instream = null;

							try {
								HttpGet httprequest = new HttpGet(imagePath);

								HttpClient httpclient = new DefaultHttpClient();

								HttpResponse response = httpclient
										.execute(httprequest);

								HttpEntity entity = response.getEntity();

								// The entity is buffered so its content stays readable after the
								// connection manager is shut down two lines later.
								BufferedHttpEntity bufhttpentity = new BufferedHttpEntity(
										entity);

								instream = bufhttpentity.getContent();
								httpclient.getConnectionManager().shutdown();

							} catch (Exception e) {
								e.printStackTrace();
							}

							// A failed request leaves instream null, and a body that is no image
							// decodes to null, so the task returns null and onPostExecute does nothing.
							if (instream != null) {
								icon = BitmapFactory.decodeStream(instream);
								if (icon != null) {
									resized_img = Bitmap.createScaledBitmap(icon,
											(int) targeted_width,
											(int) targeted_height, false);
								}
							}

						} else {
							fnfe.printStackTrace();
						}

					} catch (IOException io) {
						io.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			
			return resized_img;
		}
		
		@Override
		protected void onPostExecute(Bitmap d) {
			// A loaded bitmap is stored in the shared cache and written to a file under "brand"
			// even when the row no longer shows this position.
			if (d != null) {
				addBitmapToMemoryCache(imgPath, d);
				WriteImageToFile witf = new WriteImageToFile(imgPath,
						d, "brand", context);
				witf.execute();
				// 檢查此item是否為原本位置，若不是不加入view出去
				if (mHolder.position == mPosition) {
					// Rescaled to the current static thumbnail size, which may differ from the
					// size the task was created with.
					Bitmap resized_img = Bitmap.createScaledBitmap(d,
							(int) adjected_pixel_width, (int) adjected_pixel_height, false);
					imgview.setImageBitmap(resized_img);
				}
			}
		}
	}

	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is kept; a second bitmap under the same key is dropped.
		if (getBitmapFromMemCache(key) == null) {
			BrandActivity.brandListImageCache.put(key, bitmap);
		}
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		// Reads the LruCache held by BrandActivity; returns null on a miss.
		return BrandActivity.brandListImageCache.get(key);
	}
	
	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView,
			ViewGroup parent) {

		view_position = position;
		inflater = activity.getLayoutInflater();
		// A new holder and a new row are created on every call; convertView is not reused.
		holder = new ViewHolder();
		View row = inflater.inflate(R.layout.brand_list_row, null);
		img = (ImageView) row.findViewById(R.id.brand_img);
		holder.position = position;
		holder.thumbnail = img;
		row.setTag(holder);

		if (position % 2 == 0) {
			row.setBackgroundColor(Color.WHITE);
		} else {
			row.setBackgroundColor(0xFFFDEFE2);
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		
		int heightPixels = metrics.heightPixels;
		int pixel_width = metrics.widthPixels;
		// The design sizes 280 and 200 are converted against the screen width in pixels; the
		// results set the thumbnail size here and the static size the image task uses.
		adjected_pixel_width = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(280, pixel_width, activity);
		adjected_pixel_height = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(200, pixel_width, activity);

		img.getLayoutParams().width = (int) adjected_pixel_width;
		img.getLayoutParams().height = (int) adjected_pixel_height;
		
		// These casts assume the image, title and description sit in a RelativeLayout and the two
		// limit views in a LinearLayout; a different parent in brand_list_row throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
		int margin_left = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_image_margin_left);
		int margin_top = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_image_margin_top);
		int margin_bottom = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_image_margin_bottom);
		lp.setMargins(margin_left, margin_top, 0, margin_bottom);
		img.setLayoutParams(lp);
		
		TextView title = (TextView) row.findViewById(R.id.brand_title);
		TextView description = (TextView) row
				.findViewById(R.id.brand_description);
		AutoResizeTextView limit = (AutoResizeTextView) row
				.findViewById(R.id.brand_limit_count);
		AutoResizeTextView remain_limit = (AutoResizeTextView) row
				.findViewById(R.id.brand_remain_limit_count);
		AutoResizeTextView useless = (AutoResizeTextView) row
				.findViewById(R.id.brand_useless);

		int text_margin_left = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_text_margin_left);
		int text_margin_top = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_text_margin_top);
		int text_margin_top_for_limit = (int) activity.getResources()
				.getDimension(R.dimen.brand_activity_text_margin_top_for_limit);

		RelativeLayout.LayoutParams llp_title = (RelativeLayout.LayoutParams) title.getLayoutParams();
		llp_title.setMargins(text_margin_left, text_margin_top, 0, 0);
		title.setLayoutParams(llp_title);

		RelativeLayout.LayoutParams llp_description = (RelativeLayout.LayoutParams) description
				.getLayoutParams();
		llp_description.setMargins(text_margin_left, 0, 0, 0);
		description.setLayoutParams(llp_description);

		LinearLayout.LayoutParams llp_limit_count = (LinearLayout.LayoutParams) limit
				.getLayoutParams();
		llp_limit_count.setMargins(text_margin_left, text_margin_top_for_limit,
				0, 0);
		limit.setLayoutParams(llp_limit_count);

		LinearLayout.LayoutParams llp_limit_remain = (LinearLayout.LayoutParams) remain_limit
				.getLayoutParams();
		llp_limit_remain.setMargins(text_margin_left,
				text_margin_top_for_limit, 0, 0);
		remain_limit.setLayoutParams(llp_limit_remain);

		HashMap<String, String> hmap = new HashMap<String, String>();
		// The title is the same brand name on every row; only the coupon fields change with
		// position.
		hmap = brand_general_details;

		HashMap<String, String> hmap_coupon = new HashMap<String, String>();
		hmap_coupon = coupon_arraylist.get(position);

		int smallest_font_size = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_smallest_font_size);

		title.setText(hmap.get("name"));
		title.getPaint().setFakeBoldText(true);
		description.setText(hmap_coupon.get("coupon_name"));

		// Both fields must be numeric strings. The limit line is hidden only when the type is not
		// 2 and the limit is zero or less; e.g. type 1 with limit 0 hides it, while type 2 with
		// limit 0 shows "限额 0".
		int coupon_type = Integer.parseInt(hmap_coupon.get("coupon_type"));
		int coupon_limit = Integer.parseInt(hmap_coupon.get("coupon_limit"));

		if (coupon_type != 2 && coupon_limit <= 0) {
			limit.setVisibility(View.GONE);
		} else {
			limit.setVisibility(View.VISIBLE);
			limit.setTextSize(smallest_font_size);
			limit.setText("限额 " + coupon_limit + " ");
		}

		remain_limit.setTextSize(smallest_font_size);
		// The download count is shown as stored; a missing key shows the text "null".
		remain_limit.setText("已领取  "
				+ hmap_coupon.get("coupon_download_count"));

		// Image loading starts only for a non-empty path; any exception from creating or starting
		// the task is swallowed and the row shows no image.
		if (hmap_coupon.get("coupon_imgpath") != null
				&& !hmap_coupon.get("coupon_imgpath").equals("")) {
			try {
				brand_list_downloadImageTask = new updateImageTask(view_position, holder, (int) adjected_pixel_width, (int) adjected_pixel_height, hmap_coupon.get("coupon_imgpath"), img, activity);
				brand_list_downloadImageTask.execute(hmap_coupon
						.get("coupon_imgpath"));
			} catch (Exception e) {
			}
		}

		int useless_margin = (int) activity.getResources().getDimension(
				R.dimen.brand_activity_useless_margin);
		useless.setHeight(useless_margin);

		GetDeviceDetails.getDeviceWidth(activity);
		
		Drawable line = activity.getResources().getDrawable(
				R.drawable.dotted_3);
		View dividerView = row
				.findViewById(R.id.brand_parent_divider);

		dividerView.setBackgroundDrawable(line);
		// The group's divider is hidden while it is expanded and the child row with its own
		// divider is shown below it.
		if(isExpanded)
			dividerView.setVisibility(View.INVISIBLE);
		else
		{
			dividerView.setVisibility(View.VISIBLE);
		}
		
		return row;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they do not stay tied to a coupon when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Pairs a row's position with its thumbnail view; it is set as the row's tag and given to the
	 * image task for its position check.
	 */
	private static class ViewHolder {
		public int position;
		public ImageView thumbnail;
	}

	/**
	 * Holds a bullet bitmap, its x and y offsets and a Paint created in the constructor.
	 */
	public class CustomView extends TextView {
		Bitmap bullet;
		int x_axis, y_axis;
		Bitmap mBitmap;
		Paint paint;

		public CustomView(Context context, Bitmap bullet, int x_axis, int y_axis) {
			super(context);
			this.bullet = bullet;
			this.x_axis = x_axis;
			this.y_axis = y_axis;
			paint = new Paint();
		}
	}

}
