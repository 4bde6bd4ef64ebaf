/*
 * Opens the community guidelines screen from Home, checks that its web view was asked to load the
 * disclaimer page with English language and locale parameters, then hands the web view client a
 * load error and expects its description in a toast after a fixed prefix.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DisclaimerActivityTest extends ServerCase {
	@Test
	public void guidelinesPageLoadsAndItsErrorIsToasted() throws Exception {
		launchHome().viewDisclaimer();
		assertTrue(host.runUntil(DisclaimerActivity.class, 3000));
		WebView page = host.current().findViewById(R.id.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://webpages.example/static/html/disclaimer.php?appLanguage=en&appLocale=en_US"));
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}
}
