package com.galvilio.strangers.activities;

import com.galvilio.strangers.ServerCase;

import org.junit.Test;

public class LaunchActivityTest extends ServerCase {
	@Test
	public void newUserIsLedToSetup() throws Exception {
		launchTo(SetupActivity.class);
	}
}
