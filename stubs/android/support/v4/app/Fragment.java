// Stand-in for the support library's Fragment: an android.app.Fragment (so <fragment> tags in
// layouts inflate through the framework), which keeps its view in mView as the support one does.
package android.support.v4.app;

import android.os.Bundle;
import android.view.View;

public class Fragment extends android.app.Fragment {

	/** The fragment's view, from onViewCreated until onDestroyView. */
	public View mView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mView = view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mView = null;
	}
}
