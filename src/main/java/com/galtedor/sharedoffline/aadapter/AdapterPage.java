/*
 * Backs a pager with a list the caller keeps: each page position reads the same index of that
 * list, and the page count is the list's current size.
 */
package com.galtedor.sharedoffline.aadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages over the given fragments, in their list order.
 */
public class AdapterPage extends FragmentPagerAdapter {

  /**
   * Kept by reference, not copied, so the caller's later changes to the list alter the pages.
   */
  private final ArrayList<Fragment> fragments;

  public AdapterPage(FragmentManager fm, ArrayList<Fragment> fragments) {
    super(fm);
    this.fragments = fragments;
  }

  @Override
  public Fragment getItem(int position) {
    // A position outside the list throws IndexOutOfBoundsException.
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }
}
