// Stand-in for Glide's ViewTarget (com.bumptech.glide.request.target.ViewTarget, obfuscated i).
// e() is ViewTarget.setTagId, which keeps Glide off the view tags the app sets itself. This
// loader never uses view tags, so there is nothing to set.
package com.bumptech.glide.request.a;

public final class i {

	private i() {
	}

	public static void e() {
	}
}
