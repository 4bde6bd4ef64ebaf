// Stand-in for the support library's FragmentTransaction (obfuscated name r): wraps the framework
// android.app.FragmentTransaction.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class r {

	private final FragmentTransaction transaction;

	r(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** setTransition(TRANSIT_FRAGMENT_OPEN) */
	public r b() {
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		return this;
	}

	/** addToBackStack(null) */
	public r a() {
		transaction.addToBackStack(null);
		return this;
	}

	/** replace(int, Fragment) */
	public r a(int containerViewId, Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	/** commit() */
	public int e() {
		return transaction.commit();
	}
}
