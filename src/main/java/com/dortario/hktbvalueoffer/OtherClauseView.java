/*
 * Shows the terms page from a bundled HTML asset inside OtherGroup, with the same width-scaled
 * header banner, footer shadow and tab bar background used by the app list screen. Everything is
 * set up in onCreate. The tab bar is reached through two getParent calls, so the activity must run
 * inside OtherGroup under a TabActivity. The back button resets OtherGroup's shared stack to a
 * single OtherActivity entry.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;

public class OtherClauseView extends Activity {
	private WebView webView;
	private Drawable fis_bg;
	private int width = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.other_clause_view);
		Globals.is_in_other = false;
		
		// Every size below is a fraction of this width, taken from a 1080-pixel-wide design.
		width = GetDeviceDetails.getDeviceWidth(OtherClauseView.this);		
		// Fails with ClassCastException or NullPointerException unless the grandparent is the
		// hosting TabActivity.
		TabActivity parent = (TabActivity) this.getParent().getParent();
		final TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		

		/* back to main */
		ImageView backButton = (ImageView) findViewById(R.id.other_clause_back_to_main);
		
		backButton.setOnClickListener( new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
					
				// Emptying the stack before pushing leaves OtherActivity as the only entry, so the
				// next back press leaves the app. The screens of the emptied entries are destroyed.
				OtherGroup activityStack = (OtherGroup)getParent();
				for (String id : OtherGroup.stack) {
					activityStack.getLocalActivityManager().destroyActivity(id, true);
				}
				OtherGroup.stack.clear();
				final Intent intent = new Intent();
				intent.setClass(OtherClauseView.this, OtherActivity.class);
				String output = Globals.genRandomString();
				activityStack.push(output, intent);
							
			}
		});
		
		Drawable bd = getResources().getDrawable(R.drawable.header_bg_0);
		// Computed in int before the float conversion, so the result is truncated: 118 on a
		// 720-pixel screen.
		float banner_height = width * 178/1080;
		float banner_width = width;
		
		Drawable banner_drawable = resize( bd , (int) banner_height, (int) banner_width );
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.other_clause_header_title);	
		rl.setBackgroundDrawable(banner_drawable);
		

		
		
		/* Set up footer background */
		fis_bg = getResources().getDrawable(R.drawable.footer_bg_0);
		double newFooterHeight = (double) width * 166/1080;
		int newFooterWidth = width;
		
		// The footer is set on the shared tab bar directly, at 166/1080 of the width.
		Drawable draw_bg = resize(fis_bg, (int) newFooterHeight,newFooterWidth);
		tabHost.setBackgroundDrawable(draw_bg);
		
		
		double shadow_height = (double) width * 37/1080;
		double shadow_width = width;
		
		Drawable resizedShadow = resize(getResources().getDrawable(R.drawable.footer_bg_shadow), (int) shadow_height,(int)shadow_width);
		ImageView img = (ImageView) findViewById(R.id.other_clause_bg_shadow);		
		img.setImageDrawable(resizedShadow);
		

		
		webView = (WebView) findViewById(R.id.clause_webView1);
		webView.loadUrl("file:///android_asset/tnc.html");		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.other_clause_view, menu);
		return true;
	}
	
	/**
	 * The height comes before the width, reversed for createScaledBitmap; a drawable that is not a
	 * BitmapDrawable throws ClassCastException.
	 */
	private Drawable resize(Drawable image, int height, int width) {
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}	

}
