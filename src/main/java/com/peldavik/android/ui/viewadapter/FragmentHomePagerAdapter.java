package com.peldavik.android.ui.viewadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peldavik.android.ui.fragment.FragmentMention;
import com.peldavik.android.ui.fragment.FragmentRoomList;

/**
 * The home screen's two pages: rooms (0) and mentions (1), in the order of HomeActivity's tabs.
 */
public class FragmentHomePagerAdapter extends FragmentPagerAdapter {

    public FragmentHomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new FragmentRoomList() : new FragmentMention();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
