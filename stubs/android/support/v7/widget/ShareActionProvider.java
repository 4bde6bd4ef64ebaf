// Stand-in for the support library's ShareActionProvider (named as actionProviderClass in the
// menu): an android.view.ActionProvider whose menu item, when chosen, offers the share intent
// in the system chooser.
package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.View;

public class ShareActionProvider extends ActionProvider {

	private final Context context;
	private Intent shareIntent;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}

	/** No action view: the item shows as a plain menu item. */
	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean onPerformDefaultAction() {
		if (shareIntent == null)
			return false;
		context.startActivity(Intent.createChooser(shareIntent, null));
		return true;
	}
}
