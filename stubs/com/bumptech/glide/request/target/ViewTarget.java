// Stand-in for Glide's ViewTarget. e() is most likely ViewTarget.setTagId, which keeps Glide off
// the view tags the app sets itself. This loader never uses view tags, so there is nothing to set.
package com.bumptech.glide.request.target;

public final class ViewTarget {

	private ViewTarget() {
	}

	public static void e() {
	}
}
