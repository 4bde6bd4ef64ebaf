// Stand-in for the Facebook SDK's AppLinkData. With no Facebook behind it there is never a
// deferred app link, so the handler is called with null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public final class AppLinkData {

	public Uri targetUri;

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
		handler.onDeferredAppLinkDataFetched(null);
	}
}
