/*
 * Lists matches from the application's match manager, newest activity first, with an empty-state
 * icon and text when there are none. The adapter wraps the manager's own list, so sorting that
 * list in place and notifying the adapter reorders the view. onStart triggers a refresh.
 * refreshMatches posts its work to the UI thread, so it can be called from other threads.
 */
package com.galvilio.strangers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.MatchesAdapter;
import com.galvilio.strangers.model.Match;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public final class MatchesFragment extends Fragment {
	private MatchesAdapter adapter;
	private View emptyIcon;
	private View emptyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App app = (App) getActivity().getApplication();
		adapter = new MatchesAdapter(this, app.matchManager.matches);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.matches_fragment, container, false);

		ListView list = v.findViewById(R.id.matchesList);
		list.setAdapter(adapter);

		emptyIcon = v.findViewById(R.id.emptyStateIcon);
		emptyText = v.findViewById(R.id.emptyStateText);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshMatches();
	}

	public void refreshMatches() {
		// Returns without doing anything when the fragment has no activity to post to.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment may have detached since the post.
				if (adapter == null || getActivity() == null) {
					return;
				}

				// The empty state follows the adapter count. The sort below does not change the
				// count.
				final int emptyStateIconVisibility = adapter.getCount() == 0 ? View.VISIBLE : View.GONE;
				if (emptyIcon.getVisibility() != emptyStateIconVisibility) {
					emptyIcon.setVisibility(emptyStateIconVisibility);
					emptyText.setVisibility(emptyStateIconVisibility);
				}

				// Sort matches by last activity date, newest first
				Collections.sort(((App)getActivity().getApplication()).matchManager.matches, new Comparator() {
					// Uses the last message's date, or the creation date for a match with no
					// messages. It compares the second date against the first, so later dates sort
					// first. Example: a match last active today comes before one created yesterday
					// with no messages.
					public int compare(Object o1, Object o2) {
						Match m1 = (Match) o1;
						Match m2 = (Match) o2;

						Date date1 = m1.getLastMessage() != null ? m1.getLastMessage().date : m1.createdAt;
						Date date2 = m2.getLastMessage() != null ? m2.getLastMessage().date : m2.createdAt;
						return Long.valueOf(date2.getTime()).
								compareTo(date1.getTime());
					}
				});
				adapter.notifyDataSetChanged();
			}
		});
	}
}
