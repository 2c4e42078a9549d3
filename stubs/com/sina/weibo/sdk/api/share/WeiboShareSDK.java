// Stand-in for the Weibo SDK's WeiboShareSDK, which no registry serves. The Weibo app is
// asked for through the package manager (com.sina.weibo); when it is there, the stand-in takes
// its part: it takes the post, logs it, and answers the sending activity through its
// onNewIntent with errCode 0 (sent), as the Weibo app's reply would.
package com.sina.weibo.sdk.api.share;

import java.lang.reflect.Method;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WeiboShareSDK {
	/**
	 * appKey is ignored here; the Weibo SDK registers the app under that key.
	 */
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareAPI(context);
	}

	private static class WeiboShareAPI implements IWeiboShareAPI {
		private static final String TAG = "WeiboShareSDK";
		private static final String WEIBO_PACKAGE = "com.sina.weibo";
		/**
		 * A fixed level here; the Weibo SDK reads the level that the installed Weibo app declares.
		 */
		private static final int SUPPORT_API = 10351;
		private static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
		private static final String EXTRA_ERR_MSG = "weibo_resp_errmsg";

		private final Context context;
		private boolean registered = false;
		private IWeiboDownloadListener downloadListener;

		WeiboShareAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp() {
			registered = isWeiboAppInstalled();
			return registered;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return getWeiboAppSupportAPI() > 0;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return isWeiboAppInstalled() ? SUPPORT_API : -1;
		}

		@Override
		public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			downloadListener = listener;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			handler.onResponse(response);
			return true;
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			if (!isWeiboAppInstalled()) {
				// The Weibo app can't be installed here, so the offer to download it is declined.
				if (downloadListener != null) {
					downloadListener.onCancel();
				}
				return false;
			}
			if (!registered) {
				return false;
			}
			Log.i(TAG, "posted to Weibo (" + request.transaction + "): " + request.text());
			final Activity activity = (Activity) context;
			final Intent answer = new Intent();
			answer.putExtra(EXTRA_ERR_CODE, 0);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing() || activity.isDestroyed()) {
						return;
					}
					try {
						Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
						onNewIntent.setAccessible(true);
						onNewIntent.invoke(activity, answer);
					} catch (Exception e) {
						Log.e(TAG, "could not answer " + activity, e);
					}
				}
			});
			return true;
		}
	}
}
