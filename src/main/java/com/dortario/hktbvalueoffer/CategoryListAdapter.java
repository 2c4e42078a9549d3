/*
 * Builds rows for a list of CategoryItem entries. getView inflates a new category_list_row for
 * each position, gives its square image a width-based size and resource margins, sets the title
 * and description text, and alternates a white and a second background colour by position parity.
 * Two static helpers read and fill an image cache that is held as a static field of
 * CategoryActivity and keyed by string. The rows do not consult that cache themselves; each one
 * shows its item's bp directly.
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

public class CategoryListAdapter extends BaseAdapter {
	private Activity activity;
	@SuppressWarnings("unused")
	private int screenWidth;
	/**
	 * Each getView call overwrites it with the activity's inflater.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Side length of the square image, recomputed on every getView call.
	 */
	private float adjected_pixel = 0;
	/**
	 * These three fields are replaced by each getView call, so they only reflect the row built
	 * last.
	 */
	private ViewHolder holder;
	private ImageView img;
	private int view_position = 0;
	private List<CategoryItem> data;
	
	/**
	 * Set as each row's tag, pairing the row's position with its image view.
	 */
	private static class ViewHolder {
		public int position;
		public ImageView thumbnail;
    }
	
	public CategoryListAdapter(Activity activity, List<CategoryItem> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return data.size();
    }

	/**
	 * Data for one row; unlike CardbagItem, its constructor takes width before height.
	 */
	public static class CategoryItem {
		public String id;
		public String category_title;
		public String category_description;
		public String image_path;
		public float width;
		public float height;
		public Bitmap bp;

		CategoryItem(String id, String category_title, String category_description, String image_path, float width, float height, Bitmap bp){
			this.id = id;
			this.category_title = category_title;
			this.category_description = category_description;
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
		// Returns the position as the ID, so IDs change whenever items are inserted or removed.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		view_position = position;
		inflater = activity.getLayoutInflater();		
        holder=new ViewHolder();
        // Each call inflates a new row and leaves convertView unused; with a null parent, the
        // root's XML layout parameters are not applied.
        View vi = inflater.inflate(R.layout.category_list_row, null);
        img = (ImageView)vi.findViewById(R.id.img);
        
        holder.position = position; 
        holder.thumbnail = img;
        
        vi.setTag(holder);
        int anotherColorCode = 0xFFFDEFE2;
        // Parity picks the colour: position 4 gives 4 % 2 = 0, so that row is white, and position
        // 5 gets the second colour.
        vi.setBackgroundColor(position % 2 == 0 ? Color.WHITE : anotherColorCode);

        DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowHeight = dm.heightPixels;
		int windowWidth = dm.widthPixels;
		
		// One converted length serves as both the width and the height, so the image stays square
		// whatever the window width.
		adjected_pixel = ScreenElementsSizeCalculation.convertPixelBaseOnWidth((float)108, windowWidth, activity);
						
        img.getLayoutParams().width = (int) adjected_pixel;
        img.getLayoutParams().height = (int) adjected_pixel;
        
        // This cast requires the image to sit directly in a RelativeLayout in category_list_row,
        // or it throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();
        
        int margin_left = (int)activity.getResources().getDimension(R.dimen.category_activity_image_margin_left);
		int margin_top = (int)activity.getResources().getDimension(R.dimen.category_activity_image_margin_top);
		int margin_bottom = (int)activity.getResources().getDimension(R.dimen.category_activity_image_margin_bottom);
        
        // Only the right margin is fixed at zero; getDimension gives the other margins already in
        // pixels, and the int cast drops any fraction.
        lp.setMargins(margin_left, margin_top, 0, margin_bottom);	
        img.setLayoutParams(lp);
        
        TextView title = (TextView)vi.findViewById(R.id.title); // title
        TextView description = (TextView)vi.findViewById(R.id.description); // description
        TextView useless = (TextView)vi.findViewById(R.id.useless);
        
        int text_margin_left = (int)activity.getResources().getDimension(R.dimen.category_activity_text_margin_left);
        int text_margin_top = (int)activity.getResources().getDimension(R.dimen.category_activity_text_margin_top);
        int text_margin_top_for_limit = (int)activity.getResources().getDimension(R.dimen.category_activity_text_margin_top_for_limit);
        
        RelativeLayout.LayoutParams llp_title = (RelativeLayout.LayoutParams) title.getLayoutParams();
        // The title's left and top margins and the description's matching left margin keep both
        // texts aligned on one left edge.
        llp_title.setMargins(text_margin_left, text_margin_top, 0, 0);
        title.setLayoutParams(llp_title);
        
        RelativeLayout.LayoutParams llp_description = (RelativeLayout.LayoutParams) description.getLayoutParams();
        llp_description.setMargins(text_margin_left, 0, 0, 0);
        description.setLayoutParams(llp_description);
      
        CategoryItem category_items = (CategoryItem)getItem(position);
        title.setText(category_items.category_title);
        title.getPaint().setFakeBoldText(true);
        description.setText(category_items.category_description);
        // With no bitmap, the image view keeps whatever the layout gives it.
        if(category_items.bp!=null){
        	img.setImageBitmap(category_items.bp);
        }
        
        int useless_margin = (int)activity.getResources().getDimension(R.dimen.category_activity_useless_margin);
        // The useless view is given a fixed height in pixels from a dimension resource.
        useless.setHeight(useless_margin);
        
        return vi;
	}
	  
    /**
     * Stores a bitmap only when the key has no entry yet, so the first bitmap stored under a key
     * is kept and later calls with the same key change nothing.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
        	CategoryActivity.categoryListImageCache.put(key, bitmap);
        }
    }

    /**
     * Returns what the cache holds for the key; addBitmapToMemoryCache treats a null result as a
     * miss.
     */
    public static Bitmap getBitmapFromMemCache(String key) {
    	return CategoryActivity.categoryListImageCache.get(key);
    }
}
