// Stand-in for Glide (com.bumptech.glide.Glide, obfuscated c_2): a(activity) / a(fragment) =
// Glide.with(...), giving a request manager (g_2) that loads an image into an ImageView.
package com.bumptech.glide;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class c_2 {

	private c_2() {
	}

	public static g_2 a(Activity activity) {
		return new g_2();
	}

	public static g_2 a(Fragment fragment) {
		return new g_2();
	}
}
