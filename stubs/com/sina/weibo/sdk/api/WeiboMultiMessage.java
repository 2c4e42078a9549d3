// Stand-in for the Weibo SDK's WeiboMultiMessage, which no registry serves: a post that may
// hold several objects (the multi-message share request); the app sends only text.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
}
