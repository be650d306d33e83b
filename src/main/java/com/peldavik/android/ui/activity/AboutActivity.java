/*
 * Shows an About screen with the shared toolbar titled and its subtitle hidden. The toolbar
 * becomes the action bar with the app icon as its up indicator. Two labels show the version name
 * and version code that the package manager reports for this app's own package.
 */
package com.peldavik.android.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.peldavik.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        toolbarTitle.setText("About");
        toolbarTitle.setTextSize(22f);
        toolbarSubtitle.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, and then every display setting is skipped.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.icon_peldavik);
        }
        TextView textViewVersionName = (TextView) findViewById(R.id.textViewVersionName);
        TextView textViewVersionCode = (TextView) findViewById(R.id.textViewVersionCode);
        // If the lookup throws NameNotFoundException, only the stack trace is printed and both
        // labels keep whatever text the layout gave them.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textViewVersionName.setText("Version " + pinfo.versionName);
            textViewVersionCode.setText("Version Code " + pinfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
