/*
 * Drives the launch screen against the test server: a first run must land on setup and be
 * announced to the server as new, a stored user must land on home and be announced as known, and
 * an app link's target URL must reach analytics as the dl parameter.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galvilio.strangers.ServerCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchActivityTest extends ServerCase {
	@Test
	public void newUserIsLedToSetup() throws Exception {
		launchTo(SetupActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The launch records the version code in default preferences; 0 is only the fallback, so a
		// missing write fails here.
		assertEquals(72, prefs.getInt("appVersionCode", 0));
		host.awaitServer(3000, "handshake user=" + prefs.getString("userIdentifier", "none"), "new=true");
	}

	@Test
	public void knownUserIsLedHome() throws Exception {
		String id = knownUser(new JSONObject(), null);
		launchTo(HomeActivity.class);
		host.awaitServer(3000, "handshake user=" + id, "new=false");
	}

	@Test
	public void appLinkIsReportedToAnalytics() throws Exception {
		Bundle link = new Bundle();
		link.putString("target_url", "https://example.org/chat?utm_source=ads&utm_campaign=spring");
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("al_applink_data", link));
		// Polls in 50 ms steps, at most 50 times (about 2.5 s), and stops as soon as an Analytics
		// log line appears.
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Analytics").isEmpty(); i++) host.run(50);
		assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
		String hit = ShadowLog.getLogsForTag("Analytics").get(0).msg;
		assertTrue(hit, hit.contains("&dl=https://example.org/chat?utm_source=ads&utm_campaign=spring"));
	}
}
