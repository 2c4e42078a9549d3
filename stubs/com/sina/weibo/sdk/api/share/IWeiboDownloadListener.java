// Stand-in for the Weibo SDK's IWeiboDownloadListener, which no registry serves: told when the
// user declines to install the Weibo app.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {
	void onCancel();
}
