package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one address row per map, read through the keys "shop_address" and "shop_contact".
 */
public class _CouponAddressListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater=null;
	
	public _CouponAddressListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data=data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the map, so callers must index the data list themselves.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = activity.getLayoutInflater();
		// A new row is inflated on every call; convertView is ignored.
		View view = inflater.inflate(R.layout.coupon_address_list_row, null);
		
		// Uses the same even and odd colour alternation as the stream list.
		int color = (position % 2 == 0 ? 0xFFFFFFFF : 0xFFFDEFE2) ;
		view.setBackgroundColor(color);
		
		/* Get pixel size */
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);			
		  
			/* Get object */
			TextView placeholder = (TextView)view.findViewById(R.id.coupon_address_location);
			TextView shop_title = (TextView)view.findViewById(R.id.coupon_address_phone);
			
			int text_margin_left = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_left);
			int text_margin_top = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_top);
			int text_margin_bottom = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_bottom);
			
			LinearLayout.LayoutParams llp_placeholder = (LinearLayout.LayoutParams) placeholder.getLayoutParams();
			llp_placeholder.setMargins(text_margin_left, text_margin_top, 0, 0);
			placeholder.setLayoutParams(llp_placeholder);
			
			LinearLayout.LayoutParams llp_shop_title = (LinearLayout.LayoutParams) shop_title.getLayoutParams();
			llp_shop_title.setMargins(text_margin_left, 0, 0, text_margin_bottom);
			shop_title.setLayoutParams(llp_shop_title);

			HashMap<String, String> brand_to_display = new HashMap<String, String>();
			brand_to_display = data.get(position);			
			
			// If a key is missing from the map, get returns null for it.
			placeholder.setText(brand_to_display.get("shop_address")); 
			placeholder.setTextColor(Color.parseColor("#000000")); 
			shop_title.setText(brand_to_display.get("shop_contact")); 
			shop_title.setTextColor(Color.parseColor("#848482")); 
	
			
		return view;
	}
}
