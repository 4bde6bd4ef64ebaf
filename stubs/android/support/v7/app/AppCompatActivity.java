// Stand-in for the support library's AppCompatActivity: a plain android.app.Activity. The delegate
// hands the support action bar on to Activity.setActionBar/getActionBar; the support fragment
// manager wraps the framework one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

	private AppCompatDelegate delegate;
	private FragmentManager fragmentManager;

	public AppCompatDelegate getDelegate() {
		if (delegate == null)
			delegate = new AppCompatDelegate(this);
		return delegate;
	}

	public FragmentManager getSupportFragmentManager() {
		if (fragmentManager == null)
			fragmentManager = new FragmentManager(getFragmentManager());
		return fragmentManager;
	}
}
