// Stand-in for Glide's RequestOptions (com.bumptech.glide.request.RequestOptions, obfuscated e).
// The app chains three no-argument options (e, g, b) whose meaning the obfuscation hides (crop,
// animation or cache choices); this loader has no cache, transformation or animation for them to
// change, so they only chain.
package com.bumptech.glide.request;

public final class e {

	public e e() {
		return this;
	}

	public e g() {
		return this;
	}

	public e b() {
		return this;
	}
}
