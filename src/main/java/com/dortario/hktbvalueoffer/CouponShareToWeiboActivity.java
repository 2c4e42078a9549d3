/*
 * Shares a text message about one coupon to Weibo and then returns the user to IndexGroup.
 * onCreate reads the coupon name and ID from the launching intent and, on a fresh start, calls
 * reqMsg. reqMsg sends a multi-message or a single-message request depending on the Weibo app's
 * supported API level, or shows a dialog offering to install the app. The Weibo app's answer
 * arrives through onNewIntent, or through onCreate when the activity is recreated.
 * handleWeiboResponse passes that answer to onResponse, which shows a toast for the result code
 * and clears the stack back to IndexGroup.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class CouponShareToWeiboActivity extends Activity implements IWeiboHandler.Response{

	/**
	 * Created and registered in onCreate; every later method calls it, so none of them may run
	 * before onCreate.
	 */
	private IWeiboShareAPI mWeiboAPI = null;
	/**
	 * Both values come from the COUPON_NAME and COUPON_ID extras: a missing name leaves null,
	 * which appears as the text null in the shared message, and a missing ID gives 0.
	 */
	private String coupon_name = "";
	private int coupon_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this call comes
		// straight after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);

		mWeiboAPI = WeiboShareSDK.createWeiboAPI(CouponShareToWeiboActivity.this, "YOUR_WEIBO_APP_KEY");
		mWeiboAPI.registerApp();
		
		// The download listener is registered only when the Weibo app is absent, and its onCancel
		// does nothing.
		if(!mWeiboAPI.isWeiboAppInstalled()){
			mWeiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				@Override
				public void onCancel() {				
				}
			});
		}
		
		coupon_name = this.getIntent().getStringExtra("COUPON_NAME");
		coupon_id = this.getIntent().getIntExtra("COUPON_ID", 0);
		
		// A recreated activity may hold a Weibo response in its intent, so that is handled here;
		// its request was sent before, so only a new one sends it.
		if (savedInstanceState != null){
		   mWeiboAPI.handleWeiboResponse(this.getIntent(), this);
		}else{
		   reqMsg();
		}
	}
	
	@Override 
	protected void onNewIntent(Intent intent){
	   super.onNewIntent(intent);		
	   // The Weibo app hands its result back as a new intent to this activity; the SDK reads that
	   // intent and calls onResponse.
	   mWeiboAPI.handleWeiboResponse(intent, CouponShareToWeiboActivity.this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// if showing a result fails, the next case's message is tried instead
		switch (baseResp.errCode){
		   // Codes other than 0, 1 and 2 match no case, so no toast is shown and the activity
		   // stays as it is.
		   case 0: // success
			   try{
				   Toast.makeText(this, this.getResources().getString(R.string.share_to_weibo_success), Toast.LENGTH_LONG).show();
				   Intent intent = new Intent(this, IndexGroup.class);
			  	   // CLEAR_TOP returns to an existing IndexGroup on the back stack and finishes
			  	   // the activities above it, this one included.
			  	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	   startActivity(intent);
			  	   return;
			   }catch(Exception e){
				   
			   }
		   case 1: // cancelled
			   try{
				   Toast.makeText(this, this.getResources().getString(R.string.share_to_weibo_cancel), Toast.LENGTH_LONG).show();
				   Intent intent = new Intent(this, IndexGroup.class);
			  	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	   startActivity(intent);
			  	   return;
			   }catch(Exception e){
				   
			   }
		   case 2: // failed
			   try{
				   // The failure toast puts the SDK's error message ahead of the localized failure
				   // text.
				   Toast.makeText(this, baseResp.errMsg + ":" + this.getResources().getString(R.string.share_to_weibo_fail), Toast.LENGTH_LONG).show();
				   Intent intent = new Intent(this, IndexGroup.class);
			  	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	   startActivity(intent); 
			   }catch(Exception e){
				   
			   }
			   break;
		}
	}
	
	private void reqMsg(){		
		// Without a Weibo app that supports the API, no request is sent and the dialog asks
		// whether to install the app.
		if (mWeiboAPI.isWeiboAppSupportAPI()) {
		    // Apps reporting a level of at least 10351 get the multi-message request, and older
		    // ones get the single-message form, with the text as its media object.
		    if (mWeiboAPI.getWeiboAppSupportAPI() >= 10351 ) {
		    	reqMultiMsg();
		    }else{
		    	reqSingleMsg();
		    }
		}else{
			alert_dialog(this.getResources().getString(R.string.share_to_weibo_app_not_installed), this.getResources().getString(R.string.share_to_weibo_app_go_install_now), this.getResources().getString(R.string.share_to_weibo_app_go_install_later));
		}
	}
	
	private void reqMultiMsg(){
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.textObject = getTextObj();
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds, as a string, becomes the request's transaction value.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		
		mWeiboAPI.sendRequest(request);
	}
	
	private void reqSingleMsg(){		
		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = getTextObj();
		
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		
		mWeiboAPI.sendRequest(request);
	}
	
	private TextObject getTextObj(){
		TextObject textObject = new TextObject();
		// The coupon name goes between hashtag marks and the coupon ID is appended as the link's
		// query value, so each share points at its own coupon.
		textObject.text = "天呀！最令人期待的#香港.优惠#來了！尤其這個#" + coupon_name + "#的優惠，我和我的小伙伴都惊呆了！"
				+ "http://redirect.example/redirect.php"
				+ "?coupon=" 
				+ coupon_id
				+ " 實在超棒喔！您也來尽情領取香港餐饮、零售、商场、酒店、景点提供的礼遇和优惠吧！"
				+ "@示例账号";
		return textObject;
	}
	
	/**
	 * Both buttons cancel the dialog and finish the activity; the positive button first opens the
	 * Weibo app's store page with ACTION_VIEW.
	 */
	public void alert_dialog(String title, String positive_text, String negative_text){
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(title)
		.setPositiveButton(positive_text, new DialogInterface.OnClickListener() {
		

			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sina.weibo&hl=cn"));
				startActivity(browserIntent);
				dialog.cancel();
				CouponShareToWeiboActivity.this.finish();
			}
		})
		.setNegativeButton(negative_text, new DialogInterface.OnClickListener() {
			

			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				CouponShareToWeiboActivity.this.finish();
			}
		})
		.create();
		dialog.show();
	}
}
