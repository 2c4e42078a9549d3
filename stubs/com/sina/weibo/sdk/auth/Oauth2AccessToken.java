// Stand-in for the Weibo SDK's Oauth2AccessToken, which no registry serves: a sign-in token and
// the time it expires.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	private final String token;
	private final long expiresTime;

	/** expiresIn: the seconds from now that the token stays valid. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		long seconds = 0;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
			// No usable lifetime: the token counts as expired.
		}
		this.expiresTime = System.currentTimeMillis() + seconds * 1000;
	}

	public String getToken() {
		return token;
	}

	/** When the token expires, in milliseconds since the epoch (kept by AccessTokenKeeper). */
	public long getExpiresTime() {
		return expiresTime;
	}

	/** A token that is present and not expired. */
	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
