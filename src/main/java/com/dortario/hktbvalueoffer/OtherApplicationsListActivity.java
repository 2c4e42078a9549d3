/*
 * Shows a grid of seven app icons, scaled to the screen width, each of which logs a Umeng event
 * and then opens a link through an ACTION_VIEW intent when tapped. onCreate first calls
 * layoutBeforeLoadData, which sizes the header banner, the icons, the footer shadow and the tab
 * bar background as fractions of a 1080-pixel-wide design. It then attaches a click listener to
 * each icon and to the back button. The screen runs inside OtherGroup, which itself sits in a
 * TabActivity, and both the tab bar lookup and the back button cast up through getParent, so it
 * must be started through that nesting. onResume and onPause feed Umeng session tracking.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class OtherApplicationsListActivity extends Activity {
	
	/**
	 * Set in layoutBeforeLoadData from GetDeviceDetails; width is the base of every size computed
	 * in this class.
	 */
	private int width, height;
	private Drawable dBackground;
	/**
	 * Scaled footer image, assigned inside layoutBeforeLoadData's try block and then used as the
	 * tab bar background; it stays null if that block throws before the footer is scaled.
	 */
	private Drawable dFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_other_applications_list);
		Globals.is_in_other = false;
		
		// Must run after setContentView because it looks up views of this layout; it sets every
		// icon image and the tab bar background before any listener exists.
		this.layoutBeforeLoadData();
		
		ImageView img1 = (ImageView) findViewById(R.id.other_app_imageView1);
		// All seven icon listeners follow the same steps: build an attribute map whose oid is the
		// icon's position (1 to 7), send it to Umeng as the event application_item_press, then
		// fire an ACTION_VIEW intent. The analytics call is wrapped so that a failure there is
		// only printed and the link still opens.
		img1.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "1");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// The system picks the app that handles this URI; if no app can, startActivity
				// throws ActivityNotFoundException, which nothing here catches.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp1&hl=zh_CN"));
				startActivity(browserIntent);
			}
		});
		
		ImageView img2 = (ImageView) findViewById(R.id.other_app_imageView2);
		img2.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "2");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp2&hl=zh_CN"));
				startActivity(browserIntent);				
			}
		});
		
		ImageView img3 = (ImageView) findViewById(R.id.other_app_imageView3);
		img3.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "3");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp3&hl=zh_CN"));
				startActivity(browserIntent);				
			}
		});
		
		ImageView img4 = (ImageView) findViewById(R.id.other_app_imageView4);
		img4.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "4");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp4&hl=zh_CN"));
				startActivity(browserIntent);				
			}
		});
		
		ImageView img5 = (ImageView) findViewById(R.id.other_app_imageView5);
		img5.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "5");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp5&hl=zh_CN"));
				startActivity(browserIntent);
			}
		});
		
		ImageView img6 = (ImageView) findViewById(R.id.other_app_imageView6);
		img6.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "6");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// Unlike the other six items, this one points at a web page rather than a store
				// listing, so it resolves to a browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.tourism-portal.example/china/plan-your-trip/travel-kit/mobile-apps.jsp"));
				startActivity(browserIntent);				
			}
		});
		
		ImageView img7 = (ImageView) findViewById(R.id.other_app_imageView7);
		img7.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
					HashMap<String, String> application_item = new HashMap<String, String>();
					application_item.put("Category", "otherappscreen");
					application_item.put("Action", "item_press");
					application_item.put("Label", "otherapp_item_1");
					application_item.put("oid", "7");
					MobclickAgent.onEvent(OtherApplicationsListActivity.this, "application_item_press", application_item);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp7&hl=zh_CN"));
				startActivity(browserIntent);			
			}
		});
		
		
		/* back to main */
		ImageView backButton = (ImageView) findViewById(R.id.other_app_back_to_main);

		// Empties the shared OtherGroup stack and pushes OtherActivity under a fresh random id, so
		// it becomes the only entry and the next back press in OtherGroup takes the root path.
		backButton.setOnClickListener( new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
					
				OtherGroup.stack.clear();
				final Intent intent = new Intent();
				intent.setClass(OtherApplicationsListActivity.this, OtherActivity.class);
				// The parent must be the OtherGroup that hosts this screen, otherwise this cast
				// throws ClassCastException.
				OtherGroup activityStack = (OtherGroup)getParent();
				String output = Globals.genRandomString();
				activityStack.push(output, intent);					
							
			}
		});
		

		
	}
	
	/**
	 * Scales each bitmap resource to a fixed fraction of the screen width, so the layout keeps the
	 * proportions of a 1080-pixel-wide design on any screen. It runs once from onCreate and writes
	 * dFooter, which then becomes the tab bar background.
	 */
	private void layoutBeforeLoadData(){
		height = GetDeviceDetails.getDeviceHeight(OtherApplicationsListActivity.this);
		width = GetDeviceDetails.getDeviceWidth(OtherApplicationsListActivity.this);
		
		/*  Header Banner  */
		Drawable bd = getResources().getDrawable(R.drawable.header_bg_0);
		// The arithmetic here is in int, so width * 178 is divided by 1080 and truncated before
		// the float conversion; a 720-pixel screen gives 128160 / 1080 = 118, not 118.67.
		float banner_height = width * 178/1080;
		float banner_width = width;		
		Drawable banner_drawable = resize( bd , (int) banner_height, (int) banner_width );
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.other_app_header_title);	
		rl.setBackgroundDrawable(banner_drawable);		
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		// An exception anywhere in this block, such as a non-bitmap drawable failing the cast in
		// resize, is printed and skips the rest of the block; icons already set keep their scaled
		// images and the later ones keep whatever the layout gave them.
		try{
			
			Drawable app_icon_1 = getResources().getDrawable(R.drawable.anotherapp_icon_1);
			Drawable app_icon_2 = getResources().getDrawable(R.drawable.anotherapp_icon_2);
			Drawable app_icon_3 = getResources().getDrawable(R.drawable.anotherapp_icon_3);
			Drawable app_icon_4 = getResources().getDrawable(R.drawable.anotherapp_icon_4);
			Drawable app_icon_5 = getResources().getDrawable(R.drawable.anotherapp_icon_5);
			Drawable app_icon_6 = getResources().getDrawable(R.drawable.anotherapp_icon_6);
			Drawable app_icon_7 = getResources().getDrawable(R.drawable.anotherapp_icon_7);
			
			// The cast to double keeps these divisions fractional, and the int casts at each
			// resize call then truncate them. On a 720-pixel screen the four values are 252.0,
			// 252.67, 216.0 and 215.33, which become 252, 252, 216 and 215.
			double menu_button_height_1 = (double) width * 378/1080;
			double menu_button_height_2 = (double) width * 379/1080;
			double menu_button_width_1 = (double) width * 324/1080;
			double menu_button_width_2 = (double) width * 323/1080;
			
			
			// Icons 1 to 3 take the first height and icons 4 to 7 the second; icons 2 and 5 take
			// the narrower width, all the others the wider one.
			Drawable resizdIcon1 = resize(app_icon_1, (int) menu_button_height_1,(int) menu_button_width_1);
			Drawable resizdIcon2 = resize(app_icon_2, (int) menu_button_height_1,(int) menu_button_width_2);
			Drawable resizdIcon3 = resize(app_icon_3, (int) menu_button_height_1,(int) menu_button_width_1);
			
			Drawable resizdIcon4 = resize(app_icon_4, (int) menu_button_height_2,(int) menu_button_width_1);
			Drawable resizdIcon5 = resize(app_icon_5, (int) menu_button_height_2,(int) menu_button_width_2);
			Drawable resizdIcon6 = resize(app_icon_6, (int) menu_button_height_2,(int) menu_button_width_1);
			Drawable resizdIcon7 = resize(app_icon_7, (int) menu_button_height_2,(int) menu_button_width_1);
			
			ImageView img1 = (ImageView) findViewById(R.id.other_app_imageView1);
			img1.setImageDrawable(resizdIcon1);
			
			ImageView img2 = (ImageView) findViewById(R.id.other_app_imageView2);
			img2.setImageDrawable(resizdIcon2);
			
			ImageView img3 = (ImageView) findViewById(R.id.other_app_imageView3);
			img3.setImageDrawable(resizdIcon3);
			
			
			ImageView img4 = (ImageView) findViewById(R.id.other_app_imageView4);
			img4.setImageDrawable(resizdIcon4);
			
			ImageView img5 = (ImageView) findViewById(R.id.other_app_imageView5);
			img5.setImageDrawable(resizdIcon5);
			
			ImageView img6 = (ImageView) findViewById(R.id.other_app_imageView6);
			img6.setImageDrawable(resizdIcon6);
			
			ImageView img7 = (ImageView) findViewById(R.id.other_app_imageView7);
			img7.setImageDrawable(resizdIcon7);
			
			
			
			Drawable fis_footer = getResources().getDrawable(R.drawable.footer_bg_0);
			// On a 1080-pixel screen the footer is 166 pixels tall; on a 720-pixel screen it is
			// 110.67, truncated to 110.
			double newFooterHeight = (double) width * 166/1080;
			int newFooterWidth = width;
			
			dFooter = resize(fis_footer, (int) newFooterHeight,newFooterWidth);			
			
			// The shadow strip is 37/1080 of the width: 24.67 on a 720-pixel screen, which becomes
			// 24.
			double shadow_height = (double) width * 37/1080;
			double shadow_width = width;
			
			Drawable resizedShadow = resize(getResources().getDrawable(R.drawable.footer_bg_shadow), (int) shadow_height,(int) shadow_width);
			ImageView img = (ImageView) findViewById(R.id.other_app_bg_shadow);
			img.setImageDrawable(resizedShadow);			
				
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		
		// Footer Background
		TabActivity parent = (TabActivity) this.getParent().getParent();
		final TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		// If the try block failed before the footer was scaled, dFooter is null and the tab bar is
		// left with no background.
		tabHost.setBackgroundDrawable(dFooter);		
		
		// Again int arithmetic: 54/1080 of the width, which is 36 pixels on a 720-pixel screen.
		float layout_margin_left = (width * 54)/1080 ;		
		
		ImageView iv_1 = (ImageView) findViewById(R.id.other_app_imageView1);
		ImageView iv_4 = (ImageView) findViewById(R.id.other_app_imageView4);
		ImageView iv_7 = (ImageView) findViewById(R.id.other_app_imageView7);

	    // These casts need the icons' parent in the layout to be a LinearLayout, or they throw
	    // ClassCastException. Only icons 1, 4 and 7 get the left margin, and writing the params
	    // back makes the view lay itself out again.
	    LinearLayout.LayoutParams lpp = (LinearLayout.LayoutParams)iv_1.getLayoutParams();
	    lpp.setMargins((int)layout_margin_left, 0, 0, 0);
	    iv_1.setLayoutParams(lpp);
	
	    LinearLayout.LayoutParams lpp_4 = (LinearLayout.LayoutParams)iv_4.getLayoutParams();
	    lpp_4.setMargins((int)layout_margin_left, 0, 0, 0);
	    iv_4.setLayoutParams(lpp_4);	
	    
	    LinearLayout.LayoutParams lpp_7 = (LinearLayout.LayoutParams)iv_7.getLayoutParams();
	    lpp_7.setMargins((int)layout_margin_left, 0, 0, 0);
	    iv_7.setLayoutParams(lpp_7);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.other_applications_list, menu);
		return true;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng counts a session between this call and the matching onPause call, so the two must
		// stay paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Takes height before width, the reverse of createScaledBitmap's order, and passes them in the
	 * library's order. The source must be a BitmapDrawable or the cast throws ClassCastException.
	 * With filtering off, scaling uses nearest-neighbour sampling, and the result wraps a newly
	 * created bitmap.
	 */
	private Drawable resize(Drawable image, int height, int width) {
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}	
	
	@SuppressWarnings("unused")
	private void easyTrackerAction(String category, String action, String label, Object value){
		long tracker_value = 0;
		if(value != null) {
			tracker_value = (Long) value;
		}
		
		EasyTracker easyTracker = EasyTracker.getInstance(OtherApplicationsListActivity.this);
		easyTracker.send(MapBuilder
		    .createEvent(category,    // Event category (required)
		                 action,      // Event action (required)
	                 	 label,       // Event label
		                 tracker_value )  // Event value
		                 .build()
		                 );
	}

}
