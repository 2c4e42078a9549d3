/*
 * Builds an ImageView on the task's worker, tags it with tag, and loads a drawable from the file
 * path given as location. The view is sized through Globals.setDimemsion, so width and height are
 * scaled by Globals.ratio.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class LoadImageView extends AsyncTask<String, Void, ImageView>{
	
	protected String location = "";
	protected int tag = 0;
	protected int width = 0;
	protected int height = 0;
	protected String s_type = "";
	protected String s_target = "";
	protected Context mContext = null;
	
	public LoadImageView(String location, int tag, int width, int height, String s_type, String s_target, Context context){
		this.location = location; this.tag = tag; this.width = width; this.height = height;
		this.s_type = s_type; this.s_target = s_target; this.mContext = context;
	}

	@Override
	protected ImageView doInBackground(String... params) {
		
		// The execute arguments are ignored; every input comes from the constructor.
		ImageView imageview = new ImageView(mContext);
		imageview.setAdjustViewBounds(true);
		imageview.setTag(tag);
		
		try {
			String myJpgPath = location;

			BitmapDrawable d = new BitmapDrawable(mContext.getResources(), myJpgPath);
			//set width and height
			Globals.setDimemsion(imageview, width, height);
			//set image
			imageview.setImageDrawable(d);

		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return imageview;
	}
	
	@Override
	protected void onPostExecute(ImageView imageview) {
		// The finished view goes to handle_download_result, which returns it as is.
		handle_download_result(imageview);
	}
	
	private ImageView handle_download_result(ImageView imageview){
		return imageview;
	}
	
}
