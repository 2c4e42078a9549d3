/*
 * Starts image downloads for a given ImageView without blocking the caller. Each load method
 * copies its arguments into finals and starts a plain Thread that runs a DownloadImageTask and
 * waits on its get(). DownloadImageTask scales and shows the image, and the thread then hands the
 * returned bitmap, with the URL and activity_name, to a WriteImageToFile task. loadImage_1 and
 * loadImage_2 place the image at the view's own position, while loadImage_3 passes x and y so the
 * task moves the view into a positioned container.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortario.hktbvalueoffer.GlobalResources;

public class DownloadImage{
	/**
	 * Passed to each WriteImageToFile so the write is tagged with the activity that asked for the
	 * image.
	 */
	private String activity_name="";
	/**
	 * Static, so every DownloadImage shares one reference; each constructor reassigns it from
	 * GlobalResources.
	 */
	public static LruCache<String, Bitmap> imageCache; // accessible to all activities
	public DownloadImage(String activity_name){
		this.activity_name=activity_name;
		imageCache= GlobalResources.getInstance().getResourceImageCache();
	}
	
	// load from left top
	public void loadImage_1(String url, int width, int height, ImageView imgview,final Context context){		
	      Bitmap savedImage = null;
	       
	      if(savedImage!=null){
	    	  Log.e("LOADIMG","NO Need load " + url);
	    	  if(width > 0 && height>0){
	    		  Bitmap resizedBitmap = Bitmap.createScaledBitmap(
	    				  savedImage, width, height, false);	    		  
	    		  Globals.setDimemsion(imgview, width, height);
	    		  imgview.setImageBitmap(resizedBitmap);
	    	  }else{
	    		  // width, height not available
	    		  imgview.setImageBitmap(savedImage);
	    	  }
	    	  
	      }else{
	    	  // download the image on a worker thread, then save it to file
	    	final int passed_width=width;
	      	final int passed_height=height;
	      	final ImageView passed_imgv=imgview;
	      	final String passed_url=url;
	    	final Context passed_context=context;
	    	  Log.e("LOADIMG","Need load " + url);
				  try{
				    	// A separate thread is needed because get() blocks until the download
				    	// ends; blocking here lets loadImage_1 return at once.
				    	Thread thread1 = new Thread(){
				    		@Override
				    		public void run() {
				    		    try {    		    	
				    		    	// get() returns doInBackground's bitmap, which is not scaled,
				    		    	// so WriteImageToFile receives the downloaded size, not width
				    		    	// x height; onPostExecute may run before or after this line.
				    		    	Bitmap bitmap = new DownloadImageTask(passed_width, passed_height, passed_imgv, passed_context).execute(passed_url).get();
				    				// Null when the HTTP request or decoding failed; nothing is
				    				// written then.
				    				if(bitmap!=null){
				    		    			WriteImageToFile witf= new WriteImageToFile(passed_url, bitmap, activity_name);
				    		    		    witf.execute();
				    				}
				    		    } catch (Exception e) {
				    		       // Interruption or a failed task from get() is only printed; the
				    		       // view stays as it was.
				    		       e.printStackTrace();
				    		    }  
				    		}
				    	  };
				    	  thread1.start();
				    }catch (Exception e) {
					       e.printStackTrace();
					}
			  }	
	}
	
	/**
	 * Same flow as loadImage_1; isCorner only chooses whether the task is built with its
	 * five-argument constructor.
	 */
	public void loadImage_2(final String url, final int width, final int height, final Context context, final ImageView imgview, final boolean isCorner){
		      Bitmap savedImage = null;
		      if(savedImage!=null){
		    	  Log.e("LOADIMG","NO Need load " + url);
		    	  Bitmap resizedBitmap = Bitmap.createScaledBitmap(
		    			  savedImage, width, height, false);
		    	  Globals.setDimemsion(imgview, width, height);
		    	  imgview.setImageBitmap(resizedBitmap);
		      }else{
		    	  // download the image on a worker thread, then save it to file
		    	final int passed_width=width;
		      	final int passed_height=height;
		      	final ImageView passed_imgv=imgview;
		      	final String passed_url=url;
		    	final Context passed_context=context;
		    	  Log.e("LOADIMG","Need load " + url);
		    	  if(isCorner){   
		    		  try{
		    			  Thread thread1 = new Thread(){
					    		@Override
					    		public void run() {
					    		    try {    		    	
					    		    	// Passes true so the task's isCorner field is set.
					    		    	Bitmap bitmap = new DownloadImageTask(passed_width, passed_height, passed_imgv, passed_context, true).execute(passed_url).get();
					    				if(bitmap!=null){
					    				    			WriteImageToFile witf= new WriteImageToFile(passed_url, bitmap, activity_name);
					    				    		    witf.execute();
					    				}
					    		    } catch (Exception e) {
					    		       e.printStackTrace();
					    		    }  
					    		}
                          	};
                          	thread1.start();
					    }catch (Exception e) {
						       e.printStackTrace();
						}
		    	 }else{
		    		 try{
				    	Thread thread1 = new Thread(){
				    		@Override
				    		public void run() {
				    		    try {    		    	
				    		    	Bitmap bitmap = new DownloadImageTask(passed_width, passed_height, passed_imgv, passed_context).execute(passed_url).get();
				    				if(bitmap!=null){
				    				    			WriteImageToFile witf= new WriteImageToFile(passed_url, bitmap, activity_name);
				    				    		    witf.execute();
				    				}
				    		    } catch (Exception e) {
				    		       e.printStackTrace();
				    		    }  
				    		}
                      	};
                      	thread1.start();
				    }catch (Exception e) {
					       e.printStackTrace();
		    		 }
		    	 }
		      }	
	}
	
	// load from center
	public void loadImage_3(final String url, final int width, final int height, final int x, final int y, final ImageView imgview,final Context context){		
		   		Bitmap savedImage  =  null;
		   		
		      if(savedImage!=null){
		    	  Log.e("LOADIMG","NO Need load " + url);
		    		  Bitmap resizedBitmap = Bitmap.createScaledBitmap(
		    				  savedImage, width, height, false);		    		
						RelativeLayout container = new RelativeLayout(context);// add a container
						Globals.setDimemsion(container, width, height, x, y); // set container demension
						RelativeLayout v = ((RelativeLayout) imgview.getParent());
						v.addView(container); // add container into parent
						v.removeView(imgview); // remove image_view
						container.addView(imgview); // add image_view into container
						Globals.setDimemsion(imgview, width, height);
						imgview.setImageBitmap(resizedBitmap);		    		  
		    	  
		      }else{
		    	  // download the image on a worker thread, then save it to file
		    	final int passed_width=width;
		      	final int passed_height=height;
		      	final ImageView passed_imgv=imgview;
		      	final String passed_url=url;
		    	final Context passed_context=context;
		    	final int x_value=x;
		    	final int y_value=y;
		    	  Log.e("LOADIMG","Need load " + url);
				  try{
				    	Thread thread1 = new Thread(){
				    		@Override
				    		public void run() {
				    		    try {    		    	
				    		    	// The six-argument constructor is the only one that sets the
				    		    	// margins.
				    		    	Bitmap bitmap = new DownloadImageTask(passed_width, passed_height, x_value, y_value,passed_imgv, passed_context).execute(passed_url).get();			    	
				    				if(bitmap!=null){
				    				    			WriteImageToFile witf= new WriteImageToFile(passed_url, bitmap, activity_name);
				    				    		    witf.execute();
				    				}
				    		    } catch (Exception e) {
				    		       e.printStackTrace();
				    		    }  
				    		}
                      	};
                      	thread1.start();
				    }catch (Exception e) {
					       e.printStackTrace();
					}
			  }	
	}
}
