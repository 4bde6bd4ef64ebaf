/*
 * Lists the countries held in the app's local store through a CountryFilterAdapter and sorts the
 * adapter's own list each time the screen resumes.
 */
package com.galvilio.strangers.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.CountryFilterAdapter;
import com.galvilio.strangers.adapters.CountryItemComparator;

import java.util.Collections;

public class CountryFilterActivity extends BaseActivity
{
	private CountryFilterAdapter countryAdapter;

	/**
	 * Activity lifecycle
	 */
	@Override
	protected final int getLayoutId()
	{
		return R.layout.country_filter_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Countries & adapter.
		countryAdapter = new CountryFilterAdapter(this, app.settings.localStore.countries);

		// Create listview
		ListView list = findViewById(R.id.list);
		// The adapter keeps this same list, so sorting it later changes the order the ListView
		// shows.
		list.setAdapter(countryAdapter);
	}

	@Override
	protected void onResume()
	{
		// The sort runs on every resume rather than once in onCreate, so the list is reordered
		// each time the screen comes back; the comparator is given the adapter itself.
		super.onResume();

		// Sort countries.
		Collections.sort(countryAdapter.countries, new CountryItemComparator(countryAdapter));
	}
}
