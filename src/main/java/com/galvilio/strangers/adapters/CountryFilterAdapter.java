/*
 * Lists every country from AppUtils.listCountryLocales with its flag and a button that cycles the
 * user's filter for that country, saving the result to Realm. Each CountryItem is linked to the
 * CountryEntry in savedFilters with the same code; a click on a country with no entry creates one
 * and appends it, so the caller's list grows. Country code lists from the discovery filter rules
 * are copied at construction for CountryItemComparator. Saves run as an asynchronous Realm
 * transaction, and a country returned to neutral has its stored row deleted.
 */
package com.galvilio.strangers.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.db.CountryFilter;
import com.galvilio.strangers.logic.DiscoveryManager;
import com.galvilio.strangers.model.CountryEntry;
import com.galvilio.strangers.util.AppUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import timber.log.Timber;

public final class CountryFilterAdapter extends BaseAdapter {

  public List<CountryItem> countries;

  /**
   * Package-private so CountryItemComparator can rank these codes; filled from
   * defaultCountryFilters, while blockedCountries is filled from alwaysAllowCountryFilters.
   */
  List<String> forcedCountries;
  List<String> blockedCountries;
  private List<CountryEntry> savedFilters;
  private LayoutInflater inflater;
  Context context;

  public CountryFilterAdapter(Context context, final List<CountryEntry> savedFilters) {
    DiscoveryManager.FilterRules defaultFilters = ((App) context.getApplicationContext()).settings.filters;
    if (null == forcedCountries) {
      forcedCountries = new ArrayList<>();
      forcedCountries.addAll(defaultFilters.defaultCountryFilters);
    }
    if (null == blockedCountries) {
      blockedCountries = new ArrayList<>();
      blockedCountries.addAll(defaultFilters.alwaysAllowCountryFilters);
    }

    // Kept by reference; toggleListener appends newly created entries to this same list.
    this.savedFilters = savedFilters;
    Timber.v("Initialized with " + savedFilters.size() + " saved size.");
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    populateCountries(savedFilters);
  }

