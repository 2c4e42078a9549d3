// Stand-in for the Weibo SDK's BaseRequest, which no registry serves: what every share request
// holds, the transaction tag that the caller sets.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
	public String transaction;

	/** The text that the request posts. */
	abstract String text();
}
