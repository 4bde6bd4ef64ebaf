// Stand-in for the Facebook SDK's AppLinkData (obfuscated com.facebook.applinks.a_2): a = target
// URI. a(context, handler) = fetchDeferredAppLinkData; with no Facebook behind it there is never a
// deferred app link, so the handler is called with null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public final class a_2 {

	public Uri a;

	/** AppLinkData.CompletionHandler: a(data) = onDeferredAppLinkDataFetched. */
	public interface a_3 {
		void a(a_2 appLinkData);
	}

	public static void a(Context context, a_3 handler) {
		handler.a(null);
	}
}
