// Stand-in for the Facebook SDK's CallbackManagerImpl. The stand-in login opens no Facebook screen,
// so no activity result is ever one of its own: none is handled.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
