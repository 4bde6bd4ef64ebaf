// Stand-in for a rate-this-app prompt (most likely kobakei RateThisApp, obfuscated com.a.a.b_2):
// a(config) = init, a(context) = onCreate (counts a launch, remembers the first one),
// b(context) = showRateDialogIfNeeded. The dialog is asked for once the app was first launched at
// least the configured number of days ago or has been launched the configured number of times,
// and never again after "rate now" (which opens the store page) or "no thanks"; "later" starts
// the count again. The state is kept in shared preferences.
package com.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class b_2 {

	private static final String PREFS = "RateThisApp";
	private static final String INSTALL_DATE = "installDate";
	private static final String LAUNCH_TIMES = "launchTimes";
	private static final String OPT_OUT = "optOut";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static b_3 config;

	private b_2() {
	}

	/** Config: days since the first launch and number of launches before asking, and the dialog's string resources. */
	public static final class b_3 {
		final int installDays;
		final int launchTimes;
		/** Title, message, "rate now", "no thanks" and "remind me later" string resource ids. */
		public int d, e, f, g, h;

		public b_3(int installDays, int launchTimes) {
			this.installDays = installDays;
			this.launchTimes = launchTimes;
		}
	}

	public static void a(b_3 configuration) {
		config = configuration;
	}

	public static void a(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains(INSTALL_DATE)) {
			editor.putLong(INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
	}

	public static boolean b(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(OPT_OUT, false)) {
			return false;
		}
		long installDate = prefs.getLong(INSTALL_DATE, System.currentTimeMillis());
		if (prefs.getInt(LAUNCH_TIMES, 0) < config.launchTimes
				&& System.currentTimeMillis() - installDate < config.installDays * DAY) {
			return false;
		}
		new AlertDialog.Builder(context)
				.setTitle(config.d)
				.setMessage(config.e)
				.setPositiveButton(config.f, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(OPT_OUT, true).apply();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNegativeButton(config.g, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(OPT_OUT, true).apply();
					}
				})
				.setNeutralButton(config.h, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(INSTALL_DATE, System.currentTimeMillis()).putInt(LAUNCH_TIMES, 0).apply();
					}
				})
				.show();
		return true;
	}
}
