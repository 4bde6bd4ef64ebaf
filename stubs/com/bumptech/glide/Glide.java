// Stand-in for Glide: with(activity or fragment) gives a request manager that loads an image into
// an ImageView.
package com.bumptech.glide;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class Glide {

	private Glide() {
	}

	public static RequestManager with(Activity activity) {
		return new RequestManager();
	}

	public static RequestManager with(Fragment fragment) {
		return new RequestManager();
	}
}
