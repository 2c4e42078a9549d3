// Stand-in for the Google Analytics v3 SDK's EasyTracker, which no registry serves: logs each
// hit that is sent and each activity start and stop.
package com.google.analytics.tracking.android;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * The context is ignored; the library reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, "send " + hit);
	}
}
