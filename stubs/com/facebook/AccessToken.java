// Stand-in for the Facebook SDK's AccessToken: a = expiry date, b = granted permissions,
// d = token text; the current token is kept in memory.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {

	private static AccessToken current;

	public final Date a;
	public final Set<String> b;
	public final String d;

	public AccessToken(String token, Set<String> permissions, Date expires) {
		d = token;
		b = permissions;
		a = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
