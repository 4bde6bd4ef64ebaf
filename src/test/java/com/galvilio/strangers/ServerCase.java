package com.galvilio.strangers;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.LaunchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Tests that run the app against the backend replacement through a real socket. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
	protected final Host host = new Host();

	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	protected App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	/** Launches the app as a new user and runs it to the given screen. */
	protected void launchTo(Class<?> screen) throws Exception {
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue("reached " + screen.getSimpleName() + ", front is " + host.current(), host.runUntil(screen, 15000));
	}

	/** Launches the app as a user who already went through setup, and runs it to Home. */
	protected HomeActivity launchHome() throws Exception {
		launchTo(com.galvilio.strangers.activities.SetupActivity.class);
		host.current().startActivity(new Intent(host.current(), HomeActivity.class));
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		return (HomeActivity) host.current();
	}

	/** Makes a user on the server through a second client, with this profile (signed in with Facebook when a token is given), and stores its id in the app's preferences as a returning user's. */
	protected String knownUser(JSONObject profile, String facebookToken) throws Exception {
		String id = "known-" + System.nanoTime();
		Peer peer = new Peer();
		peer.emit("handshake", new JSONObject().put("userIdentifier", id)).await("handshake");
		peer.emit("updateProfile", new JSONObject().put("profile", profile));
		if (facebookToken != null) peer.emit("userAuthenticate", new JSONObject().put("facebookAccessToken", facebookToken));
		host.awaitServer(5000, facebookToken != null ? "userAuthenticate user=" + id : "updateProfile user=" + id);
		peer.close();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("userIdentifier", id).commit();
		return id;
	}

	@After
	public void closeConnection() {
		if (app().connection != null) app().connection.disconnect(false);
	}
}
