// Stand-in for the Weibo SDK's BaseResponse, which no registry serves: the Weibo app's answer to
// a share request (errCode 0 sent, 1 cancelled, 2 failed; errMsg says why).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
