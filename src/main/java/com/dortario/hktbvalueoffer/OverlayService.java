/*
 * Puts a full-screen translucent red layer over other apps for as long as the service runs, and
 * logs each touch on it without consuming the touch. The layer is added to the WindowManager in
 * onCreate and removed in onDestroy. onBind returns null, so the service can only be started, not
 * bound.
 */
package com.dortario.hktbvalueoffer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class OverlayService extends Service{

	LinearLayout oView;

	@Override
	public IBinder onBind(Intent paramIntent)
	{
		System.out.println("HIHIHI!!!");
		
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.oView = new LinearLayout(this);
		// ARGB colour: alpha 0x88 makes the red layer partly see-through.
		this.oView.setBackgroundColor(0x88ff0000);
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    ViewGroup.LayoutParams.MATCH_PARENT, 
			    ViewGroup.LayoutParams.MATCH_PARENT,
			    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    PixelFormat.TRANSLUCENT);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.addView(oView, params);

		this.oView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				System.out.println("hello!!!");
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(this.oView != null){
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this.oView);
		}
	}
}
