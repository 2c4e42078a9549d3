/*
 * Hosts a stack of child activities inside one tab and shows the decor view of whichever child is
 * on top. push starts a child through the LocalActivityManager under a generated id and records
 * that id on the static stack. pop destroys the top child and restarts the one beneath it.
 * onCreate empties the static stacks of this group and the sibling groups before pushing
 * StreamActivity as the root. The back key routes through onBackPressed, so backing out of the
 * root sends the user home, empties the shared image caches and ends the process.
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

public class StreamGroup extends ActivityGroup {
	/**
	 * Static, so the ids of started children outlive any one instance and can be cleared by other
	 * groups; the top entry is the child currently shown.
	 */
	public static Stack<String> stack;
	private WeakHashMap<String, Bitmap> mMemoryCache;
	/**
	 * Assigned only in closeAppProcess, which fetches each cache from GlobalResources in order to
	 * empty it.
	 */
	private LruCache<String, Bitmap> imageCache,mainImageCache,categoryListImageCache,brandListImageCache,couponImageCache,cardbagListImageCache,streamListImageCache,searchListImageCache,couponAddressImageCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(MainActivityGroup.stack != null){ 
			MainActivityGroup.stack.clear();
		}
		if(SearchGroup.stack != null){ 
			SearchGroup.stack.clear();
		}
		if(CardbagActivityGroup.stack != null){ 
			CardbagActivityGroup.stack.clear();
		}
		if(stack != null){ 
			stack.clear();
		}
		if(OtherGroup.stack != null){ 
			OtherGroup.stack.clear();
		}
		// The static stack is reused after clearing and created only the first time, so push below
		// always has a stack to record into.
		if(stack == null) stack = new Stack<String>();

		String output = Globals.genRandomString();
		Intent i = new Intent(this, StreamActivity.class);
		// The generated string becomes the child's id both in the LocalActivityManager and on the
		// stack, so pop can later destroy it and look it up.
		push(output, i);
	}
	
	@Override
	public void finishFromChild(Activity child) {
		// A finishing child is handled like back inside the group: the child is popped rather than
		// the whole group closing.
		pop();
	}

	@Override
	public void onBackPressed() {
		String current_name = this.getClass().getSimpleName();
	

		// getSimpleName is "StreamGroup" for this class itself, so at the root (one or zero ids)
		// back leaves the app instead of popping.
		if ( (stack.size() == 1 || stack.size() == 0) && current_name.equals("StreamGroup")) {
			closeAppProcess();   
		} else {
			pop();
		}
	}

	public void push(String id, Intent intent) {
		// FLAG_ACTIVITY_CLEAR_TOP is added to the caller's intent, and the started child's window
		// decor view becomes the entire content of the group.
		View view = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		stack.push(id);
		setContentView(view);
	}

	public void pop() {
		View view;
		String current_name = this.getClass().getSimpleName();
		System.out.println("Current Name: "+current_name);
		
		if (stack.size() > 1) {
			// Popping back to the root screen gives the tab bar its own footer again.
			if (stack.size() == 2) {
				TabWidget tabwidget = (TabWidget) ((TabActivity) getParent()).findViewById(android.R.id.tabs);
				tabwidget.setBackgroundResource(R.drawable.footer_bg_0);
			}
			LocalActivityManager manager = getLocalActivityManager();
			// destroyActivity with finish set to true ends the top child; with three ids, for
			// example, two remain and the new top is shown next.
			manager.destroyActivity(stack.pop(), true);
			System.out.println("stack.size(): "+stack.size());
			// If the manager no longer holds the child under the top, the content view is left as
			// it was.
			if (manager.getActivity(stack.peek()) != null) {
				Intent lastIntent = manager.getActivity(stack.peek()).getIntent();
				// The previous child is started again under its own id with its original intent,
				// and its decor view replaces the popped one.
				view = getLocalActivityManager().startActivity(stack.peek(), lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				setContentView(view);
			}
		} else if ( (stack.size() == 1 || stack.size() == 0) && !current_name.equals("StreamGroup")) {
			String output = Globals.genRandomString();
			Intent i = new Intent(this, MainActivity.class);
			push(output, i);
		}else if ( current_name.equals("StreamGroup")){
			closeAppProcess();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed here, and returning true keeps the framework from handling the same key
		// again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;    
	}
	
	public void closeAppProcess(){

		// A HOME intent with FLAG_ACTIVITY_NEW_TASK brings the launcher forward before the process
		// is torn down.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		// Each shared cache from GlobalResources is emptied: the WeakHashMap with clear and the
		// LruCaches with evictAll.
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
		
		// All five group stacks are cleared, so no group keeps ids of children that are being
		// destroyed.
		if(MainActivityGroup.stack != null){ 
			MainActivityGroup.stack.clear();
		}
		if(SearchGroup.stack != null){ 
			SearchGroup.stack.clear();
		}
		if(CardbagActivityGroup.stack != null){ 
			CardbagActivityGroup.stack.clear();
		}
		if(stack != null){ 
			stack.clear();
		}
		if(OtherGroup.stack != null){ 
			OtherGroup.stack.clear();
		}

		finish();
		System.gc();
		System.exit(0);
		
		getParent().finish();
	}
	

}
