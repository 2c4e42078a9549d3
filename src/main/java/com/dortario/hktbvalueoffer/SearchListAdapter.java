/*
 * Renders search results as list rows, each built from one SearchItem. A row shows a scaled
 * thumbnail, the item name in bold, the coupon name, an optional limit line and a download count.
 * getView inflates a new row on every call, sizes the thumbnail and text margins from the screen
 * width and dimension resources, and then fills in the texts. SearchItem holds the fields and
 * optional bitmap of one result. ViewHolder is attached to each row as its tag and holds the row's
 * position and thumbnail view.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.ScreenElementsSizeCalculation;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {

	private Activity activity;
	private List<SearchItem> data;
	/**
	 * Static, and replaced by the activity's inflater on every getView call, so all instances
	 * share whichever inflater was set last.
	 */
	private static LayoutInflater inflater = null;
	private ImageView img;
	private float adjected_pixel = 0.0f;
	private ViewHolder holder;
	private int view_position = 0;
	private int screenWidth;
	
	/**
	 * Static, so every adapter instance shares the last computed thumbnail size. getView
	 * recomputes both values on each call.
	 */
	private static float adjected_pixel_width = 0.0f;
	private static float adjected_pixel_height = 0.0f;
		
	public SearchListAdapter(Activity a, List<SearchItem> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{	
		this.view_position = position;
		
		inflater = activity.getLayoutInflater();
		holder = new ViewHolder();
		
		// convertView is ignored: every call inflates a fresh row, so nothing left over from a
		// recycled row has to be reset.
		View vi = inflater.inflate(R.layout.search_list_row, null);		
		img = (ImageView) vi.findViewById(R.id.search_img);		
		
		holder.position = position;
		holder.thumbnail = img;
		
        vi.setTag(holder);
        
        // Rows alternate backgrounds: even positions such as 0 and 2 are white, while odd ones
        // such as 3 get rgb(253, 239, 226).
        if (position % 2 == 0)
        {
            vi.setBackgroundColor(Color.WHITE);
        }
        else
        {
            vi.setBackgroundColor(Color.rgb(253, 239, 226));
        }
        
        // Scale the image size to the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeightInPixel = metrics.heightPixels;
        int deviceWidthInPixel = metrics.widthPixels;
        
        // Both sides pass through convertPixelBaseOnWidth with the device width as input, starting
        // from a base size of 280 by 200.
        adjected_pixel_width = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(280.0f, deviceWidthInPixel, activity);
        adjected_pixel_height = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(200.0f, deviceWidthInPixel, activity);
      
        img.getLayoutParams().width = (int) adjected_pixel_width;
        img.getLayoutParams().height = (int) adjected_pixel_height;
        
        // The cast assumes the thumbnail sits in a RelativeLayout in search_list_row. The two
        // limit text views further down must sit in a LinearLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
        
		int margin_left = (int) activity.getResources().getDimension(R.dimen.search_activity_image_margin_left);
		int margin_top = (int) activity.getResources().getDimension(R.dimen.search_activity_image_margin_top);
		int margin_bottom = (int) activity.getResources().getDimension(R.dimen.search_activity_image_margin_bottom);
		
		lp.setMargins(margin_left, margin_top, 0, margin_bottom);
		img.setLayoutParams(lp);
       
		TextView title = (TextView)vi.findViewById(R.id.search_title); 
		TextView description = (TextView)vi.findViewById(R.id.search_description);
		TextView limit = (TextView)vi.findViewById(R.id.search_limit_count);
		TextView remain_limit = (TextView)vi.findViewById(R.id.search_remain_limit_count);
		TextView useless = (TextView)vi.findViewById(R.id.search_useless);
        
		int text_margin_left = (int) activity.getResources().getDimension(R.dimen.search_activity_text_margin_left);
		int text_margin_top = (int) activity.getResources().getDimension(R.dimen.search_activity_text_margin_top);
		int text_margin_top_for_limit = (int) activity.getResources().getDimension(R.dimen.search_activity_text_margin_top_for_limit);
		
		RelativeLayout.LayoutParams llp_title = (RelativeLayout.LayoutParams) title.getLayoutParams();
		llp_title.setMargins(text_margin_left, text_margin_top, 0, 0);
		title.setLayoutParams(llp_title);
		
		RelativeLayout.LayoutParams llp_description = (RelativeLayout.LayoutParams) description.getLayoutParams();
		llp_description.setMargins(text_margin_left, 0, 0, 0);
		description.setLayoutParams(llp_description);
		
		LinearLayout.LayoutParams llp_limit_count = (LinearLayout.LayoutParams) limit.getLayoutParams();
		llp_limit_count.setMargins(text_margin_left, text_margin_top_for_limit, 0, 0);
		limit.setLayoutParams(llp_limit_count);
		
		LinearLayout.LayoutParams llp_limit_remain = (LinearLayout.LayoutParams) remain_limit.getLayoutParams();
		llp_limit_remain.setMargins(text_margin_left, text_margin_top_for_limit, 0, 0);
		remain_limit.setLayoutParams(llp_limit_remain);
        
        
        SearchItem nitem = (SearchItem) getItem(position);
		
        title.setText(nitem.name);
        title.getPaint().setFakeBoldText(true);
        description.setText(nitem.coupon_name);
        
        // coupon_type must be an integer string, because a null or non-numeric value makes
        // parseInt throw out of getView. Only type 2 shows the limit line; every other type hides
        // it.
        int coupon_type = Integer.parseInt(nitem.coupon_type);
        
        if(coupon_type == 2)
        {
	        String limit_text = "\u9650\u989d " + nitem.coupon_limit;
	        limit.setText(limit_text);
        }
        else
        {
        	limit.setVisibility(View.GONE);
        }
        
        String remain_limit_text = "\u5df2\u9886\u53d6 " + nitem.coupon_download_count;
        remain_limit.setText(remain_limit_text);
        
        // If the item has no bitmap, the row keeps whatever image the layout gives search_img.
        if(nitem.bp != null){
        	
        	img.setImageBitmap(nitem.bp);
        }        
        
        int useless_margin = (int) activity.getResources().getDimension(R.dimen.search_activity_useless_margin);
        
        useless.setHeight(useless_margin);
        
		return vi;
	}

    private static class ViewHolder 
    {
        public int position;
        public ImageView thumbnail;
    }
    
    /**
     * Plain holder for one search result. Its fields are public and getView reads them directly.
     */
    public static class SearchItem
    {
        public String id;
        public String name;
        public String coupon_name;
        public String image_path;
        public String coupon_type;
        public String coupon_limit;
        public String coupon_download_count;
        public float width;
        public float height;
        public Bitmap bp;
        
        /**
         * Watch the parameter order: height comes before width, and each value is stored in its
         * matching field.
         */
        SearchItem(String id, String name, String coupon_name, String image_path, String coupon_type, String coupon_limit, String coupon_download_count, float height, float width, Bitmap bp)
        {
            this.id = id;
            this.name = name;
            this.coupon_name = coupon_name;
            this.image_path = image_path;
            this.coupon_type = coupon_type;
            this.coupon_limit = coupon_limit;
            this.coupon_download_count = coupon_download_count;
            this.width = width;
            this.height = height;
            this.bp = bp;
        }
    
    }
}
