// Stand-in for the support library's MenuItemCompat (obfuscated name g): a(MenuItem) is
// getActionProvider, handed on to MenuItem.getActionProvider.
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class g {

	/** getActionProvider(MenuItem) */
	public static ActionProvider a(MenuItem item) {
		return item.getActionProvider();
	}
}
