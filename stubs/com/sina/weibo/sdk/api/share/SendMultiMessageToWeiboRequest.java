// Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest, which no registry serves: a
// request to post one WeiboMultiMessage.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;

	@Override
	String text() {
		return multiMessage.textObject.text;
	}
}
