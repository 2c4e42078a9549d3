/*
 * Builds one row of address_list_row for each address map. The row shows shop_address in black and
 * shop_contact in grey, and its text margins come from dimension resources. Odd positions get a
 * light tint and even positions stay white. A new row is inflated on every call. getItem and
 * getItemId both return the position, so callers look the data up by index.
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

//Define Custom Address List Adapter
public class AddressListAdapter extends BaseAdapter {
	
	private Activity activity;
    /**
     * A static field that every getView call sets again from the activity.
     */
    private static LayoutInflater inflater=null;
    private ArrayList<HashMap<String, String>> data;

    
    public AddressListAdapter(Activity activity,ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    public int getCount() {
        // The list must be non-null; AddressActivity only creates this adapter with a non-empty
        // list.
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position as an Integer, not the map at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        inflater = activity.getLayoutInflater();
        View row;
        
        row = inflater.inflate(R.layout.address_list_row, null);
        
        //Insert Background color alternativly
       	int color = position%2!=0?Color.parseColor("#FDEFE2"):Color.WHITE;
       	
       	row.setBackgroundColor(color);

       	DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		
		//Address name
        TextView location = (TextView) row.findViewById(R.id.address_location);
        
        //Address phone number
        TextView phone_num=(TextView)row.findViewById(R.id.address_phone);
        
        int text_margin_left = (int)activity.getResources().getDimension(R.dimen.address_activity_text_margin_left);
		int text_margin_top = (int)activity.getResources().getDimension(R.dimen.address_activity_text_margin_top);
		int text_margin_bottom = (int)activity.getResources().getDimension(R.dimen.address_activity_text_margin_bottom);
		
		LinearLayout.LayoutParams llp_location = (LinearLayout.LayoutParams)location.getLayoutParams();
		llp_location.setMargins(text_margin_left, text_margin_top, 0, 0);
		location.setLayoutParams(llp_location);
		
		LinearLayout.LayoutParams llp_phone_num = (LinearLayout.LayoutParams)phone_num.getLayoutParams();
		llp_phone_num.setMargins(text_margin_left, 0, 0, text_margin_bottom);
		phone_num.setLayoutParams(llp_phone_num);
		

       	HashMap<String,String> hmap=new HashMap<String,String>();
       	// The row's data is the map at the same index the activity uses on click.
       	hmap=data.get(position);

       	System.out.println("__Position: " + position);

       	location.setText(hmap.get("shop_address"));
       	location.setTextColor(Color.parseColor("#000000"));
       	

       	phone_num.setText(hmap.get("shop_contact"));
       	phone_num.setTextColor(Color.parseColor("#848482"));
      
       	//Title Level: Number of Friends Are Downloading
       	if(hmap.get("download_friend_name")!=null&&hmap.get("download_friend_name").length()>0){

       		if(hmap.get("download_friend_number").length()>0&&Integer.parseInt(hmap.get("download_friend_number"))==0){

       			String remark_str=activity.getResources().getString(R.string.Coupon_friend_get_one);

       			remark_str.replace("#", hmap.get("download_friend_name"));

       		}else{

       			String remark_str=activity.getResources().getString(R.string.Coupon_friend_get);

       			remark_str=remark_str.replace("#1", hmap.get("download_friend_name"));

       			remark_str.replace("#2", hmap.get("download_friend_number"));

       		}

       	}

       	return row;

	}

}
