// Stand-in for Glide's RequestOptions.
// The app chains three no-argument options (e, g, b) whose meaning the obfuscation hides (crop,
// animation or cache choices); this loader has no cache, transformation or animation for them to
// change, so they only chain.
package com.bumptech.glide.request;

public final class RequestOptions {

	public RequestOptions e() {
		return this;
	}

	public RequestOptions g() {
		return this;
	}

	public RequestOptions b() {
		return this;
	}
}
