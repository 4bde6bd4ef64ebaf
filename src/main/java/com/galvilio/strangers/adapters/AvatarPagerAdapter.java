/*
 * Supplies the two pages of a view pager: position 0 is a DiscoverFragment and position 1 a
 * MatchesFragment, each created on first request and then kept in a public field so callers reach
 * the live fragment. Any other position yields null.
 */
package com.galvilio.strangers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvilio.strangers.fragments.DiscoverFragment;
import com.galvilio.strangers.fragments.MatchesFragment;

public final class AvatarPagerAdapter extends FragmentPagerAdapter {
  private int pageCount;
  public DiscoverFragment firstFragment;
  public MatchesFragment secondFragment;

  public AvatarPagerAdapter(FragmentManager fm) {
    super(fm);
    // Fixed at two pages, matching the two cases getItem handles.
    this.pageCount = 2;
  }

  @Override
  public final int getCount() {
    return pageCount;
  }

  @Override
  public final Fragment getItem(int position) {
    switch (position) {
      case 0:
        if (null == firstFragment) {
          firstFragment = new DiscoverFragment();
        }
        return firstFragment;
      case 1:
        if (null == secondFragment) {
          secondFragment = new MatchesFragment();
        }
        return secondFragment;
    }

    return null;
  }
}
