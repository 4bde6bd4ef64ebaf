// Stand-in for the support library's AppCompatActivity (obfuscated name c_2): a plain
// android.app.Activity. e() is getDelegate() (the support action bar, handed on to
// Activity.setActionBar/getActionBar), d() is getSupportFragmentManager() (wraps the framework
// fragment manager).
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.l;

public class c_2 extends Activity {

	private AppCompatDelegate delegate;
	private l fragmentManager;

	/** getDelegate() */
	public AppCompatDelegate e() {
		if (delegate == null)
			delegate = new AppCompatDelegate(this);
		return delegate;
	}

	/** getSupportFragmentManager() */
	public l d() {
		if (fragmentManager == null)
			fragmentManager = new l(getFragmentManager());
		return fragmentManager;
	}
}
