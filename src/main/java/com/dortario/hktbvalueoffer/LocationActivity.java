/*
 * Shows a map marker at the latitude and longitude passed in the intent, titled with the shop
 * address, under a header banner and shadow scaled to the screen width. The back button pops this
 * screen from the activity group named by the "ACTIVITY" extra. It expects to be nested in an
 * activity group that sits inside a TabActivity, and to receive numeric coordinate strings.
 */
package com.dortario.hktbvalueoffer;

import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.umeng.analytics.MobclickAgent;

public class LocationActivity extends FragmentActivity {
	
	private GoogleMap map;
	private LatLng LOCATION;
	private String latitude = "";
	private String longitude = "";
	private String shop_address = "";
	private String last_activity = "";
	private int width = 0;
	private Drawable bd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		// Get the tab widget
		TabActivity parent = (TabActivity) getParent().getParent();
	    TabWidget mTabs = (TabWidget) parent.findViewById(android.R.id.tabs);
	    
	    width = GetDeviceDetails.getDeviceWidth(this);
	    bd = getResources().getDrawable(R.drawable.header_bg_0);
	    
	    // The multiplication and division happen in int before conversion to float, so the
	    // fraction is lost: width 720 gives 128160 / 1080 = 118.
	    float banner_h = (width * 178) / 1080;
	    float banner_w = width;
	    Drawable banner = resize(bd, (int) banner_h, (int) banner_w);
	    RelativeLayout rl = (RelativeLayout)findViewById(R.id.location_header_title);
	    rl.setBackgroundDrawable(banner);
	    
	    // Dividing by 1080.0 keeps the fraction until the int cast: width 720 gives 26640 / 1080.0
	    // ≈ 24.67, truncated to 24.
	    double shadow_h = (width * 37) / 1080.0;
	    double shadow_w = width;
	    Drawable d2 = getResources().getDrawable(R.drawable.footer_bg_shadow);
	    Drawable shadow = resize(d2, (int) shadow_h, (int) shadow_w);
	    ImageView img = (ImageView)findViewById(R.id.location_bg_shadow);
	    img.setImageDrawable(shadow);
	    
	    
	    latitude = getIntent().getStringExtra("LATITUDE");
	    longitude = getIntent().getStringExtra("LONGITUDE");
	    shop_address = getIntent().getStringExtra("SHOP_ADDRESS");
	    last_activity = getIntent().getStringExtra("ACTIVITY");
	    // Double.parseDouble throws if an extra is missing or not numeric, so both extras are
	    // required.
	    double latitude_value = Double.parseDouble(latitude);
	    double longitude_value = Double.parseDouble(longitude);
	    LOCATION = new LatLng(latitude_value, longitude_value);
	    // Show the map
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // Without Play services, neither the map nor the back button's listener is set up.
	    if(status == ConnectionResult.SUCCESS) {
	    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		    map.addMarker(new MarkerOptions().position(LOCATION).title(shop_address));
		    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		    
		    // Centers on the shop at zoom level 16 (street level) with an animated move.
		    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(LOCATION, 16);
	        map.animateCamera(update);
		    
	        
	        ImageView backButton = (ImageView) findViewById(R.id.location_back_to_main);
	        backButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The extra selects which group class the parent is cast to and popped from.
	            	// "BARCODE" maps to OtherGroup, and an unmatched value does nothing.
	            	if(last_activity.equals("MAIN")) {
	            		MainActivityGroup activityStack = (MainActivityGroup) getParent();
		                activityStack.pop();
	            	} else if(last_activity.equals("CARDBAG")) {
	            		CardbagActivityGroup activityStack = (CardbagActivityGroup) getParent();
		                activityStack.pop();
	            	} else if(last_activity.equals("SEARCH")) {
	            		SearchGroup activityStack = (SearchGroup) getParent();
		                activityStack.pop();
	            	} else if(last_activity.equals("STREAM")) {
	            		StreamGroup activityStack = (StreamGroup) getParent();
		                activityStack.pop();
	            	} else if(last_activity.equals("BARCODE")) {
	            		OtherGroup activityStack = (OtherGroup) getParent();
		                activityStack.pop();
	            	}
	            }
	        });
	    }
	    
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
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
		// Paired with the onPause call below for Umeng's session tracking.
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Takes height before width, while createScaledBitmap takes width first. The drawable must be
	 * a BitmapDrawable or the cast throws. Scaling is done without filtering.
	 */
	private Drawable resize(Drawable image, int height, int width) {
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), width, height, false);
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
	
}
