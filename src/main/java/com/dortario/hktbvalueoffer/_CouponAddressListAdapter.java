/*
 * Lists shop addresses and contact numbers from a list of string maps, one row per map. getView
 * inflates coupon_address_list_row each time and alternates two background colours by position. It
 * applies margins from dimension resources and fills the two text views from the "shop_address"
 * and "shop_contact" keys.
 */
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
		// Returns the position boxed as an Integer, not the map at that position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = activity.getLayoutInflater();
		// convertView is ignored, so each row is a fresh inflation with no parent.
		View view = inflater.inflate(R.layout.coupon_address_list_row, null);
		
		int color = (position % 2 == 0 ? 0xFFFFFFFF : 0xFFFDEFE2) ;
		view.setBackgroundColor(color);
		
		/* Get pixel size */
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);			
		  
			/* Get object */
			TextView location = (TextView)view.findViewById(R.id.coupon_address_location);
			TextView phone_num = (TextView)view.findViewById(R.id.coupon_address_phone);
			
			int text_margin_left = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_left);
			int text_margin_top = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_top);
			int text_margin_bottom = (int) activity.getResources().getDimension(R.dimen.address_activity_text_margin_bottom);
			
			// The location gets the top margin and the phone number the bottom margin, so together
			// they pad the row above and below.
			LinearLayout.LayoutParams llp_location = (LinearLayout.LayoutParams) location.getLayoutParams();
			llp_location.setMargins(text_margin_left, text_margin_top, 0, 0);
			location.setLayoutParams(llp_location);
			
			LinearLayout.LayoutParams llp_phone_num = (LinearLayout.LayoutParams) phone_num.getLayoutParams();
			llp_phone_num.setMargins(text_margin_left, 0, 0, text_margin_bottom);
			phone_num.setLayoutParams(llp_phone_num);

			HashMap<String, String> hm_shop = data.get(position);			
			
			location.setText(hm_shop.get("shop_address")); 
			// The address text is black and the phone number grey, set again on every row.
			location.setTextColor(Color.parseColor("#000000")); 
			phone_num.setText(hm_shop.get("shop_contact")); 
			phone_num.setTextColor(Color.parseColor("#848482")); 
	
			
		return view;
	}
}
