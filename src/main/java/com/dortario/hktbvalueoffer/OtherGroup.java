/*
 * Hosts the screens of one tab as child activities and keeps their LocalActivityManager ids in a
 * static stack that child screens can reset. push starts an activity under a given id and shows
 * its window; pop destroys the top activity and shows the one beneath it. The back key and a
 * child's finish both lead to pop, except that a back press at the root (one entry or none) calls
 * closeAppProcess. closeAppProcess sends the user home, empties the shared image caches and every
 * group's stack, then ends the process.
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

public class OtherGroup extends ActivityGroup {
	/**
	 * Holds ids in push order, with the visible screen on top; it is public and static so child
	 * screens can clear it and push onto it.
	 */
	public static Stack<String> stack;
	/**
	 * These are filled from GlobalResources only inside closeAppProcess, and only so they can be
	 * emptied.
	 */
	private LruCache<String, Bitmap> cardbagListImageCache, couponImageCache,mainImageCache,
		categoryListImageCache, brandListImageCache, streamListImageCache, searchListImageCache, couponAddressImageCache, imageCache;
	private WeakHashMap<String, Bitmap> mMemoryCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the id stacks of the other tab groups; only the ids are dropped, and the
		// activities behind them are not destroyed here.
		if(MainActivityGroup.stack!=null){
			MainActivityGroup.stack.clear();
		}
		
		if(SearchGroup.stack!=null){
			SearchGroup.stack.clear();
		}
		
		if(CardbagActivityGroup.stack!=null){
			CardbagActivityGroup.stack.clear();
		}
		
		if(StreamGroup.stack!=null){
			StreamGroup.stack.clear();
		}
		
		if(OtherGroup.stack!=null){
			OtherGroup.stack.clear();
		}
		
		// A stack left over from an earlier instance was emptied above and is reused; a new one is
		// created only the first time.
		if(OtherGroup.stack==null)
			OtherGroup.stack = new Stack<String>();
		
		String output = Globals.genRandomString();
		// Seeds the stack with OtherActivity as the root screen under a random id.
		push(output, new Intent(this, OtherActivity.class));

	}
	
	

	

	@Override
	public void finishFromChild(Activity child) {
		pop();
	}
	

	

	@Override
	public void onBackPressed() {
		TabActivity parent = (TabActivity) this.getParent();
		final TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
		// The tab bar is made visible before navigating, whatever the current screen had done with
		// it.
		tabHost.setVisibility(View.VISIBLE);
		String current_name = this.getClass().getSimpleName();
		
		// getSimpleName reports the runtime class, so this test is true for OtherGroup itself and
		// false only for a subclass.
		if((stack.size() == 1 || stack.size() == 0) && current_name.equals("OtherGroup")){
			closeAppProcess();
		}else{
			pop();
		}		
	}
	


	public void push(String id, Intent intent) {
		// Callers pass a fresh Globals.genRandomString() id, so each push starts a new child; the
		// id is stacked after startActivity returns, and the child's decor view replaces the
		// group's content.
		final View view = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		stack.push(id);
		setContentView(view);
	}
	
	public void pop() {		
		 
		String current_name = this.getClass().getSimpleName();
		System.out.println("Current Name: " + current_name);


		// With ids [root, list, clause], the clause screen is destroyed and list is shown again;
		// with [root, list], the tab bar footer is reset first and root is shown.
		if (stack.size() > 1) {
			
			// Popping back to the root screen gives the tab bar its own footer again.
			if(stack.size() == 2){
				TabActivity parent = (TabActivity) this.getParent();
				TabWidget tabHost = (TabWidget) parent.findViewById(android.R.id.tabs);
				tabHost.setBackgroundResource(R.drawable.footer_bg_0);
			}				

			LocalActivityManager manager = getLocalActivityManager();
			// destroyActivity with finish true ends the child and removes it from the manager; the
			// same call pops its id, so peek then gives the screen to show.
			manager.destroyActivity(stack.pop(), true);
			System.out.println("stack.size(): " + stack.size());


			// If the manager no longer knows the new top id, nothing is redisplayed and the
			// current content stays.
			if(manager.getActivity(stack.peek())!=null){
				Intent lastIntent = manager.getActivity(stack.peek()).getIntent();
				
				final View view = getLocalActivityManager().startActivity(stack.peek(), lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

				setContentView(view);	
			}
			
			
		} else if((stack.size() == 1 || stack.size() == 0) && !current_name.equals("OtherGroup") ){
			String output = Globals.genRandomString();
			push(output, new Intent(this, MainActivity.class));


		} else if(current_name.equals("OtherGroup")){
			closeAppProcess();
		}

		
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means the group shows no options menu.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Handles the back key here and consumes it, so the key is not passed on to the hosting
		// TabActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void closeAppProcess(){
		// Brings up the home screen first, so the user leaves the app before the process is torn
		// down.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		// Each cache is fetched from the GlobalResources singleton and emptied, which drops the
		// bitmaps it holds.
		mMemoryCache = GlobalResources.getInstance().getResourceMemoryCache();
		mMemoryCache.clear();
		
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
		
		// Empties every tab group's id stack, so no group keeps entries from this session.
		if(MainActivityGroup.stack!=null){
			MainActivityGroup.stack.clear();
		}
		
		if(SearchGroup.stack!=null){
			SearchGroup.stack.clear();
		}
		
		if(CardbagActivityGroup.stack!=null){
			CardbagActivityGroup.stack.clear();
		}
		
		if(StreamGroup.stack!=null){
			StreamGroup.stack.clear();
		}
		
		if(OtherGroup.stack!=null){
			OtherGroup.stack.clear();
		}		
				
		this.finish();
        System.gc();
        // Ends the process with status 0.
        System.exit(0); // kills the process

		getParent().finish();

	}

}
