// Stand-in for the support library's ActionBar: wraps the framework android.app.ActionBar.
package android.support.v7.app;

/**
 * Hands each call to the framework action bar, unlike the support library.
 */
public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setTitle(int resId) {
		actionBar.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}
}
