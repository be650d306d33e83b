/*
 * Feeds a FragmentPagerAdapter with four tutorial pages. The constructor builds every
 * TutorialFragment up front from a title string, a description string and a showcase drawable.
 * getItem then returns the prebuilt fragment for the position, in the order the fragments were
 * added.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peldavik.R;
import com.peldavik.android.ui.fragment.TutorialFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    /**
     * getCount reports this fixed value, so it must not exceed the number of fragments added in
     * the constructor, or getItem would index past the list.
     */
    private int pagerCount = 4;
    private List<Fragment> listFragments = new ArrayList<>();
    private Random random = new Random();

    /**
     * The context is used only to resolve strings here and is not kept.
     */
    public TutorialPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        listFragments.add(TutorialFragment.newInstance(context.getResources().getString(R.string.intro_1_title), context.getResources().getString(R.string.intro_1_desc), R.drawable.showcase_room_and_topic));
        listFragments.add(TutorialFragment.newInstance(context.getResources().getString(R.string.intro_2_title), context.getResources().getString(R.string.intro_2_desc), R.drawable.showcase_mailbox));
        listFragments.add(TutorialFragment.newInstance(context.getResources().getString(R.string.intro_3_title), context.getResources().getString(R.string.intro_3_desc), R.drawable.showcase_call));
        listFragments.add(TutorialFragment.newInstance(context.getResources().getString(R.string.intro_4_title), context.getResources().getString(R.string.intro_4_desc), R.drawable.showcase_share_file));
    }

    @Override
    public Fragment getItem(int position) {
        return listFragments.get(position);
    }

    @Override
    public int getCount() {
        return pagerCount;
    }
}
