// Stand-in for the support library's AppCompatDelegate, as returned by c_2.e(): a(Toolbar) is
// setSupportActionBar, handed on to Activity.setActionBar; a() is getSupportActionBar, the
// activity's framework action bar wrapped as a_2.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatDelegate {

	private final Activity activity;

	AppCompatDelegate(Activity activity) {
		this.activity = activity;
	}

	/** setSupportActionBar(Toolbar) */
	public void a(Toolbar toolbar) {
		activity.setActionBar(toolbar);
	}

	/** getSupportActionBar(); null when the activity has no action bar */
	public a_2 a() {
		ActionBar actionBar = activity.getActionBar();
		return actionBar == null ? null : new a_2(actionBar);
	}
}
