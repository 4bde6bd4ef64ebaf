/*
 * Drives the profile step of first-time setup and the profile screen opened from Home by pressing
 * real views, then checks what the test server logged. profileStep and profileScreen bring up the
 * two screens. pickDate fills the birth date through the date picker dialog. userId reads the
 * identifier the app keeps in its default preferences, so server lines can be tied to this user.
 * The tests cover sending a chosen profile, holding back an incomplete one, the picker's age
 * range, showing a profile the server already holds, and logging in and out through the Facebook
 * button.
 */
package com.galvilio.strangers.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.ProfileActivity;
import com.galvilio.strangers.activities.SetupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class ProfileFragmentTest extends ServerCase {

	/** Launches as a new user and presses Start on the introduction. */
	private Activity profileStep() throws Exception {
		launchTo(SetupActivity.class);
		host.current().findViewById(R.id.buttonStart).performClick();
		// Gives the click's screen change time to run before the gender group is checked as
		// visible.
		host.run(100);
		assertTrue(host.current().findViewById(R.id.rGender).isShown());
		return host.current();
	}

	/** Opens the profile screen from the Home menu. */
	private Activity profileScreen() throws Exception {
		// Picks the menu entry on the current screen, which must be Home, then waits up to 3000 ms
		// for the profile activity.
		shadowOf(host.current()).clickMenuItem(R.id.action_view_profile);
		assertTrue(host.runUntil(ProfileActivity.class, 3000));
		return host.current();
	}

	/**
	 * month is zero-based as in Calendar, so pickDate(a, 1990, 2, 5) sets the fifth of March; the
	 * positive button confirms the date and the short run lets the field update.
	 */
	private void pickDate(Activity a, int year, int month, int day) throws Exception {
		a.findViewById(R.id.dobEdit).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.getDatePicker().updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(50);
	}

	private String userId() {
		// Gives an empty string while no identifier has been stored.
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("userIdentifier", "");
	}

	@Test
	public void continueSendsProfileAndOpensHome() throws Exception {
		Activity a = profileStep();
		a.findViewById(R.id.rButtonFemale).performClick();
		// Month 2 is March, so the field shows "5 Mar 1990" while the server gets birthMonth 3,
		// one-based.
		pickDate(a, 1990, 2, 5);
		assertEquals("5 Mar 1990", ((EditText) a.findViewById(R.id.dobEdit)).getText().toString());
		a.findViewById(R.id.buttonSkipLogin).performClick();
		String line = host.awaitServer(5000, "updateProfile user=" + userId());
		// Matching the whole JSON fragment also fixes the key order: gender, birthDay, birthMonth,
		// birthYear.
		assertTrue(line, line.contains("{\"gender\":\"female\",\"birthDay\":5,\"birthMonth\":3,\"birthYear\":1990}"));
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		// The ad request's birthday is built from the same profile; Calendar.MARCH shows the
		// zero-based month survived the round trip.
		Calendar adBirthday = Calendar.getInstance();
		adBirthday.setTime(app().adRequest.birthday);
		assertEquals(Calendar.MARCH, adBirthday.get(Calendar.MONTH));
	}

	@Test
	public void missingGenderOrBirthDateShakesAndSendsNothing() throws Exception {
		Activity a = profileStep();
		// The first press has neither gender nor date, yet only the gender group gets a shake
		// animation and the date field gets none.
		a.findViewById(R.id.buttonSkipLogin).performClick();
		assertNotNull(a.findViewById(R.id.rGender).getAnimation());
		assertNull(a.findViewById(R.id.dobEdit).getAnimation());
		a.findViewById(R.id.rButtonMale).performClick();
		a.findViewById(R.id.buttonSkipLogin).performClick();
		assertNotNull(a.findViewById(R.id.dobEdit).getAnimation());
		// After 300 ms the same screen is still in front and no updateProfile line for this user
		// reached the server.
		host.run(300);
		assertSame(a, host.current());
		assertFalse(Host.serverLog.stream().anyMatch(l -> l.startsWith("updateProfile user=" + userId())));
	}

	@Test
	public void birthDatePickerAllowsAges16To99Only() throws Exception {
		Activity a = profileStep();
		a.findViewById(R.id.dobEdit).performClick();
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// If this year is Y, the picker's latest date must fall in Y-16 and its earliest in Y-99;
		// only years are compared, not day and month, and the picker opens on 1990.
		Calendar limit = Calendar.getInstance();
		int year = limit.get(Calendar.YEAR);
		limit.setTimeInMillis(picker.getMaxDate());
		assertEquals(year - 16, limit.get(Calendar.YEAR));
		limit.setTimeInMillis(picker.getMinDate());
		assertEquals(year - 99, limit.get(Calendar.YEAR));
		assertEquals(1990, picker.getYear());
	}

	@Test
	public void profileKeptByServerFillsProfileScreenFromHomeMenu() throws Exception {
		// The server holds a female profile with birthDay 31, birthMonth 12 and birthYear 1990,
		// and no token is given, so the manual form stays visible.
		knownUser(new JSONObject().put("gender", "female").put("birthDay", 31).put("birthMonth", 12).put("birthYear", 1990), null);
		launchTo(HomeActivity.class);
		Activity p = profileScreen();
		assertTrue(((RadioButton) p.findViewById(R.id.rButtonFemale)).isChecked());
		assertEquals("31 Dec 1990", ((EditText) p.findViewById(R.id.dobEdit)).getText().toString());
		assertTrue(p.findViewById(R.id.manualProfileContainer).isShown());
		p.findViewById(R.id.rButtonMale).performClick();
		// Only the gender is changed; birthDay 31 in the sent line shows the stored date was kept.
		p.findViewById(R.id.buttonSkipLogin).performClick();
		assertTrue(host.awaitServer(5000, "updateProfile user=" + userId()).contains("\"gender\":\"male\",\"birthDay\":31"));
		assertTrue(host.runUntil(HomeActivity.class, 3000));
	}

	@Test
	public void facebookLoginAuthenticatesAndHidesManualForm() throws Exception {
		Activity a = profileStep();
		a.findViewById(R.id.buttonFacebookLogin).performClick();
		// The server must log this user's authentication with authenticated=true before Home is
		// expected.
		host.awaitServer(5000, "userAuthenticate user=" + userId(), "authenticated=true");
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		Activity p = profileScreen();
		// After a Facebook login the profile screen hides the manual gender and date form.
		assertEquals(View.GONE, p.findViewById(R.id.manualProfileContainer).getVisibility());
	}

	@Test
	public void logoutAfterConfirmationStartsOverAsNewUser() throws Exception {
		// A known user with the token "token-1" counts as logged in, so the profile screen opens
		// with the manual form gone.
		String id = knownUser(new JSONObject().put("gender", "male"), "token-1");
		launchTo(HomeActivity.class);
		Activity p = profileScreen();
		assertEquals(View.GONE, p.findViewById(R.id.manualProfileContainer).getVisibility());
		// With a login present the Facebook button asks for confirmation first; the negative
		// button leaves the user on this screen.
		p.findViewById(R.id.buttonFacebookLogin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertSame(p, host.current());
		p.findViewById(R.id.buttonFacebookLogin).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming logs the user out at the server; a fresh handshake then reports a new user,
		// setup starts again and the stored identifier changes.
		host.awaitServer(5000, "userAuthenticate user=" + id, "authenticated=false");
		host.awaitServer(5000, "handshake user=", "new=true");
		assertTrue(host.runUntil(SetupActivity.class, 5000));
		assertNotEquals(id, userId());
		assertFalse(app().connection.isAuthenticated);
	}
}
