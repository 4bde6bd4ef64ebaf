/*
 * Shows the introduction page of the setup flow with one start button. The host must be a
 * SetupActivity: onAttach casts the context to it as the IntroCallback, and onResume casts the
 * activity to set its navigation state. Pressing start hands this fragment to the callback's
 * onProfileReady.
 */
package com.galvilio.strangers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.SetupActivity;

/**
 * In order to use this fragment your activity needs to be a SetupActivity
 */
public final class IntroductionFragment extends Fragment implements View.OnClickListener {
	/**
	 * Stands in as the callback until onAttach assigns the host.
	 */
	private static IntroCallback emptyCallback = new IntroCallback() {
		@Override public void onProfileReady(final Fragment fragment) {
 			// no-op
		}
	};

	private IntroCallback callback = emptyCallback;

	public interface IntroCallback {
		void onProfileReady(Fragment fragment);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// A host that is not a SetupActivity fails here with a ClassCastException.
		callback = (SetupActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.introduction_fragment, container, false);

		Button startDiscover = v.findViewById(R.id.buttonStart);
		startDiscover.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		SetupActivity parent = (SetupActivity) getActivity();
		parent.setNavigationState(0, false);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.buttonStart:
				callback.onProfileReady(this);
				break;
			default:
				break;
		}
	}
}
