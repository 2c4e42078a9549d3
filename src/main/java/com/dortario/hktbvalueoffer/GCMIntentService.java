/*
 * Handles GCM events. Registration and unregistration are passed on to GCMServerUtilities along
 * with the registration ID, and each incoming message becomes a status-bar notification. onMessage
 * reads the message text, image URL, target location and coupon ID from the extras and downloads
 * the image when a URL is given. It then calls generateNotification, which fills a custom layout
 * and decides whether a tap opens IndexGroup on a coupon or the splash screen.
 */
package com.dortario.hktbvalueoffer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.dortario.hktbvalueoffer.common.Globals;

import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService{
	private static final String TAG = "GCMIntentService";
		
	public GCMIntentService() {
		// The base class receives the shared sender ID from GCMCommonUtilities.
		super(GCMCommonUtilities.SENDER_ID);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId){
		GCMServerUtilities.register(context, registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId){
		GCMServerUtilities.unregister(context, registrationId);
	}
	
	
	
	@Override
	protected void onMessage(Context context, Intent intent){
		String message = intent.getExtras().getString("message");
		String img_url = intent.getExtras().getString("img_url");
		String location = intent.getExtras().getString("location");
		String coupon_id = intent.getExtras().getString("coupon");
		try{			
			// Missing extras become empty strings, so the later checks only need to test for
			// emptiness.
			if(message==null)
				message = "";
			if(img_url==null)
				img_url = "";
			if(location==null)
				location = "";
			if(coupon_id==null)
				coupon_id = "";
			
			Bitmap bmp = null;
			
			if(img_url!=null && !img_url.equals("")){
				URL url = new URL(img_url);			
		        bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
		        // When a URL is given but the download decodes to null, no notification is posted
		        // at all.
		        if(bmp!=null)
		        	generateNotification(context, message, bmp, location, coupon_id);
			}else{
				if(message!=null && location!=null){
					generateNotification(context, message, bmp, location, coupon_id);
				}
			}								
		}catch(Exception e){
			// Any exception, such as an unreachable image URL or a non-numeric coupon ID that
			// fails Integer.parseInt later, is printed and the message is dropped.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onError(Context context, String errorId){
	}
	@Override
	protected boolean onRecoverableError(Context context, String errorId){
		return super.onRecoverableError(context,errorId);
	}
	
	private static void generateNotification(Context context, String message, Bitmap bmp, String location, String coupon_id){
		// A fixed ID means each new notification replaces the one shown before it.
		int NOTIFICATION_ID = 1;
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		int icon = R.drawable.icon;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout);					
	
		if(bmp != null && !bmp.equals("")){
			// A pushed image is scaled to 180 by 180 pixels without filtering; without one, the
			// bundled notification icon is shown instead.
			Bitmap resized_img = Bitmap.createScaledBitmap(bmp,180,180,false);
			contentView.setImageViewBitmap(R.id.custom_notification_image, resized_img);	
		}else{
			Bitmap icon_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
			contentView.setImageViewBitmap(R.id.custom_notification_image, icon_bmp);
		}
		
		contentView.setTextViewText(R.id.custom_notification_text, message);
				
		notification.contentView = contentView;
		
		Intent notificationIntent;
		
		// A tap opens the coupon only when location is coupon and a coupon ID is present, and the
		// ID is stored in Globals.coupon_activity_id before the intent is built; otherwise the
		// splash screen opens with the NOTIFICATION extra set.
		if(location != null && location.equals("coupon") && !coupon_id.equals("")){
			Globals.coupon_activity_id = Integer.parseInt(coupon_id);
			notificationIntent = new Intent(context, IndexGroup.class);
		    notificationIntent.putExtra("COUPON_ID", Integer.parseInt(coupon_id));
		    notificationIntent.putExtra("QS_VALUE", 0);
		    notificationIntent.putExtra("ACTIVITY", "NOTIFICATION");		    
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    
		}else{
			notificationIntent = new Intent(context, SplashScreen.class);
			notificationIntent.putExtra("NOTIFICATION", true);
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		
		// AUTO_CANCEL removes the notification once it is tapped, and the default lights, sound
		// and vibration are added on top.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;
	    
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	

}
