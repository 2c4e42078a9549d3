// Stand-in for the Weibo SDK's WeiboAuth, which no registry serves: what a sign-in (SsoHandler)
// is made with. The stand-in sign-in needs none of the app key, redirect URL and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
