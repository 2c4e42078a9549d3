/*
 * Keeps the push registration id in the local database and reports it to the server with the
 * current user's credentials. register replaces the stored id and then posts it under the update
 * key. unregister posts the id under the logout key and leaves the table alone. Both calls send
 * the same four parameters, built by getParams.
 */
package com.dortario.hktbvalueoffer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dortario.hktbvalueoffer.common.DBcolumn;
import com.dortario.hktbvalueoffer.common.Database;
import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps the GCM registration id and tells the server about it. Both calls do network work, so
 * they run off the UI thread (GCMIntentService's worker thread, MainActivity's AsyncTask).
 */
public final class GCMServerUtilities {

	/**
	 * Stores regId as the only row of gcm_notification, where MainLoginActivity and OtherActivity
	 * read it, then sends it as dt for the signed-in user (uid and token are empty when signed
	 * out).
	 */
	public static void register(Context context, String regId) {
		Database database = new Database(context);
		try {
			SQLiteDatabase db = database.getWritableDatabase();
			// Deleting before inserting keeps at most one row. Registering the same id again
			// replaces the row instead of adding a second one.
			db.delete(DBcolumn.TABLE_NAME_GCM, null, null);
			ContentValues values = new ContentValues();
			values.put(DBcolumn.gcm_regid, regId);
			// Device local time with no zone.
			values.put(DBcolumn.created_at, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			db.insert(DBcolumn.TABLE_NAME_GCM, null, values);
		} finally {
			database.close();
		}
		// The server call happens after close, so the database is not held open during network
		// work.
		Globals.getData(context, Globals.API_UPDATE_NOTIFICATION_KEY, getParams(context, regId));
	}

	/**
	 * Tells the server to drop regId for the signed-in user.
	 */
	public static void unregister(Context context, String regId) {
		Globals.getData(context, Globals.API_LOGOUT_NOTIFICATION_KEY, getParams(context, regId));
	}

	private static List<NameValuePair> getParams(Context context, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// uid and token are read at each call, so they reflect whoever is signed in at that
		// moment. AppTestSupport.signIn writes them through the same keeper.
		params.add(new BasicNameValuePair("uid", AccessTokenKeeper.readUid(context)));
		params.add(new BasicNameValuePair("access_token", AccessTokenKeeper.readAccessToken(context).getToken()));
		params.add(new BasicNameValuePair("pt", GetDeviceDetails.getApiPt(context)));
		params.add(new BasicNameValuePair("dt", regId));
		return params;
	}
}
