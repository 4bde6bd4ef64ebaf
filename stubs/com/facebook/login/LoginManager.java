// Stand-in for the Facebook SDK's LoginManager, a plain sign-in with no Facebook behind it:
// on logInWithReadPermissions, right after the caller returns, the login completes with a random
// token granting the asked permissions (valid 60 days), which becomes the current token and goes to
// the registered callback's onSuccess. setExpressLoginStatus has nothing to do here.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public final class LoginManager {

	private static final LoginManager instance = new LoginManager();
	private static final long VALIDITY = 60L * 24 * 60 * 60 * 1000;

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String token = new BigInteger(160, new SecureRandom()).toString(36);
				AccessToken accessToken = new AccessToken(token, new HashSet<>(permissions),
						new Date(System.currentTimeMillis() + VALIDITY));
				AccessToken.setCurrentAccessToken(accessToken);
				if (callback != null) {
					callback.onSuccess(new LoginResult(accessToken));
				}
			}
		});
	}

	public void setExpressLoginStatus(boolean expressLoginAllowed) {
	}
}
