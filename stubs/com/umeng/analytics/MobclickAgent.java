// Stand-in for the Umeng analytics SDK, which no registry serves: logs each event and each
// resumed or paused screen.
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/**
	 * Only logs; the Umeng SDK records the event for upload to its servers.
	 */
	public static void onEvent(Context context, String eventId, Map<String, String> values) {
		Log.i(TAG, "event " + eventId + " " + values + " from " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}
}
