// Stand-in for the support library's FragmentPagerAdapter (obfuscated name q): c() is getCount(),
// a(int) is getItem(int); instantiateItem adds a page's fragment to the pager through the
// framework fragment manager (or takes the one the framework restored under the page's tag).
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class q {

	private final l fragmentManager;

	public q(l fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/** getCount() */
	public abstract int c();

	/** getItem(int) */
	public abstract Fragment a(int position);

	public Fragment instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = (Fragment) fragmentManager.manager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = a(position);
			fragmentManager.manager.beginTransaction().add(container.getId(), fragment, tag).commit();
		}
		return fragment;
	}
}
