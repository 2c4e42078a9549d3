/*
 * Compresses a bitmap in the background and writes it to the root of external storage. The file
 * name comes from the last path segment of url, and that segment's extension picks PNG or JPEG.
 */
package com.dortario.hktbvalueoffer.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteImageToFile extends AsyncTask<Void, Void, Void> {

	protected String url = "";
	protected Bitmap img = null;
	protected String activity_name = "";
	protected String file_path = "";
	protected ProgressDialog pDialog;
	protected Context context;
	
	public WriteImageToFile(String url, Bitmap img, String activity_name){
		
		this.url = url;
		this.img = img;
		this.activity_name = activity_name;
	}
	public WriteImageToFile(String url, Bitmap img, String activity_name, Context context){
		
		this.url = url;
		this.img = img;
		this.activity_name = activity_name;
		this.context = context;
	}
	@Override
	protected Void doInBackground(Void... params) {
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		File path = Environment.getExternalStorageDirectory();
		if(!path.exists()){
			path.mkdirs();
		}
		
		int index_1 = url.lastIndexOf("/");
		int index_2 = url.lastIndexOf(".");
		
		String image_name = "";
		String image_type = "jpg";
		// Takes the whole last segment as the name and keeps "jpg" as the type when there is no
		// dot, when the dot comes before the last slash, or when the last slash is at index 0.
		if(index_1 == 0 || index_2== -1 || index_2 <= index_1){
			
			image_name = url.substring(index_1 + 1);
		}else{
			image_name = url.substring(index_1 + 1, index_2);
			image_type = url.substring(index_2 + 1);
		}
		
		// The file gets "123" appended after its extension, so the example above is written as
		// "b.png123".
		File imagefile = new File(path, image_name + "." + image_type + "123");
		
		// Only "png" and "PNG" produce PNG; every other type is written as JPEG at quality 85. PNG
		// ignores the quality argument.
		if(image_type.equals("jpg")){
			img.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		}else if(image_type.equals("png")){
			img.compress(Bitmap.CompressFormat.PNG, 85, bytes);
		}else if(image_type.equals("JPG")){
			img.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		}else if(image_type.equals("PNG")){
			img.compress(Bitmap.CompressFormat.PNG, 85, bytes);
		}else{
			img.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(imagefile);
			// The whole compressed image is held in memory and written in a single call.
			fOut.write(bytes.toByteArray());
			fOut.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			// A part-written file would be read back as the image; without it the readers download again.
			if (fOut != null)
				imagefile.delete();
		} finally {
			try {
				// Closing happens in finally, so the stream is released on both success and
				// failure.
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		return null;
	}
}
