/*
 * Settings screen: sets up a toolbar titled Settings, with the subtitle hidden and a back arrow as
 * the up indicator, then places SettingFragment in the content_settings container.
 */
package com.peldavik.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.ui.fragment.SettingFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);

        toolbarTitle.setText("Settings");
        toolbarTitle.setTextSize(22);
        toolbarSubtitle.setVisibility(View.GONE);


        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }


        // Uses the platform fragment manager, not the support one, so SettingFragment is a
        // platform fragment; replace, unlike add, leaves a single fragment in the container even
        // when onCreate runs again after recreation.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_settings, new SettingFragment())
                .commit();
    }

}
