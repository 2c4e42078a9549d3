// Stand-in for the Weibo SDK's WeiboMessage, which no registry serves: a post of one object
// (the single-message share request).
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public TextObject mediaObject;
}
