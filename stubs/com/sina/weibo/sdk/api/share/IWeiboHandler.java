// Stand-in for the Weibo SDK's IWeiboHandler, which no registry serves: what takes the Weibo
// app's answers (IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
