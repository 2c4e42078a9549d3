// Stand-in for the Weibo SDK's IWeiboShareAPI, which no registry serves: sharing through the
// Weibo app (made by WeiboShareSDK.createWeiboAPI).
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	/** False when the Weibo app is not installed. */
	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean isWeiboAppSupportAPI();

	/** The share API level of the installed Weibo app, or -1 when it is not installed. */
	int getWeiboAppSupportAPI();

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	/** Passes the answer that intent carries to handler; false when it carries none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

	/** False when the request can't be sent (no Weibo app, or registerApp not called). */
	boolean sendRequest(BaseRequest request);
}
