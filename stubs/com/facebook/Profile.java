// Stand-in for the Facebook SDK's Profile: only the current profile, kept in memory, which the
// app clears on logout.
package com.facebook;

public final class Profile {

	private static Profile current;

	public static synchronized void setCurrentProfile(Profile profile) {
		current = profile;
	}
}
