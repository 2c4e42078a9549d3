/*
 * Supplies list rows for a list of CardbagItem entries. getCount and getItem read the list passed
 * to the constructor, which is kept as the caller's own list, so later changes to it show up in
 * the next getView call. getView inflates a fresh cardbag_list_row for each position, sizes and
 * places the row's image and text from the window width and from dimension resources, and fills in
 * the item's name, coupon name and bitmap. Rows alternate between white and a second colour
 * according to whether the position is even or odd.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.ScreenElementsSizeCalculation;

import java.util.List;

public class CardbagListAdapter extends BaseAdapter {
	private Activity activity;
	@SuppressWarnings("unused")
	private int screenWidth;
	/**
	 * The constructor sets it, and every getView call replaces it with the activity's inflater.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Target image width and height in pixels, recomputed on every getView call, so only the
	 * values for the row built last remain here.
	 */
	private float adjected_pixel_width = 0;
	private float adjected_pixel_height = 0;
	/**
	 * holder, img and view_position are also overwritten by each getView call, so they describe
	 * only the most recently built row.
	 */
	private ViewHolder holder;
	private ImageView img;
	
	private int view_position = 0;
	
	private List<CardbagItem> data;
	
	/**
	 * Attached to each row as its tag, recording that row's position and its image view.
	 */
	private static class ViewHolder {
		public int position;
		public ImageView thumbnail;
    }
	
	public CardbagListAdapter(Activity activity, List<CardbagItem> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return data.size();
    }

	/**
	 * One row's data; bp is the bitmap shown in the row, and when it is null the row keeps
	 * whatever image its layout defines.
	 */
	public static class CardbagItem {
		public String id;
		public String name;
		public String coupon_name;
		public String image_path;
		public float width;
		public float height;
		public Bitmap bp;

		/**
		 * Takes height before width, the reverse of the field order, so callers must pass the two
		 * sizes in this order.
		 */
		CardbagItem(String id, String name, String coupon_name, String image_path, float height, float width, Bitmap bp) {
			this.id = id;
			this.name = name;
			this.coupon_name = coupon_name;
			this.image_path = image_path;
			this.width = width;
			this.height = height;
			this.bp = bp;
    	}
    }
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the ID, so IDs shift when items are inserted or removed.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		view_position = position;
		inflater = activity.getLayoutInflater();		
        holder=new ViewHolder();
        // A new row is inflated on every call and convertView is not reused; inflating without a
        // parent also means the row root's layout parameters from XML are not applied.
        View vi = inflater.inflate(R.layout.cardbag_list_row, null);
        img = (ImageView)vi.findViewById(R.id.cardbag_img);
        
        holder.position = position; 
        holder.thumbnail = img;
        
        vi.setTag(holder);
        int anotherColorCode = 0xFFFDEFE2;
        // Even positions are white and odd ones take the other colour: position 3 gives 3 % 2 = 1,
        // so that row uses the second colour.
        vi.setBackgroundColor(position % 2 == 0 ? Color.WHITE : anotherColorCode);

        DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowHeight = dm.heightPixels;
		int windowWidth = dm.widthPixels;
		
		// The 280 and 200 base values go through the same width-based conversion, so the image
		// height follows the screen width, not the screen height.
		adjected_pixel_width = ScreenElementsSizeCalculation.convertPixelBaseOnWidth((float)280, windowWidth, activity);
		adjected_pixel_height = ScreenElementsSizeCalculation.convertPixelBaseOnWidth((float)200, windowWidth, activity);
						
        // Casting to int truncates, so a converted size of 133.7 pixels becomes 133.
        img.getLayoutParams().width = (int) adjected_pixel_width;
        img.getLayoutParams().height = (int) adjected_pixel_height;
        
        // This cast needs the image's parent in the row layout to be a RelativeLayout; otherwise
        // it throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
        
        int margin_left = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_image_margin_left);
		int margin_top = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_image_margin_top);
		int margin_bottom = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_image_margin_bottom);
        
        // The right margin stays zero, while the left, top and bottom margins come from dimension
        // resources, which getDimension returns in pixels for the current screen.
        lp.setMargins(margin_left, margin_top, 0, margin_bottom);	
        img.setLayoutParams(lp);
        
        TextView title = (TextView)vi.findViewById(R.id.cardbag_title); // title
        TextView description = (TextView)vi.findViewById(R.id.cardbag_description); // description
        TextView useless = (TextView)vi.findViewById(R.id.cardbag_useless);
        
        int text_margin_left = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_text_margin_left);
        int text_margin_top = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_text_margin_top);
        int text_margin_top_for_limit = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_text_margin_top_for_limit);
        
        RelativeLayout.LayoutParams llp_title = (RelativeLayout.LayoutParams) title.getLayoutParams();
        // The title gets left and top margins and the description only the same left margin, so
        // both texts start at the same left edge.
        llp_title.setMargins(text_margin_left, text_margin_top, 0, 0);
        title.setLayoutParams(llp_title);
        
        RelativeLayout.LayoutParams llp_description = (RelativeLayout.LayoutParams) description.getLayoutParams();
        llp_description.setMargins(text_margin_left, 0, 0, 0);
        description.setLayoutParams(llp_description);
      
        CardbagItem cardbag_item = (CardbagItem)getItem(position);
        title.setText(cardbag_item.name);
        // Fake bold draws the title heavier without needing a bold typeface.
        title.getPaint().setFakeBoldText(true);
        description.setText(cardbag_item.coupon_name);
        if(cardbag_item.bp!=null){
        	img.setImageBitmap(cardbag_item.bp);
        }
        
        int useless_margin = (int)activity.getResources().getDimension(R.dimen.cardbag_activity_useless_margin);
        // The useless view's height, in pixels, is taken from a dimension resource.
        useless.setHeight(useless_margin);
        
        return vi;
	}
}
