package com.peldavik.android.ui.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * An activity with a thin progress bar laid over the top of its content.
 */
public abstract class ProgressBarActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    /** Made on the first call, after setContentView, on top of the content. */
    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return progressBar;
    }
}
