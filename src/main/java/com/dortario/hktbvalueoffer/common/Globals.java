/*
 * Holds app-wide static state and helpers that screens share: a width ratio that scales design
 * sizes to the device, slots for parsed replies, flags for which screen is in front, and the
 * server endpoints. getData posts form pairs to one of those endpoints and gives back a JSONObject
 * or null. The getJSON readers then pick that object apart, each returning a default instead of
 * throwing. getRatio must run before either setDimemsion overload, because ratio stays 1 until it
 * does. getDeviceInfo packs a device identifier into JSON text.
 */
package com.dortario.hktbvalueoffer.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortario.hktbvalueoffer.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Globals {

	public static HttpClient client = null;
	/**
	 * Multiplier from design pixels to screen pixels. It starts at 1, so sizes pass through
	 * unscaled until getRatio sets it.
	 */
	public static float ratio = 1;
	public static boolean category_list_is_loading = false;
	public static int coupon_activity_id = 0;
	
	/**
	 * Static slots for parsed replies that live as long as the process. They start as null, so a
	 * reader must check for null before using one.
	 */
	public static JSONObject index_jsonobj = null;
	public static JSONObject category_jsonobj_1 = null;
	public static JSONObject category_jsonobj_2 = null;
	public static JSONObject category_jsonobj_3 = null;
	public static JSONObject category_jsonobj_4 = null;
	public static JSONObject category_jsonobj_5 = null;
	public static JSONObject category_jsonobj_6 = null;
	
	public static boolean notification_alert = false;
	public static boolean is_privacy_showed = false;
	
	// Keep tracking which activity is on front
	public static boolean is_in_index = false;
	public static boolean is_in_search = false;
	public static boolean is_in_cardbag = false;
	public static boolean is_in_stream = false;
	public static boolean is_in_other = false;	
	
	public static final String WEIBO_Appkey = "YOUR_WEIBO_APP_KEY";
	public static final String WEIBO_REDIRECT_URL = "http://hk.weibo.com/";
	public static final String SCOPE = "";
	
	public static final String API_LOGOUT_NOTIFICATION_KEY				= "https://tbapi.example/index.php/api/setting/dtrmandroid";
	public static final String API_UPDATE_NOTIFICATION_KEY				= "https://tbapi.example/index.php/api/setting/dtandroid";
	public static final String API_CHECK_VERSION = "https://tbapi.example/index.php/api/setting/appverandroid";
	public static final String API_CATEGORY = "https://tbapi.example/index.php/api/brand/lists";
	public static final String API_BRAND				= "https://tbapi.example/index.php/api/brand/coupon";
	public static final String API_SEARCH				= "https://tbapi.example/index.php/api/coupon/search";
	public static final String API_INDEX				= "https://tbapi.example/index.php/api/index";
	public static final String API_CARDBAG = "https://tbapi.example/index.php/api/cardbag";
	public static final String API_COUPON_DOWNLOAD		= "https://tbapi.example/index.php/api/coupon/download";
	public static final String API_COUPON_REDEEM		= "https://tbapi.example/index.php/api/coupon/redeem";	
	public static final String API_COUPON_DOWNLOAD_COUNT		= "https://tbapi.example/index.php/api/coupon/downloadcount";
	public static final String API_COUPON_REDEEM_COUNT		= "https://tbapi.example/index.php/api/coupon/redeemcount";
	public static final String API_COUPON_ADDRESS		= "https://tbapi.example/index.php/api/coupon/address";
	public static final String API_COUPON				= "https://tbapi.example/index.php/api/coupon/detail";
	public static final String API_STREAM_FRIENDS = "https://tbapi.example/index.php/api/message/friend";
	public static final String API_STREAM_SYSTEM = "https://tbapi.example/index.php/api/message/system";
	public static final String API_NOTIFICATION			= "https://tbapi.example/index.php/api/notification";
	
	
	/**
	 * Scales the design size by ratio and truncates toward zero with the int cast; for example,
	 * ratio 0.67 and width 300 give 201. If the view has no layout params yet, fresh WRAP_CONTENT
	 * params are made so the sizes can still be set.
	 */
	public static void setDimemsion(View view, float width, float height){
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(null == params){
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		params.width = (int)(ratio * width);
		params.height = (int)(ratio * height);
		view.setLayoutParams(params);
	}
	
	public static void setDimemsion(View view, float width, float height, float margin_left, float margin_top){
		
		// The view's exact class must match, so a subclass of LinearLayout or RelativeLayout goes
		// through neither branch and is left untouched. The margin arguments are applied only in
		// the RelativeLayout branch.
		if(view.getClass() == LinearLayout.class){
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
			if(null == params){
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			params.width = (int)(ratio * width);
			params.height = (int)(ratio * height);
			
			view.setLayoutParams(params);
		}
		else if(view.getClass() == RelativeLayout.class){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
			if(null == params){
				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			params.width = (int)(ratio * width);
			params.height = (int)(ratio * height);
			params.leftMargin = (int)(ratio * margin_left);
			params.topMargin = (int)(ratio * margin_top);
			
			view.setLayoutParams(params);
		}
	}
	
	/**
	 * POSTs the pairs as UTF-8 form data and parses the reply as one JSON object. Returns null
	 * when offline or on any failure, including a body that is not a JSON object. Each call
	 * uses a client of its own, so calls from several threads at once don't share a connection.
	 */
	public static JSONObject getData(Context mContext, String postURL,
			List<NameValuePair> nameValuePairs) {

		InputStream is = null;
		JSONObject jObj = null;
		String json = "";
		HttpClient client = null;
		
		// Returns null before any client is built, so a caller can't tell being offline from a
		// failed request.
		if(!isOnline(mContext)){
			return jObj;
		}

		try {
			client = new DefaultHttpClient();
			HttpPost post = new HttpPost(postURL);
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			post.setEntity(ent);
			Log.e("Params", nameValuePairs.toString());
			HttpResponse responsePOST = client.execute(post);
			
			HttpEntity resEntity = responsePOST.getEntity();
			is = resEntity.getContent();

			// Lines are joined with a newline added after each. The JSON parser treats that as
			// whitespace, so it doesn't change the result.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			json = sb.toString();
			jObj = new JSONObject(json);
			
			// Returning here still runs the finally block, so the client is shut down only after
			// the body has been read in full.
			return jObj;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is this call's own, so its connection goes with it.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Only the mobile and Wi-Fi networks are checked, and only the CONNECTED state counts;
	 * CONNECTING reports false. Any exception, such as a missing connectivity service, also
	 * reports false.
	 */
	public static boolean isOnline(Context mContext) {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                return true;
            }
            else
            {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                    return true;
                }    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
	
	/**
	 * Tries getInt first; if that throws, reads the value as a string and parses it. When both
	 * fail, the result is 0, so a missing key is indistinguishable from a real 0. For example, a
	 * missing key makes getJSONString return "", parseInt("") throws, and 0 comes back. A null
	 * jsonobj ends the same way.
	 */
	public static int getJSONInt(JSONObject jsonobj, String name){
		int v = 0;
		try{
			v = jsonobj.getInt(name);
		}catch(Exception ex){
			// getStackTrace only fetches the trace and prints nothing, so failures in these
			// readers pass silently.
			ex.getStackTrace();
			try{
				String s = getJSONString(jsonobj, name);
				v = Integer.parseInt(s);
			}catch(Exception ex2){
				ex2.getStackTrace();
			}
		}
		return v;
	}
	
	/**
	 * Gives "" when the key is missing or jsonobj is null. A non-string value, such as the number
	 * 5, comes back as its text "5".
	 */
	public static String getJSONString(JSONObject jsonobj, String name){
		String v = "";
		try{
			v = jsonobj.getString(name);
		}catch(Exception ex){
			ex.getStackTrace();
		}
		return v;
	}
	
	/**
	 * Gives false when the value is missing or can't be read as a boolean. The strings "true" and
	 * "false" are accepted as well as real booleans.
	 */
	public static boolean getJSONBoolean(JSONObject jsonobj, String name){
		boolean v = false;
		try{
			v = jsonobj.getBoolean(name);
		}catch(Exception ex){
			ex.getStackTrace();
		}
		return v;
	}
	
	/**
	 * Gives null when the key is missing, the value isn't an object, or jsonobj is null.
	 */
	public static JSONObject getJSONObject(JSONObject jsonobj, String name){
		JSONObject v = null;
		try{
			v = jsonobj.getJSONObject(name);
		}catch(Exception ex){
			ex.getStackTrace();
		}
		return v;
	}
	
	/**
	 * Gives null when the index is out of range, the element isn't an object, or the array is
	 * null.
	 */
	public static JSONObject getJSONObject(JSONArray jsonarrayobj, int index){
		JSONObject v = null;
		try{
			v = jsonarrayobj.getJSONObject(index);
		}catch(Exception ex){
			ex.getStackTrace();
		}
		return v;
	}
	
	/**
	 * Gives null when the key is missing, the value isn't an array, or jsonobj is null.
	 */
	public static JSONArray getJSONArray(JSONObject jsonobj, String name){
		JSONArray v = null;
		try{
			v = jsonobj.getJSONArray(name);
		}catch(Exception ex){
			ex.getStackTrace();
		}
		return v;
	}
	
	public static void getRatio(Activity activity){
		
		// Screen width in pixels divided by the design width in pixels; for example, 720 / 1080 =
		// 0.67. This must run before setDimemsion for sizes to scale.
		ratio = activity.getWindowManager().getDefaultDisplay().getWidth() / activity.getResources().getDimension(R.dimen.activity_screen_width);
	}
	
	/**
	 * Turns null into "" and otherwise trims the text; for example, "  ab " becomes "ab".
	 */
	public static String getString(Object value) {
		String s = "";
		if (value == null)
			return s;
		s = value.toString();
		s = s.trim();
		if (s.length() == 0)
			return "";
		return s;
	}
	
	/**
	 * Builds ten lowercase letters drawn from a new java.util.Random on each call, so there are
	 * 26^10 possible results.
	 */
	public static String genRandomString() {
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 10; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }
	/**
	 * Returns JSON text with "mac" and "device_id" keys, or null if any step throws. One such case
	 * is a SecurityException from getDeviceId when the phone-state permission isn't granted.
	 */
	public static String getDeviceInfo(Context context) {
		String strDeviceId=null;
		try{
			JSONObject json = new JSONObject();
			TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			strDeviceId = tManager.getDeviceId();
	        
	        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        String macAddress = wm.getConnectionInfo().getMacAddress();
	        // "mac" holds the raw MAC address even when device_id falls back to that same value
	        // below.
	        json.put("mac", macAddress);
	        // Fall back to the MAC address, then the Android ID
	        if (TextUtils.isEmpty(strDeviceId)){
	        	strDeviceId = macAddress;
	        }
	        if (TextUtils.isEmpty(strDeviceId)){
	        	strDeviceId = Settings.Secure.getString(context.getContentResolver() ,Settings.Secure.ANDROID_ID);
	        }
	        json.put("device_id", strDeviceId);
	        // strDeviceId is reused to hold the finished JSON text, which is what the method
	        // returns.
	        strDeviceId = json.toString();
		}catch (Exception e) {
			e.printStackTrace();
			strDeviceId = null;
		}
        return strDeviceId;
	}
}
