// Stand-in for the Facebook SDK's AccessToken: expiry date, granted permissions and token
// text; the current token is kept in memory.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {

	private static AccessToken current;

	public final Date expires;
	public final Set<String> permissions;
	public final String token;

	public AccessToken(String token, Set<String> permissions, Date expires) {
		this.token = token;
		this.permissions = permissions;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
