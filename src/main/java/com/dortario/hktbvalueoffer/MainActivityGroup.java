/*
 * Hosts one tab's screens as child activities inside a single window, keeping each child's id on a
 * static stack so Back can destroy the top child and show the one beneath it. onCreate empties
 * this stack and the sibling groups' stacks. It then pushes a first child picked from the
 * launching intent: a coupon screen when a coupon id arrives, otherwise MainActivity. push and pop
 * keep the stack in step with the children started by the LocalActivityManager; the Back key and a
 * child finishing itself both go through pop. closeAppProcess sends the user to the home screen,
 * empties the shared image caches and every stack, and ends the process.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TabWidget;

import com.dortario.hktbvalueoffer.common.Globals;

import java.util.Stack;
import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
public class MainActivityGroup extends ActivityGroup {
	/**
	 * Static, so it outlives any one instance and other classes clear it too. Each entry is the id
	 * a child was started under, with the shown child on top.
	 */
	public static Stack<String> stack;

	/**
	 * These fields only hold the shared caches fetched in closeAppProcess, which empties each one
	 * as soon as it is fetched.
	 */
	private WeakHashMap<String,Bitmap> mMemoryCache;
	private LruCache<String, Bitmap> imageCache;
	private LruCache<String, Bitmap> mainImageCache;
	private LruCache<String, Bitmap> categoryListImageCache;
	private LruCache<String, Bitmap> brandListImageCache;
	private LruCache<String, Bitmap> couponImageCache;
	private LruCache<String, Bitmap> cardbagListImageCache;
	private LruCache<String, Bitmap> streamListImageCache;
	private LruCache<String, Bitmap> searchListImageCache;
	private LruCache<String, Bitmap> addressListImageCache;
	private LruCache<String, Bitmap> couponAddressImageCache;
	
	/**
	 * Read from the launching intent; 0 and null mean no value was given.
	 */
	private int couponId = 0;
	private String activity = "";
	private Intent mainIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup the stack
		if (stack != null) {
			// A reused static stack may still hold ids from an earlier instance whose children
			// this group's LocalActivityManager never started, so it is emptied first.
			stack.clear();
		}
		
		if (SearchGroup.stack != null) {
			SearchGroup.stack.clear();
		}
		
		if (CardbagActivityGroup.stack != null) {
			CardbagActivityGroup.stack.clear();
		}
		
		if (StreamGroup.stack != null) {
			StreamGroup.stack.clear();
		}
		
		if (OtherGroup.stack != null) {
			OtherGroup.stack.clear();
		}
		
		// Created once; later instances reuse the emptied stack.
		if (stack == null) {
			stack = new Stack<String>();
		}
		
		couponId = getIntent().getIntExtra("COUPON_ID", 0);
		activity = getIntent().getStringExtra("ACTIVITY");

		// Example: COUPON_ID 42 with ACTIVITY "NOTIFICATION" opens the coupon tagged NOTIFICATION,
		// and the same id with ACTIVITY "" tags it BROWSER. A zero id, a missing ACTIVITY or any
		// other value opens MainActivity.
		if (couponId != 0 && activity != null && activity.equals("NOTIFICATION")) {
			Intent intent = new Intent();
			intent.setClass(getParent(), CouponActivity.class);
			intent.putExtra("COUPON_ID", couponId);
			intent.putExtra("ACTIVITY", "NOTIFICATION");
			
			// A fresh random id makes the LocalActivityManager start a new child rather than match
			// an existing one.
			final String output = Globals.genRandomString();
			push(output,intent);
		} else if (couponId != 0 && activity != null && activity.equals("")) {
			Intent intent = new Intent();
			intent.setClass(getParent(), CouponActivity.class);
			intent.putExtra("COUPON_ID", couponId);
			intent.putExtra("ACTIVITY", "BROWSER");
			
			final String output = Globals.genRandomString();
			push(output,intent);
		} else {
			final String output = Globals.genRandomString();
			push(output, new Intent(this, MainActivity.class));
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		// A child calling finish() ends up here, so only that child is removed and the group stays
		// open.
		pop();
	}

	@Override
	public void onBackPressed() {
		String current_name = this.getClass().getSimpleName();
		// With one entry or none, Back leaves the app. The simple-name check sends a subclass to
		// pop instead.
		if ((stack.size() == 1 || stack.size() == 0) && current_name.equals("MainActivityGroup")) {// The top Parent Class
			closeAppProcess();
		}
		else {
			pop();
		}
	}

	/**
	 * The child is started first and its id pushed afterwards, so the stack top always names the
	 * child whose decor view is shown.
	 */
	public void push(String id, Intent intent) {
		// Handle the back stack and intent for the last activity
		View view = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		// SubActivity ID
		stack.push(id);
		// Replace the view
		this.setContentView(view);
	}

	public void pop() {
		
		String current_name = this.getClass().getSimpleName();
		
		System.out.println("Current Name: " + current_name);
		
		// Example: with 3 entries the top child is destroyed, 2 remain, and the new top is started
		// again and shown.
		if (stack.size() > 1) {
			
			// Popping back to the root screen gives the tab bar its own footer again.
			if (stack.size() == 2) {
				// getParent() must be a TabActivity here, or the cast throws ClassCastException.
				TabWidget tw = (TabWidget) ((TabActivity) getParent()).findViewById(android.R.id.tabs);
				tw.setBackgroundResource(R.drawable.footer_bg_0);
			}

			LocalActivityManager mLocalActivityManager = getLocalActivityManager();
			
			// Popping before peeking makes peek return the screen beneath; true also finishes the
			// destroyed child.
			mLocalActivityManager.destroyActivity(stack.pop(), true);
			
			System.out.println("stack.size(): " + stack.size());
			
			// Restarting under the same id with the child's own intent brings back its view. If
			// the manager no longer holds that id, the current content stays.
			if (mLocalActivityManager.getActivity(stack.peek()) != null) {
				Intent intent = mLocalActivityManager.getActivity(stack.peek())
						.getIntent();
				View view = getLocalActivityManager().startActivity(stack.peek(), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				this.setContentView(view);
			}
			
		} else if ((stack.size() != 1 && stack.size() != 0) || current_name.equals("MainActivityGroup")) {
			if(current_name.equals("MainActivityGroup")){// The top Parent Class
				closeAppProcess();
			}
		} else {
			// switch to display all coupons
			final String output = Globals.genRandomString();
			// A subclass whose stack is down to one entry or none rebuilds its root by pushing a
			// fresh MainActivity.
			push(output, new Intent(this, MainActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean process = true;
		// Back is handled here and always reported as consumed; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		} else {
			process = super.onKeyDown(keyCode, event);
		}
		return process;
	}
	
	public void closeAppProcess(){
		// The home intent is started first, so the launcher is shown before the process ends.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
			 
		// Force to destroy the cache memory
		mMemoryCache = GlobalResources.getInstance().getResourceMemoryCache();
		// Each cache comes from the GlobalResources singleton; the weak map is cleared and every
		// LruCache evicted.
		mMemoryCache.clear();
			 
		// Force to destroy the cache memory
		imageCache = GlobalResources.getInstance().getResourceImageCache();
		imageCache.evictAll();

		mainImageCache = GlobalResources.getInstance().getResourceMainImageCache();
		mainImageCache.evictAll();
			 
		categoryListImageCache = GlobalResources.getInstance().getResourceCategoryListImageCache();
		categoryListImageCache.evictAll();

		brandListImageCache = GlobalResources.getInstance().getResourceBrandListImageCache();
		brandListImageCache.evictAll();

		couponImageCache = GlobalResources.getInstance().getResourceCouponImageCache();
		couponImageCache.evictAll();

		cardbagListImageCache = GlobalResources.getInstance().getResourceCardbagListImageCache();
		cardbagListImageCache.evictAll();

		streamListImageCache = GlobalResources.getInstance().getResourceStreamListImageCache();
		streamListImageCache.evictAll();

		searchListImageCache = GlobalResources.getInstance().getResourceSearchListImageCache();
		searchListImageCache.evictAll();

		couponAddressImageCache = GlobalResources.getInstance().getResourceCouponAddressImageCache();
		couponAddressImageCache.evictAll();

		addressListImageCache = GlobalResources.getInstance().getResourceAddressListImageCache();
		addressListImageCache.evictAll();
			 
		// Setup the stack
		if (stack != null) {
			stack.clear();
		}
		
		if (SearchGroup.stack != null) {
			SearchGroup.stack.clear();
		}
		
		if (CardbagActivityGroup.stack != null) {
			CardbagActivityGroup.stack.clear();
		}
		
		if (StreamGroup.stack != null) {
			StreamGroup.stack.clear();
		}
		
		if (OtherGroup.stack != null) {
			OtherGroup.stack.clear();
		}
			 
		MainActivityGroup.this.finish();
			 
		System.gc();
		System.exit(0);// Destroy the process
			 
		getParent().finish();
	}
}
