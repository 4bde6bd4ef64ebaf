/*
 * Exercises the help screen opened from Home. The support page test checks the page load and the
 * error toast, as in the guidelines test. The contact test checks that confirming a dialog starts
 * a chooser wrapping a mailto SENDTO intent with the app's address and subject. When no activity
 * can take that intent, it expects a toast that names the address instead.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HelpActivityTest extends ServerCase {

	private HelpActivity openHelp() throws Exception {
		launchHome().startActivity(new Intent(app(), HelpActivity.class));
		assertTrue(host.runUntil(HelpActivity.class, 3000));
		return (HelpActivity) host.current();
	}

	@Test
	public void supportPageLoadsAndItsErrorIsToasted() throws Exception {
		WebView page = openHelp().findViewById(R.id.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://webpages.example/static/html/support.php?appLanguage=en&appLocale=en_US"));
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}

	/** Clicks "contact support" and confirms the dialog. */
	private static void confirmEmail(HelpActivity help) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		// The contact entry is found by its shown text; get(0) throws if no view shows it.
		help.getWindow().getDecorView().findViewsWithText(found, help.getString(R.string.help_contact), android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(help.getString(R.string.help_confirmation), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs anything the positive button posted, before the caller looks at started
		// activities or toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void confirmedEmailOpensTheMailChooserOrToastsTheAddress() throws Exception {
		HelpActivity help = openHelp();
		confirmEmail(help);
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(help.getString(R.string.app_email), mail.getData().getSchemeSpecificPart());
		assertEquals(help.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With checkActivities on, starting an intent that no registered activity resolves fails,
		// so the second confirmation reaches the branch for a device without a mail app.
		shadowOf(app()).checkActivities(true); // no mail app
		confirmEmail(help);
		assertEquals(help.getString(R.string.email_no_clients, help.getString(R.string.app_email)), ShadowToast.getTextOfLatestToast());
	}
}
