/*
 * Adapter that builds one cell per Item for a two-column grid. Each cell shows the item's bitmap,
 * or a gray placeholder sized to half the grid width and the item's own height. It also shows the
 * item's description and dotted separator lines scaled to the cell.
 */
package com.dortario.hktbvalueoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MainGridView extends BaseAdapter {

	private List<Item> gridArray;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * width is the full grid width in pixels; each cell is half of it.
	 */
	private int width = 0, height = 0;

	public MainGridView(Context context, List<Item> gridArray, int w, int h) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.gridArray = gridArray;
		this.width = w;
		this.height = h;
	}

	@Override
	public int getCount() {
		return gridArray.size();
	}

	@Override
	public Object getItem(int i) {
		return gridArray.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View v = view;
		ImageView picture;
		TextView display_text;
		ImageView dotted_line;
		ImageView vertical_dotted_line;
		
		// Every call inflates a new row, so the recycled view passed in is never reused and no
		// state carries over between positions.
		v = inflater.inflate(R.layout.row_grid, viewGroup, false);
		
		v.setTag(R.id.gridview_image, v.findViewById(R.id.gridview_image));
		v.setTag(R.id.gridview_display_text, v.findViewById(R.id.gridview_display_text));
		v.setTag(R.id.gridview_dotted_line, v.findViewById(R.id.gridview_dotted_line));
		v.setTag(R.id.gridview_vertical_dotted_line, v.findViewById(R.id.gridview_vertical_dotted_line));
		
		picture = (ImageView) v.getTag(R.id.gridview_image);
		display_text = (TextView) v.getTag(R.id.gridview_display_text);
		dotted_line = (ImageView) v.getTag(R.id.gridview_dotted_line);
		vertical_dotted_line = (ImageView) v.getTag(R.id.gridview_vertical_dotted_line);
		
		Item item = (Item) getItem(i);
		double imageView_height = item.height;
		// Integer division happens before the conversion to double: a width of 721 gives 360.
		double imageView_width = width / 2;
		
		// The text gets a third of the cell height minus the top-margin dimension. For example, a
		// height of 300 with a 10px margin gives 90px.
		double real_textView_height = (imageView_height / 3) - context.getResources().getDimension(R.dimen.main_activity_subtext_margin_top);
		
		display_text.setHeight((int)real_textView_height);
		
		String full_name = item.description;
		
		// createBitmap throws if either size is 0, so item.height and width / 2 must each be at
		// least 1.
		Bitmap bm = Bitmap.createBitmap((int)imageView_width, (int)imageView_height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.GRAY);
		
		if (item.bp == null) {
			picture.setImageBitmap(bm);
		} else {
			picture.setImageBitmap(item.bp);
		}
		
		display_text.setText(full_name);
		
		Drawable horizontal_line = v.getResources().getDrawable(R.drawable.dotted_2);
		Drawable vertical_line = v.getResources().getDrawable(R.drawable.dotted_1);
		
		// resize takes height before width. The vertical line becomes 4px wide and as tall as the
		// cell; the horizontal line becomes 4px tall and as wide as the cell.
		Drawable resized_vertical_line = resize(vertical_line, (int)imageView_height, 4);
		Drawable resized_horizontal_line = resize(horizontal_line, 4, (int)imageView_width);
		
		dotted_line.setImageDrawable(resized_horizontal_line);
		// Only even positions, the left column, get the vertical line, so it sits between the two
		// columns.
		if (i % 2 == 0) {
			vertical_dotted_line.setImageDrawable(resized_vertical_line);
		}
		
		return v;
	}

	private Drawable resize(Drawable image, int height, int width) {
		// The drawable must be a BitmapDrawable or the cast throws; scaling is done without
		// filtering.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
		return new BitmapDrawable(context.getResources(), bitmapResized);
	}

	public static class Item {
		public String description;
		public String image_path;
		public float width, height;
		public Bitmap bp;

		/**
		 * Takes height before width, the reverse of the field order.
		 */
		Item(String description, String image_path, float height, float width, Bitmap bp) {
			this.description = description;
			this.image_path = image_path;
			this.width = width;
			this.height = height;
			this.bp = bp;
		}

	}
}
