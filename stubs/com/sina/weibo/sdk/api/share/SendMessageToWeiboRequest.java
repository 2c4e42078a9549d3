// Stand-in for the Weibo SDK's SendMessageToWeiboRequest, which no registry serves: a request to
// post one WeiboMessage.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;

	@Override
	String text() {
		return message.mediaObject.text;
	}
}
