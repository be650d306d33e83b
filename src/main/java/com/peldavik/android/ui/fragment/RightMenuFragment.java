package com.peldavik.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavik.R;

/**
 * The chat room's right-hand sliding menu: the selected topic's files above its links.
 */
public class RightMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_right_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a re-creation the child fragment manager restores both lists itself
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.file_list_container, new FileListFragment())
                    .add(R.id.link_list_container, new LinkListFragment())
                    .commit();
        }
    }
}
