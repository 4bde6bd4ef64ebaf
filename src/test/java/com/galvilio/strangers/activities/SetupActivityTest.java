/*
 * Checks the two steps of setup: the introduction shows its title and Start button with no gender
 * choice, and pressing Start replaces it with the profile step, hiding the title and renaming the
 * action bar.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;

import org.junit.Test;

public class SetupActivityTest extends ServerCase {
	@Test
	public void startLeadsFromIntroductionToProfileStep() throws Exception {
		launchTo(SetupActivity.class);
		Activity a = host.current();
		assertNull(a.findViewById(R.id.rGender));
		assertEquals(View.VISIBLE, a.findViewById(R.id.titleText).getVisibility());
		a.findViewById(R.id.buttonStart).performClick();
		// The step change is given 100 ms to take effect before the checks.
		host.run(100);
		assertTrue(a.findViewById(R.id.rGender).isShown());
		assertNull(a.findViewById(R.id.buttonStart));
		assertEquals(a.getString(R.string.profile_title), a.getActionBar().getTitle());
		assertEquals(View.GONE, a.findViewById(R.id.titleText).getVisibility());
	}
}
