// Stand-in for the Weibo SDK's SsoHandler, which no registry serves. Weibo sign-in is a service
// that can't be had here: authorize signs in one stand-in account, answering the listener on the
// main thread as the Weibo app's reply would.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	/** The stand-in account. */
	private static final String STANDIN_UID = "2013000001";
	private static final String STANDIN_TOKEN = "standin-token-2013000001";
	/** One day, in seconds. */
	private static final String STANDIN_EXPIRES_IN = "86400";

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	/**
	 * Always ends in onComplete; in the Weibo SDK the user may cancel, which calls onCancel.
	 */
	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", STANDIN_TOKEN);
				values.putString("expires_in", STANDIN_EXPIRES_IN);
				values.putString("uid", STANDIN_UID);
				listener.onComplete(values);
			}
		});
	}

	/** The stand-in's sign-in answers through authorize's listener, not an activity result. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
