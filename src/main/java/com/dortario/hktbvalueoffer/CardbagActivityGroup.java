/*
 * Hosts the card-bag tab as a stack of child activities run by a LocalActivityManager, with the
 * ids of started activities kept in a static stack. onCreate empties the static stacks of all five
 * tab groups and starts CardbagActivity as the root. push starts an activity under a random id and
 * shows its window, and pop destroys the top one and shows the one beneath it. Back at the root
 * calls closeAppProcess, which opens the home screen, empties every shared image cache from
 * GlobalResources and all tab stacks, and ends the process.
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

public class CardbagActivityGroup extends ActivityGroup
{
	/**
	 * Public and static, so it outlives any one instance; onCreate clears it rather than replacing
	 * it.
	 */
	public static Stack<String> stack;
	private WeakHashMap<String, Bitmap> mMemoryCache;
	private LruCache<String, Bitmap> imageCache;
	private LruCache<String, Bitmap> mainImageCache;
	private LruCache<String, Bitmap> categoryListImageCache;
	private LruCache<String, Bitmap> brandListImageCache;
	private LruCache<String, Bitmap> couponImageCache;
	private LruCache<String, Bitmap> cardbagListImageCache;
	private LruCache<String, Bitmap> streamListImageCache;
	private LruCache<String, Bitmap> searchListImageCache;
	private LruCache<String, Bitmap> couponAddressImageCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Clear the stacks of all tab groups
		if(MainActivityGroup.stack != null)
			MainActivityGroup.stack.clear();
		
		if(SearchGroup.stack != null)
			SearchGroup.stack.clear();
				
		if(stack != null)
			stack.clear();
		
		if(StreamGroup.stack != null)
			StreamGroup.stack.clear();
		
		if(OtherGroup.stack != null)
			OtherGroup.stack.clear();
		
		// Created only on first use; later onCreate calls reuse the emptied stack.
		if(stack == null)
		{
			stack = new Stack<String>();
		}
		
		String id = Globals.genRandomString();
		push(id, new Intent(CardbagActivityGroup.this, CardbagActivity.class));
		
		
	}
	
	/**
	 * A child that calls finish() is popped from this group's stack instead of finishing the
	 * group.
	 */
	@Override
	public void finishFromChild(Activity child)
	{
		//pop release the current view and release to the previous one
		pop();
	}
	
	@Override
	public void onBackPressed()
	{
		String current_name = this.getClass().getSimpleName();
		
		// For this class current_name always equals "CardbagActivityGroup", so back with zero or
		// one entries closes the app and anything deeper pops.
		if((stack.size() == 1 || stack.size() == 0) && current_name.equals("CardbagActivityGroup"))
		{
			this.closeAppProcess();
		}
		else
			pop();
	}
	
	// Starts the activity of the given intent under the given id and shows its view
	public void push(String id, Intent intent)
	{
		// Each push needs an id not already on the stack; the started activity's window replaces
		// this group's content.
		View view = getLocalActivityManager().
	  			startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		
		stack.push(id);
		setContentView(view);
	}
	
	public void pop()
	{	
		String current_name = this.getClass().getSimpleName();
		
		if (stack.size() > 1)
		{						
			// Popping back to the root screen gives the tab bar its own footer again.
			if(stack.size() == 2)
			{
				// Requires the parent to be a TabActivity with a TabWidget at android.R.id.tabs,
				// or the cast throws.
				TabWidget tabHost = (TabWidget) ((TabActivity) getParent()).findViewById(android.R.id.tabs);
				// 加回原來的footer背景
				tabHost.setBackgroundResource(R.drawable.footer_bg_0);
			}
			
			LocalActivityManager manager = getLocalActivityManager();
			// The top activity is destroyed and finished, then the new top is restarted with its
			// own intent so its window can be shown again.
			manager.destroyActivity(stack.pop(), true);
			
			// If the manager no longer holds that activity, the content view is left unchanged.
			if(manager.getActivity(stack.peek()) != null){
				
				Intent lastIntent = manager.getActivity(stack.peek()).getIntent();
				View view = getLocalActivityManager().
						startActivity(stack.peek(), lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				setContentView(view);
				
			}
		}
		else
		{
			// For this class this branch is not taken, so a stack of one or zero entries reaches
			// closeAppProcess below.
			if((stack.size() == 1 || stack.size() == 0) && !current_name.equals("CardbagActivityGroup"))
			{
				String id = Globals.genRandomString();
				push(id, new Intent(CardbagActivityGroup.this, MainActivity.class));
			}
			else if(current_name.equals("CardbagActivityGroup"))
				this.closeAppProcess();
		}
			

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	  return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
			
		// The back key is routed to onBackPressed and reported as handled; other keys go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	public void closeAppProcess()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startActivity(intent);
		
		// Caches are emptied only after the home-screen intent is sent; they are shared objects
		// from GlobalResources, so every screen using them loses its images.
		this.mMemoryCache = GlobalResources.getInstance().getResourceMemoryCache();
		this.mMemoryCache.clear();
		
		this.imageCache = GlobalResources.getInstance().getResourceImageCache();
		this.imageCache.evictAll();
		
		this.mainImageCache = GlobalResources.getInstance().getResourceMainImageCache();
		this.mainImageCache.evictAll();
		
		this.categoryListImageCache = GlobalResources
				.getInstance().getResourceCategoryListImageCache();
		this.categoryListImageCache.evictAll();
		
		this.brandListImageCache = GlobalResources
				.getInstance().getResourceBrandListImageCache();
		this.brandListImageCache.evictAll();
		
		this.couponImageCache = GlobalResources
				.getInstance().getResourceCouponImageCache();
		this.couponImageCache.evictAll();
		
		this.cardbagListImageCache = GlobalResources
				.getInstance().getResourceCardbagListImageCache();
		this.cardbagListImageCache.evictAll();
		
		this.streamListImageCache = GlobalResources
				.getInstance().getResourceStreamListImageCache();
		this.streamListImageCache.evictAll();
		
		this.searchListImageCache = GlobalResources
				.getInstance().getResourceSearchListImageCache();
		this.searchListImageCache.evictAll();
		
		this.couponAddressImageCache = GlobalResources
				.getInstance().getResourceCouponAddressImageCache();
		this.couponAddressImageCache.evictAll();
		
		// Clear the stacks of all tab groups
		if(MainActivityGroup.stack != null)
			MainActivityGroup.stack.clear();
		
		if(SearchGroup.stack != null)
			SearchGroup.stack.clear();
				
		if(stack != null)
			stack.clear();
		
		if(StreamGroup.stack != null)
			StreamGroup.stack.clear();
		
		if(OtherGroup.stack != null)
			OtherGroup.stack.clear();
		
		// Finish the associated activity
		this.finish();
		// The caches and stacks must be emptied before this point, because System.exit(0) on the
		// next line ends the process.
		System.gc();
		//then kill process
		System.exit(0);
		getParent().finish();
	}

}
