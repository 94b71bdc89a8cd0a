/*
 * Supplies the main screen's view pager with its five pages, building a new fragment whenever
 * FragmentPagerAdapter asks for a position. It also records whichever page the pager last made
 * primary, so callers can reach the page now on screen. The public fields only carry values from
 * callers to the photo page, and nothing in this adapter reads them.
 */
package com.velvifen.coinaphoto.adapters;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.velvifen.coinaphoto.fragments.HomeFragment;
import com.velvifen.coinaphoto.fragments.MainFragment;
import com.velvifen.coinaphoto.fragments.MarketFragment;
import com.velvifen.coinaphoto.fragments.MenuFragment;
import com.velvifen.coinaphoto.fragments.PhotoDuelsFragment;
import com.velvifen.coinaphoto.fragments.TakePhotoFragment;

import java.util.ArrayList;

/**
 * The five pages of the main screen, in the order of MainFragment's PAGE_ constants. The public
 * fields are what MainFragment.setTakePhoto fills before it shows the upload page, which takes
 * them from here when it is shown.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {
    public String albumId;
    public ArrayList<String> challengeNames;
    public String type;
    public ArrayList<Uri> imageUris;

    private Fragment currentFragment;

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position not matched by the four PAGE_ cases gets the menu page, so every index
        // below getCount yields a fragment.
        switch (position) {
            case MainFragment.PAGE_HOME:
                return HomeFragment.newInstance();
            case MainFragment.PAGE_MARKET:
                return MarketFragment.newInstance();
            case MainFragment.PAGE_TAKE_PHOTO:
                return TakePhotoFragment.newInstance();
            case MainFragment.PAGE_PHOTO_DUELS:
                return PhotoDuelsFragment.newInstance();
            default:
                return MenuFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Fixed at five, so getItem is never asked for more pages than its four cases plus the
        // default.
        return 5;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this each time the primary page changes. currentFragment stays null
        // until the first call and then always holds the page the pager last made primary.
        currentFragment = (Fragment) object;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
