/*
 * Adapts a list of StreamItem rows for a list view, choosing among three row layouts from each
 * item's numeric type string. Every getView call inflates a fresh row instead of reusing
 * convertView. It then sizes images from the screen width through ScreenElementsSizeCalculation,
 * applies margins from dimension resources, fills in text and the bitmap, and alternates two
 * background colours by position. Type 3 rows show a large image with separate title, description,
 * remaining-limit and date fields. Types 1, 2, 4 and 5 show one joined description line, with a
 * square thumbnail for all of them except type 2, and any other type returns convertView as it was
 * passed in.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

public class StreamListAdapter extends BaseAdapter {
	private Activity activity;
	private List<StreamItem> data;
	/**
	 * Static, so every adapter instance shares it; each getView call reassigns it from the current
	 * activity.
	 */
	private static LayoutInflater inflater=null;
	/**
	 * Per-row working values kept as fields; each getView call overwrites them, so they hold only
	 * the most recently built row.
	 */
	private ImageView img;
	private ViewHolder holder;
	private float adjected_pixel=0,adjected_pixel_width=0,adjected_pixel_height=0;
	private int view_position=0;

	public StreamListAdapter(Activity activity, List<StreamItem> data) {
		this.activity = activity;
		this.data=data;
		inflater = (LayoutInflater)activity. getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the StreamItem itself, which getView casts back.
	 */
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is just the position, so ids shift when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Tag attached to each built row, recording its position and its thumbnail view.
	 */
	private static class ViewHolder {
		public ImageView thumbnail;
		public int position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		  
		view_position = position;
		
		StreamItem brand_to_display = (StreamItem) this.getItem(position);
		inflater = activity.getLayoutInflater();
		
		holder = new ViewHolder();

		// Parsed on every call; a non-numeric type string makes Integer.parseInt throw
		// NumberFormatException.
		int type = Integer.parseInt(brand_to_display.type); // Get row type
		
		/* Get pixel size */
		DisplayMetrics metrics = new DisplayMetrics();
		// The screen width in pixels is the base for every image size below.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);				
		int pixel_height = metrics.heightPixels;
		int pixel_width = metrics.widthPixels;		
		
		if(type == 3) {
			// A new row is inflated with no parent on every call, so any convertView passed in is
			// replaced.
			convertView = inflater.inflate(R.layout.stream_list_row_3, null);
			img = (ImageView) convertView.findViewById(R.id.stream_img_3);
			holder.position = position;			
			holder.thumbnail = img;	
			convertView.setTag(holder);
			// Even positions get opaque white and odd positions the second colour; for example,
			// position 3 uses 0xFFFDEFE2.
			int color = (position % 2 == 0 ? 0xFFFFFFFF : 0xFFFDEFE2) ;
			convertView.setBackgroundColor(color);

			// Both the 280 and the 200 are converted against the screen width, so the image size
			// follows the width alone, not the screen height.
			adjected_pixel_width = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(280, pixel_width,activity);
			adjected_pixel_height = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(200, pixel_width,activity);			

			// The layout params are changed in place and then cast to RelativeLayout params, which
			// relies on the image sitting in a RelativeLayout in stream_list_row_3.
			img.getLayoutParams().width = (int)adjected_pixel_width;
			img.getLayoutParams().height = (int)adjected_pixel_height;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
			int margin_left = (int) activity.getResources().getDimension(R.dimen.brand_activity_image_margin_left);
			int margin_top = (int) activity.getResources().getDimension(R.dimen.brand_activity_image_margin_top);
			int margin_bottom = (int) activity.getResources().getDimension(R.dimen.brand_activity_image_margin_bottom);
			lp.setMargins(margin_left,margin_top, 0, margin_bottom);
			img.setLayoutParams(lp);
			
			TextView title = (TextView)convertView.findViewById(R.id.stream_title_3);
			TextView description = (TextView)convertView.findViewById(R.id.stream_description_3);
			TextView limit = (TextView)convertView.findViewById(R.id.stream_limit_count_3);
			TextView remain_limit = (TextView)convertView.findViewById(R.id.stream_remain_limit_count_3);
			TextView date = (TextView)convertView.findViewById(R.id.stream_date_3);
			TextView useless = (TextView)convertView.findViewById(R.id.stream_useless_3);			
			
			int text_margin_left = (int) activity.getResources().getDimension(R.dimen.brand_activity_text_margin_left);
			int text_margin_top = (int) activity.getResources().getDimension(R.dimen.brand_activity_text_margin_top);
			int text_margin_top_for_limit = (int) activity.getResources().getDimension(R.dimen.brand_activity_text_margin_top_for_limit);

			RelativeLayout.LayoutParams llp_title = (RelativeLayout.LayoutParams) title.getLayoutParams();
			llp_title.setMargins(text_margin_left, text_margin_top, 0, 0);
			title.setLayoutParams(llp_title);		
			
			RelativeLayout.LayoutParams llp_description = (RelativeLayout.LayoutParams) description.getLayoutParams();
			llp_description.setMargins(text_margin_left, 0, 0, 0);
			description.setLayoutParams(llp_description);		
			
			// limit and remain_limit sit in a LinearLayout, so their params are cast differently
			// from those of title and description.
			LinearLayout.LayoutParams llp_limit_count = (LinearLayout.LayoutParams) limit.getLayoutParams();
			llp_limit_count.setMargins(text_margin_left, text_margin_top_for_limit, 0, 0);
			limit.setLayoutParams(llp_limit_count);		

			LinearLayout.LayoutParams llp_limit_remain = (LinearLayout.LayoutParams) remain_limit.getLayoutParams();
			llp_limit_remain.setMargins(text_margin_left, text_margin_top_for_limit, 0, 0);
			remain_limit.setLayoutParams(llp_limit_remain);		


			int text_margin_right_type_3 = (int) activity.getResources().getDimension(R.dimen.stream_activity_text_margin_right);
			RelativeLayout.LayoutParams llp_date = (RelativeLayout.LayoutParams) date.getLayoutParams();
			llp_date.setMargins(0, 0, text_margin_right_type_3, 0);
			date.setLayoutParams(llp_date);	
			
			// The pixel value from getDimension is passed to the one-argument setTextSize, which
			// reads it as a size in sp.
			int smallest_font_size = (int) activity.getResources().getDimension(R.dimen.brand_activity_smallest_font_size);
			
			title.setText(brand_to_display.text1);
			title.getPaint().setFakeBoldText(true);
			description.setText(brand_to_display.text2);
			remain_limit.setText(brand_to_display.text3);
			date.setTextSize(smallest_font_size);
			date.setText(brand_to_display.date);
			
			// A null bitmap leaves whatever image the layout defines.
			if(brand_to_display.bp != null){
				img.setImageBitmap(brand_to_display.bp);			
			}
			
			// The last text view gets a fixed pixel height from a dimension resource.
			int useless_margin = (int) activity.getResources().getDimension(R.dimen.brand_activity_useless_margin);
	           useless.setHeight(useless_margin);
	           
		}else if(type == 1 || type == 2 || type == 4 || type == 5) {
			
			// Type 2 rows look up no image view, so their holder keeps position 0 and a null
			// thumbnail.
			if(type == 2){
				convertView = inflater.inflate(R.layout.stream_list_row_1, null);				
			}else if(type == 1 || type == 4 || type == 5)
			{
				convertView = inflater.inflate(R.layout.stream_list_row_2, null);
				ImageView img = (ImageView) convertView.findViewById(R.id.stream_img_2);
				holder.position = position;			
				holder.thumbnail = img;				
			}
		
			convertView.setTag(holder);			
			
			
			int color = (position % 2 == 0 ? 0xFFFFFFFF : 0xFFFDEFE2) ;
			convertView.setBackgroundColor(color);
	
			/* Get object */
			TextView descriptions;
			TextView date;
			TextView useless;
			
			if(type == 2){
				descriptions = (TextView)convertView.findViewById(R.id.stream_descriptions_1);
				date = (TextView)convertView.findViewById(R.id.stream_date_1);
				useless = (TextView)convertView.findViewById(R.id.stream_useless_1);
			}else{
				descriptions = (TextView)convertView.findViewById(R.id.stream_descriptions_2);
				date = (TextView)convertView.findViewById(R.id.stream_date_2);
				useless = (TextView)convertView.findViewById(R.id.stream_useless_2);
			}
			
			int text_margin_left = (int) activity.getResources().getDimension(R.dimen.stream_activity_text_margin_left);
			int text_margin_top = (int) activity.getResources().getDimension(R.dimen.stream_activity_text_margin_top);
			int text_margin_right = (int) activity.getResources().getDimension(R.dimen.stream_activity_text_margin_right);
						
			RelativeLayout.LayoutParams llp_descriptions = (RelativeLayout.LayoutParams) descriptions.getLayoutParams();
			llp_descriptions.setMargins(text_margin_left, text_margin_top, 0, 0);
			descriptions.setLayoutParams(llp_descriptions);
			
			RelativeLayout.LayoutParams llp_date = (RelativeLayout.LayoutParams) date.getLayoutParams();
			llp_date.setMargins(0, 0, text_margin_right, 0);
			date.setLayoutParams(llp_date);
			
			int smallest_font_size = (int) activity.getResources().getDimension(R.dimen.brand_activity_smallest_font_size);
			// The three text fields are joined with no separator into one bold line; "A", "B" and
			// "C" give "ABC", and a null field is appended as the text "null".
			descriptions.setText(brand_to_display.text1+brand_to_display.text2+brand_to_display.text3);
			descriptions.getPaint().setFakeBoldText(true);
			date.setTextSize(smallest_font_size);
			date.setText(brand_to_display.date);
			
			if (type == 1 || type == 4 || type == 5) {

				ImageView img = (ImageView) convertView.findViewById(R.id.stream_img_2);
				// A 108 value converted against the screen width is used for both sides, so the
				// thumbnail is square.
				adjected_pixel = ScreenElementsSizeCalculation.convertPixelBaseOnWidth(108, pixel_width,activity);
				img.getLayoutParams().width = (int)adjected_pixel;
				img.getLayoutParams().height = (int)adjected_pixel;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
				int margin_left = (int) activity.getResources().getDimension(R.dimen.stream_activity_image_margin_left);
				int margin_top = (int) activity.getResources().getDimension(R.dimen.stream_activity_image_margin_top);
				int margin_bottom = (int) activity.getResources().getDimension(R.dimen.stream_activity_image_margin_bottom);
				lp.setMargins(margin_left,margin_top,0,margin_bottom);
				img.setLayoutParams(lp);			

				if(brand_to_display.bp != null){
					img.setImageBitmap(brand_to_display.bp);				
				}		
				
			}
			
			int useless_margin = (int) activity.getResources().getDimension(R.dimen.brand_activity_useless_margin);
	           useless.setHeight(useless_margin);
			
		}

		return convertView;
	}
	
    /**
     * Plain row record; getView needs type to hold an integer string and draws bp only when it is
     * not null.
     */
    static public class StreamItem{
    	public String image_path,type,text1,text2,text3,date;
    	public float width,height;
    	public Bitmap bp;
    	
    	/**
    	 * Takes height before width, the reverse of the field declaration order.
    	 */
    	StreamItem(String image_path, String type,String text1,String text2,String text3,String date,float height,
				 float width,Bitmap bp){

    		this.image_path = image_path;
    		this.type = type;
    		this.text1 = text1;
    		this.text2 = text2;
    		this.text3 = text3;
    		this.date = date;
    		this.width = width;
    		this.height = height;
    		this.bp = bp;
    	}
	}
    

    
  
}
