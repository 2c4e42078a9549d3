// Stand-in for the GCM client library's GCMRegistrar, which no registry serves. Push is a
// service that can't be had here: register gives this install a registration id of its own,
// keeps it, and hands it to the app's GCMIntentService as a registration intent.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/** Nothing to check: the stand-in runs on any device. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: the stand-in needs no receiver or permission in the manifest. */
	public static void checkManifest(Context context) {
	}

	/** The id that register gave this install, or "" before that. */
	public static String getRegistrationId(Context context) {
		// Unlike the library, the id is kept after an app version change.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * The sender ids are ignored; the library throws when none is given.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.equals("")) {
			regId = "standin-" + UUID.randomUUID().toString();
			getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		Log.i(TAG, "registered " + regId);
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/**
	 * The app never marks its id as sent to its own server (the library's setRegisteredOnServer),
	 * so, as in the library, this answers false and MainActivity sends the id again at each start.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	/** Nothing is held between activities, so nothing is released. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
