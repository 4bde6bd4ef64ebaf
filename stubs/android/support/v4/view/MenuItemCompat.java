// Stand-in for the support library's MenuItemCompat: getActionProvider is handed on to
// MenuItem.getActionProvider.
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {

	public static ActionProvider getActionProvider(MenuItem item) {
		return item.getActionProvider();
	}
}
