/*
 * Hosts the search tab as an ActivityGroup whose screen is the decor view of the top child
 * activity in a static stack of ids. push starts a child through the LocalActivityManager and
 * shows it. pop destroys the top child and restarts the one below it. The back key and
 * finishFromChild both go through pop or closeAppProcess. The stacks of the other tab groups are
 * static as well, and this class clears them when it is created and when it exits.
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
import android.view.Window;
import android.widget.TabWidget;

import com.dortario.hktbvalueoffer.common.Globals;

import java.util.Stack;
import java.util.WeakHashMap;

public class SearchGroup extends ActivityGroup {

	/**
	 * Static, so the stack outlives each instance and is shared with any subclass. It holds
	 * LocalActivityManager ids in push order, with the root first.
	 */
	public static Stack<String> stack;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Entering this group drops the navigation history of every tab group, including its own,
		// so the search screen becomes the only entry.
		if(MainActivityGroup.stack != null)
		{
			MainActivityGroup.stack.clear();
		}

		if(this.stack != null)
		{
			this.stack.clear();
		}

		if(CardbagActivityGroup.stack !=null)
		{
			CardbagActivityGroup.stack.clear();
		}
		
		if(StreamGroup.stack != null)
		{
			StreamGroup.stack.clear();
		}
		
		if(OtherGroup.stack != null)
		{
			OtherGroup.stack.clear();
		}

		if(null == this.stack)
		{
			this.stack = new Stack<String>();
		}

		// A fresh id from Globals.genRandomString names the child. This id is the key that pop
		// later passes to destroyActivity and getActivity.
		String output = Globals.genRandomString();

		push(output, new Intent(this, SearchActivity.class));

	}

	@Override
	public void finishFromChild(Activity child
	) {
		pop();
	}

	@Override
	public void onBackPressed() {
		String current_name = this.getClass().getSimpleName();

		// Because of the simple-name check, only this exact class exits the app when back is
		// pressed at the root. A subclass falls through to pop, which pushes MainActivity instead.
		if((this.stack.size() == 1 || this.stack.size() == 0) && current_name.equals("SearchGroup"))
		{
			this.closeAppProcess();
		}
		else
		{
			pop();
		}
	}


	public void push(String id, Intent intent)
	{
		// addFlags changes the caller's intent object itself and returns it.
		Window window = this.getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Use the root view of the started activity as the content view of this group
		View view = window.getDecorView();
		this.stack.push(id);
		this.setContentView(view);
	}

	public void pop()
	{
		String current_name = this.getClass().getSimpleName();
		System.out.println("Current Name: " + current_name);

		// Example: with ids [root, A], size 2 sets footer_bg_0 on the parent's tab bar, destroys
		// A, then restarts root from its own saved intent so its view is shown again. The cast
		// requires the parent to be a TabActivity.
		if(this.stack.size() > 1)
		{
			// Popping back to the root screen gives the tab bar its own footer again.
			if(this.stack.size() == 2)
			{
				TabWidget widget = (TabWidget) ((TabActivity) this.getParent()).findViewById(android.R.id.tabs);
				widget.setBackgroundResource(R.drawable.footer_bg_0);
			}

			LocalActivityManager manager = this.getLocalActivityManager();
			manager.destroyActivity(this.stack.pop(), true);
			System.out.println("stack.size(): " + this.stack.size());

			// If the manager has no activity for the new top id, the stack stays as it is and the
			// current content view remains.
			if(manager.getActivity(this.stack.peek()) != null)
			{
				Intent lastIntent = manager.getActivity(this.stack.peek()).getIntent();
				Window newWindow = this.getLocalActivityManager().startActivity(this.stack.peek(), lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				this.setContentView(newWindow.getDecorView());
			}
		}
		else if((this.stack.size() == 1 || this.stack.size() == 0) && !current_name.equals("SearchGroup"))
		{
			String output = Globals.genRandomString();
			push(output, new Intent(this, MainActivity.class));
		}
		else if(current_name.equals("SearchGroup"))
		{
			this.closeAppProcess();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false stops the options menu from being shown for this group.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Back is always consumed here and routed to onBackPressed. Other keys fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			handled = true;
		}
		if (!handled)
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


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
	
	/**
	 * Sends the user to the home screen and empties every shared image cache held by
	 * GlobalResources and every tab group's stack. It then finishes this activity and ends the
	 * process with System.exit(0).
	 */
	public void closeAppProcess()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		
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
		
		if(MainActivityGroup.stack != null)
		{
			MainActivityGroup.stack.clear();
		}

		if(stack != null)
		{
			stack.clear();
		}

		if(CardbagActivityGroup.stack !=null)
		{
			CardbagActivityGroup.stack.clear();
		}
		
		if(StreamGroup.stack != null)
		{
			StreamGroup.stack.clear();
		}
		
		if(OtherGroup.stack != null)
		{
			OtherGroup.stack.clear();
		}
		
		finish();
		System.gc();
		System.exit(0);
		getParent().finish();
	}
}
