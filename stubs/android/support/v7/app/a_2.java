// Stand-in for the support library's ActionBar (obfuscated name a_2): wraps the framework
// android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a_2 {

	private final ActionBar actionBar;

	a_2(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** setDisplayHomeAsUpEnabled(boolean) */
	public void a(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setDisplayShowTitleEnabled(boolean) */
	public void b(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/** setTitle(int) */
	public void a(int resId) {
		actionBar.setTitle(resId);
	}

	/** setTitle(CharSequence) */
	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}
}
