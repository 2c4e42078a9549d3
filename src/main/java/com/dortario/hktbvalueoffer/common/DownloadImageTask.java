/*
 * Downloads one image URL on an AsyncTask worker and shows it on the main thread. doInBackground
 * fetches the body with Apache HttpClient, buffers it and decodes a Bitmap, returning null on any
 * failure. onPostExecute scales it when both sizes are positive, then either sets it directly on
 * the ImageView or, when a margin is nonzero, moves the view into a new RelativeLayout container
 * placed at those margins.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	   protected int mWidth=0;
	   protected int mHeight=0;
	   /**
	    * Margins default to 0, so tasks built without them always take the direct path in
	    * onPostExecute.
	    */
	   protected int mLeftmargin=0;
	   protected int mTopmargin=0;
	   protected ImageView mImgview=null;
	   protected Context mContext=null;
	   /**
	    * Set only by the five-argument constructor.
	    */
	   boolean isCorner=false;

	   // load image from center
		public DownloadImageTask(int width, int height, int x, int y, ImageView imgv, Context context) {
		   mWidth=width;
		   mHeight=height;
		   mLeftmargin=x;
		   mTopmargin=y;
		   mImgview=imgv;
	       mContext=context;
	    }
		
		   // load image from left top coner
		   public DownloadImageTask(int width, int height, ImageView imgv, Context context) {
		       mWidth=width;
		       mHeight=height;
		       mImgview=imgv;
		       mContext=context;
		   }
		   
		  // load image from left top coner
		   public DownloadImageTask(int width, int height, ImageView imgv, Context context, boolean isCorner) {
		       mWidth=width;
		       mHeight=height;
		       mImgview=imgv;
		       mContext=context;
		       this.isCorner=isCorner;
		   }
	   /**
	    * Overwritten with params[0]; any further parameters are ignored.
	    */
	   private String url="";
	   @Override
	   protected Bitmap doInBackground(String ... params) {
		    url = params[0];
		    Bitmap icon = null;
			InputStream instream=null;
			try{			
				HttpGet httprequest = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httprequest);
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity reads the whole response into memory, so the stream handed to
				// the decoder no longer depends on the connection.
				BufferedHttpEntity bufhttpentity = new BufferedHttpEntity(entity);
				instream = bufhttpentity.getContent();
			}catch(Exception e){e.printStackTrace();}
		   // instream is null when the request threw, so decoding is skipped and null is returned.
		   if(instream!=null){
			    
					try{
						// decodeStream returns null for data it cannot decode.
						icon = BitmapFactory.decodeStream(instream);  
					}catch(Exception e){
						e.printStackTrace();
					}	
	
		       }
		    return icon;
	   }
	   
	   /**
	    * Runs on the main thread, so the view-tree changes below are made there.
	    */
	   protected void onPostExecute(Bitmap bitmap) {
		    if (bitmap != null) {
			    	// scaling needs a positive size; otherwise keep the original bitmap
			    	Bitmap result = (mWidth>0 && mHeight>0) ? Bitmap.createScaledBitmap(
		    				  bitmap, mWidth, mHeight, false) : bitmap;  		    	
		  		    	// Example: loadImage_3 with x=10, y=0 fails this test and takes the
		  		    	// container branch.
		  		    	if(mLeftmargin==0 && mTopmargin==0){
			  		    	if(mImgview!=null){
			  		    		if(mWidth>0 && mHeight>0){
			  		    			Globals.setDimemsion(mImgview, mWidth, mHeight);
			  		    		}		  		    		
								mImgview.setImageBitmap(result);
		  		    		}
			  		    		
		  		    	}else{
		  		    		RelativeLayout container = new RelativeLayout(mContext);// add a container		  		    	
				  		    if(mWidth>0 && mHeight>0){
				  		    	Globals.setDimemsion(container, mWidth, mHeight, mLeftmargin, mTopmargin); // set container demension
				  		    }		  		    	
							if(mImgview!=null){
								// The parent must be a RelativeLayout or the cast throws; the view
								// is removed before container.addView because a view that still
								// has a parent cannot be added to another.
								RelativeLayout v = ((RelativeLayout) mImgview.getParent());
								v.addView(container); // add container into parent
								v.removeView(mImgview); // remove image_view
								container.addView(mImgview); // add image_view into container
								
								if(mWidth>0 && mHeight>0){
									Globals.setDimemsion(mImgview, mWidth, mHeight);
								}
								mImgview.setImageBitmap(result);
							}		  		    	
		  		    }
			    	
			        handle_download_result(result);
		      }
	   }
	   private Bitmap handle_download_result(Bitmap bm){
		   return bm;
	   }   
	}
