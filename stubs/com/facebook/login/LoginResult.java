// Stand-in for the Facebook SDK's LoginResult: the access token the login produced.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

	public final AccessToken accessToken;

	LoginResult(AccessToken token) {
		accessToken = token;
	}
}
