// Stand-in for AccessTokenKeeper, the helper that Weibo SDK apps carry beside the SDK and that no
// registry serves in this form: keeps the signed-in Weibo token, its expiry and the uid in
// SharedPreferences.
package com.weibo.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFERENCES = "weibo_access_token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_UID = "uid";

	public static void keepAccessToken(Context context, Oauth2AccessToken token, String uid) {
		getPreferences(context).edit()
				.putString(KEY_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
				.putString(KEY_UID, uid)
				.commit();
	}

	/** The kept token; signed out, an empty token that is not valid. */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences preferences = getPreferences(context);
		long secondsLeft = (preferences.getLong(KEY_EXPIRES_TIME, 0) - System.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(preferences.getString(KEY_TOKEN, ""), String.valueOf(secondsLeft));
	}

	/** The kept uid; "" when signed out. */
	public static String readUid(Context context) {
		return getPreferences(context).getString(KEY_UID, "");
	}

	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
