/*
 * Opens CountryFilterActivity from Home after feeding discovery rules into the settings, then
 * builds rows through the list's own CountryFilterAdapter and clicks their toggle buttons. A click
 * moves a country from neutral to forced, from forced to blocked, and from blocked back to
 * neutral. stored() reads the result back through a new FilterSettings, polling until the write
 * has landed. forgetStoreInMemory() drops Realm's cached tables so that the value must come from
 * the file. After each test the stored CountryFilter records are deleted, so the next test starts
 * with none.
 */
package com.galvilio.strangers.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.CountryFilterActivity;
import com.galvilio.strangers.db.CountryFilter;
import static com.galvilio.strangers.fragments.DiscoverFragmentTest.entry;
import com.galvilio.strangers.logic.DiscoveryManager;
import com.galvilio.strangers.model.CountryEntry;
import com.galvilio.strangers.model.FilterSettings;
import com.galvilio.strangers.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import io.realm.Realm;

/** The country filter screen: CountryFilterActivity with this adapter and CountryItemComparator. */
public class CountryFilterAdapterTest extends ServerCase {
	private CountryFilterActivity screen;
	private CountryFilterAdapter adapter;

	@After
	public void forgetStoredCountries() {
		Realm.getDefaultInstance().executeTransaction(realm -> realm.where(CountryFilter.class).findAll().deleteAllFromRealm());
	}

	/** Lets the server's filter rules arrive (as the handshake hands them on), then opens the screen from Home. */
	private void open(String rules, int entries) throws Exception {
		launchHome();
		app().settings.parseJSONDiscover(new JSONObject(rules));
		DiscoveryManager.FilterRules parsed = app().settings.filters;
		// Waits up to 100 × 20 ms until the three rule lists together hold at least entries items.
		// With entries 0 it goes straight on; for rules listing IT and FR it waits for 2.
		for (int i = 0; i < 100 && parsed.premiumFilters.size() + parsed.alwaysAllowCountryFilters.size() + parsed.defaultCountryFilters.size() < entries; i++)
			host.run(20);
		host.current().startActivity(new Intent(app(), CountryFilterActivity.class));
		assertTrue(host.runUntil(CountryFilterActivity.class, 3000));
		screen = (CountryFilterActivity) host.current();
		// The adapter is taken from the list, so the rows built below come from the same instance
		// the screen shows.
		adapter = (CountryFilterAdapter) ((ListView) screen.findViewById(R.id.list)).getAdapter();
	}

	private int position(String code) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.countries.get(i).code.equals(code)) return i;
		// An unknown code fails the test and names the code.
		throw new AssertionError(code);
	}

	private View row(String code) {
		// Passing a null convertView makes getView build a new row on every call.
		return adapter.getView(position(code), null, (ListView) screen.findViewById(R.id.list));
	}

	private static String buttonText(View row) {
		return ((Button) row.findViewById(R.id.toggleButton)).getText().toString();
	}

	/** Drops the store's records from memory, as a new process starts without them: they are read from the file again. */
	private static void forgetStoreInMemory() throws Exception {
		java.lang.reflect.Field lock = Realm.class.getDeclaredField("lock"), tables = Realm.class.getDeclaredField("tables");
		lock.setAccessible(true);
		tables.setAccessible(true);
		// The static tables field is cleared while holding the object kept in the static lock
		// field.
		synchronized (lock.get(null)) { tables.set(null, null); }
	}

	/** How the store gives the country back on the next start, once the write has reached it. */
	private String stored(String code, String expected) throws Exception {
		String state = null;
		// Each pass reads a new FilterSettings, and a country without a record counts as neutral.
		// The loop stops on a match or after 100 passes, and the last state read is returned so
		// the assertion can report it.
		for (int i = 0; i < 100 && !expected.equals(state); i++, host.run(20)) {
			state = "neutral";
			for (CountryEntry entry : new FilterSettings(app()).countries)
				if (entry.code.equals(code)) state = entry.forced ? "forced" : entry.blocked ? "blocked" : "neutral";
		}
		return state;
	}

	@Test
	public void everyCountryIsListedAndItsButtonCyclesAndIsStored() throws Exception {
		open("{}", 0);
		assertEquals(AppUtils.listCountryLocales().size(), adapter.getCount());
		assertTrue(adapter.getCount() > 200);
		View germany = row("DE");
		assertEquals("Germany", ((TextView) germany.findViewById(R.id.name)).getText().toString());
		assertTrue(((ImageView) germany.findViewById(R.id.flag)).getDrawable() != null);
		assertEquals(screen.getString(R.string.countryfilter_neutral), buttonText(germany));

		germany.findViewById(R.id.toggleButton).performClick();
		assertEquals(screen.getString(R.string.countryfilter_forced), buttonText(germany));
		// The click changes the in-memory store at once, and the entry is at index 0 because the
		// store was empty before it.
		assertTrue(app().settings.localStore.countries.get(0).forced);
		assertEquals("forced", stored("DE", "forced"));
		forgetStoreInMemory();
		// Reading forced again after the caches were dropped shows that the value was written to
		// the file.
		assertEquals("forced", stored("DE", "forced"));

		germany.findViewById(R.id.toggleButton).performClick();
		assertEquals(screen.getString(R.string.countryfilter_block), buttonText(germany));
		assertEquals("blocked", stored("DE", "blocked"));

		germany.findViewById(R.id.toggleButton).performClick();
		assertEquals(screen.getString(R.string.countryfilter_neutral), buttonText(germany));
		assertEquals("neutral", stored("DE", "neutral"));
	}

	@Test
	public void sortedForcedThenBlockedThenDefaultThenName() throws Exception {
		app().settings.localStore.countries.add(entry("AT", false));
		app().settings.localStore.countries.add(entry("PL", true));
		// The 2 is the number of rule entries to wait for, here IT and FR.
		open("{defaultCountryFilters:['IT'],alwaysAllowCountryFilters:['FR']}", 2);
		String[] first = new String[5];
		for (int i = 0; i < first.length; i++) first[i] = adapter.countries.get(i).code;
		// PL is forced and AT is blocked, FR and IT come from the rules, and AF is the first of
		// the remaining countries by name.
		assertEquals("PL AT FR IT AF", String.join(" ", first));
	}

	@Test
	public void countryTheRulesDoNotAllowIsResetWithAMessage() throws Exception {
		CountryEntry germany = entry("DE", true);
		app().settings.localStore.countries.add(germany);
		// Germany starts out stored as forced, but these rules make forceCountries premium and
		// only allow FR.
		open("{premiumFilters:['forceCountries'],alwaysAllowCountryFilters:['FR']}", 2);
		View row = row("DE");
		row.findViewById(R.id.toggleButton).performClick();
		// After the click both flags are cleared, the row is neutral again, and a dialog names the
		// country.
		assertFalse(germany.forced || germany.blocked);
		assertEquals(screen.getString(R.string.countryfilter_neutral), buttonText(row));
		assertEquals(screen.getString(R.string.countryfilter_blocked_message, "Germany"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		View france = row("FR");
		france.findViewById(R.id.toggleButton).performClick();
		assertEquals(screen.getString(R.string.countryfilter_forced), buttonText(france));
		// France is listed under alwaysAllowCountryFilters, so its click succeeds and is stored.
		assertEquals("forced", stored("FR", "forced"));
	}
}
