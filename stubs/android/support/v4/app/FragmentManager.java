// Stand-in for the support library's FragmentManager: wraps the framework
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {

	/** The framework fragment manager this one hands on to. */
	public final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	public Fragment findFragmentById(int id) {
		return (Fragment) manager.findFragmentById(id);
	}
}