  /**
   * One listener shared by every row button; it finds its row through the button's parent tag, so
   * the button must sit directly in the row view that carries the ViewHolder.
   */
  private View.OnClickListener toggleListener = new View.OnClickListener() {
    @Override
    public final void onClick(final View view) {
      if (null != view) {
        ViewGroup listItem = (ViewGroup) view.getParent();
        ViewHolder holder = (ViewHolder) (listItem.getTag());
        if (holder != null && holder.item != null) {
          final Button button = (Button) view;

          final CountryEntry savedFilter;
          if (null != holder.item.savedFilter) {
            savedFilter = holder.item.savedFilter;
          } else {
            savedFilter = new CountryEntry();
            savedFilter.code = holder.item.code;
            holder.item.savedFilter = savedFilter;
            savedFilters.add(savedFilter);
          }
          DiscoveryManager.FilterRules filterRules = ((App) context.getApplicationContext()).settings.filters;
          // A change is allowed when both "forceCountries" and "blockCountries" are allowed, or
          // when the code is in alwaysAllowCountryFilters; otherwise the entry is reset to neutral
          // and the dialog below is shown. An entry with both flags already set matches no cycle
          // branch and stays as it is.
          if ((filterRules.isAllowed("forceCountries") && filterRules.isAllowed("blockCountries")) || filterRules.alwaysAllowCountryFilters.contains(savedFilter.code)) {
            // Cycle neutral -> forced -> blocked -> neutral.
            if (!savedFilter.forced && !savedFilter.blocked) {
              savedFilter.forced = true;
            } else if (savedFilter.forced && !savedFilter.blocked) {
              savedFilter.forced = false;
              savedFilter.blocked = true;
            } else if (!savedFilter.forced && savedFilter.blocked) {
              savedFilter.blocked = false;
            }
          } else {
            // Changing this country is not allowed: reset it and tell the user.
            savedFilter.forced = false;
            savedFilter.blocked = false;
            // A Locale with an empty language and only the country code gives the country's name
            // in the device language for the message.
            Locale loc = new Locale("", savedFilter.code);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(context);
            String message = context.getResources().getString(R.string.countryfilter_blocked_message, loc.getDisplayCountry());
            alertBuilder.P.mMessage = message;
            alertBuilder.setCancelable(true).setPositiveButton(R.string.acknowledge, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            }).show();
          }

          // The button shows the in-memory state at once, before the save below completes.
          updateToggleButton(button, savedFilter.forced, savedFilter.blocked);

          // Opened on the clicking thread and closed in whichever of the success or error
          // callbacks runs.
          final Realm realm = Realm.getDefaultInstance();

          realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
            public void execute(Realm realm) {
              RealmQuery<CountryFilter> query = realm.where(CountryFilter.class).equalTo("code", savedFilter.code, Case.SENSITIVE);
              // A count of 0 means no row is stored yet for this code, matched case-sensitively.
              boolean isNewRecord = 0 == query.count();
              if (savedFilter.forced || savedFilter.blocked) {
                CountryFilter countryFilter;
                if (isNewRecord) {
                  countryFilter = new CountryFilter();
                  countryFilter.setCode(savedFilter.code);
                } else {
                  // An existing row is updated in place rather than duplicated.
                  countryFilter = query.findFirst();
                }
                countryFilter.setBlocked(savedFilter.blocked);
                countryFilter.setForced(savedFilter.forced);
                realm.copyToRealmOrUpdate(countryFilter);
              } else {
                // Neutral filters are not stored.
                query.findAll().deleteAllFromRealm();
              }
            }
          }, new Realm.Transaction.OnSuccess() {
                    @Override
            public void onSuccess() {
              Timber.v("Saved country filter: " + savedFilter.code);
              realm.close();
            }
          }, new Realm.Transaction.OnError() {
                    @Override
            public void onError(Throwable error) {
              Timber.v(error);
              realm.close();
            }
          });

        }
      }
    }
  };

  /**
   * Forced takes precedence when both flags are set; neither flag shows the neutral label and text
   * color.
   */
  private void updateToggleButton(Button button, boolean forced, boolean blocked) {
    if (forced) {
      button.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorAccent));
      button.setText(R.string.countryfilter_forced);
    } else if (blocked) {
      button.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.alertButtonDark));
      button.setText(R.string.countryfilter_block);
    } else {
      button.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text));
      button.setText(R.string.countryfilter_neutral);
    }
  }

  /**
   * Rebuilds countries in place when it exists; a locale whose display name or code throws
   * MissingResourceException is skipped, and for each country the first saved entry with an equal
   * code is linked.
   */
  private void populateCountries(List<CountryEntry> savedFilters) {
    List<Locale> locales = AppUtils.listCountryLocales();
    if (null != countries) {
      countries.clear();
    } else {
      countries = new ArrayList<>();
    }
    for (Locale localeItem : locales) {
      CountryItem country = new CountryItem();
      try {
        country.name = localeItem.getDisplayCountry();
        country.code = localeItem.getCountry();
      } catch (MissingResourceException mre) {
        Timber.v(mre);
        continue;
      }

      for (CountryEntry savedFilter : savedFilters) {
        if (savedFilter.code.equals(country.code)) {
          country.savedFilter = savedFilter;
          break;
        }
      }
      countries.add(country);
    }
    Timber.v("Populated list");
  }

  final class CountryItem {
    String code;
    String name;
    CountryEntry savedFilter;
  }

  @Override
  public final int getCount() {
    return countries.size();
  }

  @Override
  public final Object getItem(int position) {
    return countries.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {

    CountryItem item = (CountryItem) getItem(position);
    View view;
    ViewHolder holder;
    if (null == convertView) {
      view = inflater.inflate(R.layout.country_filter_item, parent, false);
      holder = new ViewHolder();

      holder.nameView = (TextView) view.findViewById(R.id.name);
      holder.flagView = (ImageView) view.findViewById(R.id.flag);
      holder.toggleButton = (Button) view.findViewById(R.id.toggleButton);
      holder.toggleButton.setOnClickListener(toggleListener);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder) convertView.getTag();
    }

    // Reassigned on every bind so the shared listener acts on this row's current country after the
    // view is recycled.
    holder.item = item;

    holder.nameView.setText(item.name);
    ImageView flagView = holder.flagView;
    String code = item.code;
    try {
      // Code "DE" opens "flags/de.png"; Locale.US keeps the lowercasing independent of the device
      // language. A missing asset throws IOException and hides the flag while keeping its space.
      InputStream stream = context.getAssets().open("flags/" + code.toLowerCase(Locale.US) + ".png");
      flagView.setImageDrawable(Drawable.createFromStream(stream, null));
      stream.close();
      flagView.setVisibility(View.VISIBLE);
    } catch (IOException e) {
      flagView.setVisibility(View.INVISIBLE);
      Timber.w("Failed to set flag. " + e.toString());
    }
    // A country with no saved entry shows as neutral.
    if (null != item.savedFilter) {
      updateToggleButton(holder.toggleButton, item.savedFilter.forced, item.savedFilter.blocked);
    } else {
      updateToggleButton(holder.toggleButton, false, false);
    }

    return view;
  }

  private static final class ViewHolder {
    CountryItem item;
    TextView nameView;
    ImageView flagView;
    Button toggleButton;
  }
}
