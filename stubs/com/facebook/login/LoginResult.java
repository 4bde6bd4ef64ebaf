// Stand-in for the Facebook SDK's LoginResult: a = the access token the login produced.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

	public final AccessToken a;

	LoginResult(AccessToken token) {
		a = token;
	}
}
