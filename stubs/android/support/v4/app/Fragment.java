// Stand-in for the support library's Fragment: an android.app.Fragment (so <fragment> tags in
// layouts inflate through the framework). Its obfuscated hooks are called from the framework
// lifecycle: a(Bundle) from onCreate, d() from onStart, s() from onResume, b() from onDetach;
// Q is the fragment's view (mView); i(), h(), j(), a(int) are getActivity(), getContext(),
// getResources(), getString(int).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class Fragment extends android.app.Fragment {

	/** The fragment's view (mView), from onViewCreated until onDestroyView. */
	public View Q;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
	}

	/** onCreate(Bundle) hook */
	public void a(Bundle savedInstanceState) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Q = view;
	}

	@Override
	public void onStart() {
		super.onStart();
		d();
	}

	/** onStart() hook */
	public void d() {
	}

	@Override
	public void onResume() {
		super.onResume();
		s();
	}

	/** onResume() hook */
	public void s() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Q = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		b();
	}

	/** onDetach() hook */
	public void b() {
	}

	/** getActivity() */
	public Activity i() {
		return getActivity();
	}

	/** getContext() */
	public Context h() {
		return getContext();
	}

	/** getResources() */
	public Resources j() {
		return getResources();
	}

	/** getString(int) */
	public String a(int resId) {
		return getString(resId);
	}
}
