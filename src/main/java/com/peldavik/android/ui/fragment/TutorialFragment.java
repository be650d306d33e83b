/*
 * Builds one intro page whose content travels in the fragment's arguments bundle: newInstance
 * packs the title, description and image resource id, and onCreateView reads them back into the
 * inflated layout. Because the values live in the arguments rather than in fields, the framework
 * hands them back when it re-creates the fragment.
 */
package com.peldavik.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavik.R;

/**
 * One intro page: a title, a description and a picture.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE = "image";

    /**
     * Create pages through this factory, because onCreateView reads getArguments() with no null
     * check.
     */
    public static TutorialFragment newInstance(String title, String description, int image) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        // The image is a drawable resource id, later passed to setImageResource.
        args.putInt(ARG_IMAGE, image);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tutorial_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.tutorial_description)).setText(args.getString(ARG_DESCRIPTION));
        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(args.getInt(ARG_IMAGE));
        return view;
    }
}
