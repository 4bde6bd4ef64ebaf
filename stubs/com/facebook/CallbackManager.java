// Stand-in for the Facebook SDK's CallbackManager: takes the activity results of Facebook screens.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
