// Stand-in for the support library's FragmentTransaction: wraps the framework
// android.app.FragmentTransaction.
package android.support.v4.app;

/**
 * Hands each call to a framework transaction, not the support library's own fragment manager.
 */
public class FragmentTransaction {

	public static final int TRANSIT_FRAGMENT_OPEN = android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction setTransition(int transit) {
		transaction.setTransition(transit);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}
}
