package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows a full-screen loading image, then opens IndexGroup after SPLASH_TIME_OUT milliseconds
 * (3000, i.e. 3 s).
 */
public class SplashScreen extends Activity {

	// Splash screen timer
	private static int SPLASH_TIME_OUT = 3000;
	
	private boolean notify = false;
	
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);
		
		Intent intent = getIntent();
		
		notify = intent.getBooleanExtra("NOTIFICATION", false);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
		
	  	int nDeviceWidth = getOrient.getWidth();
		int nDeviceHeight = getOrient.getHeight();
		
		Drawable dImage = getResources().getDrawable(R.drawable.loading);
		// This cast requires R.drawable.loading to be a bitmap drawable.
		Bitmap bitmapImage = ((BitmapDrawable) dImage).getBitmap();
		
		// Stretches the image to exactly the display size, so its aspect ratio is not kept; false
		// means no filtering.
		Bitmap resizedImage = Bitmap.createScaledBitmap(bitmapImage, nDeviceWidth, nDeviceHeight, false);

		Drawable d = new BitmapDrawable(getResources(), resizedImage);
		
		ImageView imgV = (ImageView)findViewById(R.id.imgLogo);
		imgV.setBackgroundDrawable(d);
	}
	
	private String first = "";
	
	@Override
	public void onStart() {
		
		Uri uri = getIntent().getData();
		
		if(uri != null)
		{
			String scheme = uri.getScheme();
		    System.out.println("scheme: " + scheme);
		    String host = uri.getHost();
		    System.out.println("host: " + host);
		    
		    if(scheme != null && host != null)
		    {
		    	if(scheme.equals("hktbo2o") && host.equals("coupon")) 
		    	{
		    		List<String> params = uri.getPathSegments();
		    		// A link with no path segment opens no coupon.
		    		first = params.size() > 0 ? params.get(0) : "";
		    		System.out.println("first: " + first);
		    		if(first != null)
		    		{
			    		// onStart runs each time the activity becomes visible and posts the delayed
			    		// start; onStop takes it back.
			    		handler.postDelayed(new Runnable() 
						{
					 
							@Override
							public void run()
							{
								// This method will be executed once the timer is over
								if(notify)
								{
									// Start your app main activity
									Intent i = new Intent(SplashScreen.this, IndexGroup.class);
									// This path forwards only COUPON_ID, not NOTIFICATION.
									i.putExtra("COUPON_ID", getCouponId());
									startActivity(i);
									
									// close this activity
									finish();
								}
								else
								{
									// Start your app main activity
									Intent i = new Intent(SplashScreen.this, IndexGroup.class);
									i.putExtra("COUPON_ID", getCouponId());
									startActivity(i);
									
									// close this activity
									finish();
								}
							}
						}, SPLASH_TIME_OUT);
		    		}
		    	}
		    }
		}
		else
		{
			// Without link data, the launching intent's NOTIFICATION flag is passed on to
			// IndexGroup.
			handler.postDelayed(new Runnable() 
			{
		 
				@Override
				public void run()
				{
					// This method will be executed once the timer is over
					if(notify)
					{
						// Start your app main activity
						Intent i = new Intent(SplashScreen.this, IndexGroup.class);
						i.putExtra("NOTIFICATION", true);
						startActivity(i);
						
						// close this activity
						finish();
					}
					else
					{
						// Start your app main activity
						Intent i = new Intent(SplashScreen.this, IndexGroup.class);
						i.putExtra("NOTIFICATION", false);
						startActivity(i);
						
						// close this activity
						finish();
					}
				}
			}, SPLASH_TIME_OUT);
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}
	
	/**
	 * The coupon id of the link, or 0 (no coupon) when its first path segment is not a number.
	 */
	private int getCouponId() {
		try {
			return Integer.parseInt(first);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
