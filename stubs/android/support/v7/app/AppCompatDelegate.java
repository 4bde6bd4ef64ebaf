// Stand-in for the support library's AppCompatDelegate, as returned by
// AppCompatActivity.getDelegate(): the support action bar is the activity's framework action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatDelegate {

	private final Activity activity;

	AppCompatDelegate(Activity activity) {
		this.activity = activity;
	}

	public void setSupportActionBar(Toolbar toolbar) {
		activity.setActionBar(toolbar);
	}

	/** Null when the activity has no action bar. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = activity.getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
