/*
 * Sets up a tab-hosting activity with no window title, loads the activity_index_group layout and
 * adds the parent_custom_title menu items. Nothing in this class assigns the cache, tab host,
 * Weibo or login fields.
 */
package com.dortario.hktbvalueoffer;

import android.app.TabActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
public class ParentCustomTitle extends TabActivity {

	public static String uid;
	private WeakHashMap<String, Bitmap> mMemoryCache;
	protected ImageView login_button;
	protected TextView title;
	private LruCache<String, Bitmap> imageCache;
	private LruCache<String, Bitmap> categoryListImageCache;
	private LruCache<String, Bitmap> brandListImageCache;
	
	private static TabHost mytabs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index_group);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parent_custom_title, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	
	private WeiboAuth mWeibo;
	private SsoHandler mSsoHandler;
	public static Oauth2AccessToken accessToken;
}
