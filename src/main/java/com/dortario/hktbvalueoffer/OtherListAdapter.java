/*
 * Binds a list of maps to the rows of a settings-style list, showing each row's "item_name" in
 * black next to an arrow icon. Row 2 replaces the arrow with an on/off image that reflects the
 * notification flag given to the constructor. Row 3 replaces it with an image that shows whether a
 * stored Weibo access token is still valid. The token read for row 3 is kept in the public static
 * accessToken field.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.util.HashMap;
import java.util.List;

public class OtherListAdapter extends BaseAdapter {

	private Activity activity;
	private List<HashMap<String, Object>> aList;
	private LayoutInflater inflater = null;
	private int screenWidth;
	private WeiboAuth mWeibo;
	public static Oauth2AccessToken accessToken;
	/**
	 * Set only in the constructor, so the adapter must be rebuilt for row 2 to show a different
	 * notification state.
	 */
	private boolean notification_status;

	public OtherListAdapter(Activity activity,
			List<HashMap<String, Object>> aList, boolean status)
	{
		this.activity = activity;
		this.aList = aList;
		this.notification_status = status;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return this.aList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself as an Integer, not the row's map, so callers that need the
		// row data must read it from the list they passed in.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled convertView may come from another row, so its text and images are set again.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.activity_notification_list_view, null);
		}

		TextView text = (TextView) convertView.findViewById(R.id.tv_item);

		text.setText(this.aList.get(position).get("item_name").toString());
		text.setTextColor(Color.BLACK);

		ImageView arrow_btn = (ImageView) convertView.findViewById(R.id.other_activity_arrow_imageView1);
		// Every row starts from the arrow-only state, so positions 2 and 3 only have to switch on
		// their own image.
		arrow_btn.setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.other_activity_imageView1).setVisibility(View.GONE);
		convertView.findViewById(R.id.other_activity_login_out_imageView1).setVisibility(View.GONE);
		ImageView on_off_btn = null;
		
		if(position == 2)
		{
			arrow_btn.setVisibility(View.GONE);
			
			on_off_btn = (ImageView) convertView.findViewById(R.id.other_activity_imageView1);
			on_off_btn.setVisibility(View.VISIBLE);
			
			if(notification_status)
			{
				on_off_btn.setImageResource(R.drawable.setting_btn_on);
			}
			else
			{
				on_off_btn.setImageResource(R.drawable.setting_btn_off);
			}
		}
		
		if(position == 3)
		{
			arrow_btn.setVisibility(View.GONE);
			
			on_off_btn = (ImageView) convertView.findViewById(R.id.other_activity_login_out_imageView1);
			on_off_btn.setVisibility(View.VISIBLE);
			
			mWeibo = new WeiboAuth(activity, "YOUR_WEIBO_APP_KEY", 
					"http://hk.weibo.com/", "");
			// The token is read again each time row 3 is bound, so the switch follows the stored
			// token whenever the row is redrawn.
			accessToken = AccessTokenKeeper.readAccessToken(activity);
			
			String access_token = accessToken.getToken();
			
			// Logs only whether a token exists, never its value.
			System.out.println("accessToken in list: "
					+ (access_token == null || access_token.length() == 0 ? "none" : "set"));
			
			if(accessToken.isSessionValid())
			{
				on_off_btn.setImageResource(R.drawable.setting_btn_on);
			}
			else
			{
				on_off_btn.setImageResource(R.drawable.setting_btn_off);
			}
		}

		return convertView;
	}
}
