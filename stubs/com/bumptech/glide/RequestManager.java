// Stand-in for Glide's RequestManager: load(url or resource id) starts a request for that model.
package com.bumptech.glide;

public final class RequestManager {

	RequestManager() {
	}

	public RequestBuilder load(String url) {
		return new RequestBuilder(url);
	}

	public RequestBuilder load(Integer resourceId) {
		return new RequestBuilder(resourceId);
	}
}
