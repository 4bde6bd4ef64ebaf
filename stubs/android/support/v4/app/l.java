// Stand-in for the support library's FragmentManager (obfuscated name l): wraps the framework
// android.app.FragmentManager. a() is beginTransaction(), a(int) is findFragmentById(int).
package android.support.v4.app;

import android.app.FragmentManager;

public class l {

	/** The framework fragment manager this one hands on to. */
	public final FragmentManager manager;

	public l(FragmentManager manager) {
		this.manager = manager;
	}

	/** beginTransaction() */
	public r a() {
		return new r(manager.beginTransaction());
	}

	/** findFragmentById(int) */
	public Fragment a(int id) {
		return (Fragment) manager.findFragmentById(id);
	}
}
