// Stand-in for the support library's FragmentPagerAdapter: instantiateItem adds a page's fragment
// to the pager through the framework fragment manager (or takes the one the framework restored
// under the page's tag).
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {

	private final FragmentManager fragmentManager;

	public FragmentPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public abstract int getCount();

	public abstract Fragment getItem(int position);

	public Fragment instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = (Fragment) fragmentManager.manager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			fragmentManager.manager.beginTransaction().add(container.getId(), fragment, tag).commit();
		}
		return fragment;
	}
}
