/*
 * Orders CountryItems by filter state for the country list: forced countries first, then blocked
 * ones, then countries in the adapter's default code lists, then the rest, with name breaking each
 * tie.
 */
package com.galvilio.strangers.adapters;

import java.util.Comparator;

public final class CountryItemComparator implements Comparator {
  final CountryFilterAdapter adapter;

  public CountryItemComparator(CountryFilterAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    CountryFilterAdapter.CountryItem x = (CountryFilterAdapter.CountryItem) o1;
    CountryFilterAdapter.CountryItem y = (CountryFilterAdapter.CountryItem) o2;
    // descending order
    boolean xIsDefault = (adapter.forcedCountries.contains(x.code)
        || adapter.blockedCountries.contains(x.code));
    boolean xIsBlocked = false;
    boolean xIsForced = false;
    if (null != x.savedFilter) {
      xIsBlocked = x.savedFilter.blocked;
      xIsForced = x.savedFilter.forced;
    }
    boolean yIsDefault = (adapter.forcedCountries.contains(y.code)
        || adapter.blockedCountries.contains(y.code));

    boolean yIsBlocked = false;
    boolean yIsForced = false;
    if (null != y.savedFilter) {
      yIsBlocked = y.savedFilter.blocked;
      yIsForced = y.savedFilter.forced;
    }
    // Passing y before x makes compareFalseFirst put true first; for x forced and y not,
    // compareFalseFirst(false, true) is negative, so x sorts ahead. Names compare with
    // String.compareTo, which is case-sensitive and not locale-aware.
    return com.google.common.collect.ComparisonChain.start()
        .compareFalseFirst(yIsForced, xIsForced)
        .compareFalseFirst(yIsBlocked, xIsBlocked)
        .compareFalseFirst(yIsDefault, xIsDefault)
        .compare(x.name, y.name)
        .result();
  }
};
