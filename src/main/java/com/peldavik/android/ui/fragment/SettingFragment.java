/*
 * Shows the settings screen from R.xml.setting_preference and reacts to two of its switches while
 * resumed. When the sign-out key changes to on, a wait dialog is shown. After 3000 ms it is
 * dismissed, the screen's preferences are cleared, the application is reset, and the activity
 * returns RESULT_SIGN_OUT and finishes. A change to the notification key is copied as notif_sound
 * into the application's own preferences, and onResume sets the switch from that value. The change
 * listener is registered in onResume and removed in onPause.
 */
package com.peldavik.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.cgollner.unclouded.preferences.SwitchPreferenceCompat;
import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;

public class SettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Compared, ignoring case, with the key passed to onSharedPreferenceChanged.
     */
    public static String KEY_SIGN_OUT = "setting_sign_out";
    public static String KEY_NOTIFICATION_SOUND = "setting_notification";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preference);
        // Found by the same text as KEY_NOTIFICATION_SOUND; the cast needs the XML to declare this
        // preference as a SwitchPreferenceCompat.
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference("setting_notification");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Returning true lets every change be saved, and a saved change reaches
                // onSharedPreferenceChanged while the listener is registered.
                return true;
            }
        });
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        // The screen is kept for the delayed sign-out below, which may run after this fragment is
        // detached, when getActivity() is null.
        final Activity activity = getActivity();
        final PeldavikApplication app = (PeldavikApplication) activity.getApplication();
        if (KEY_SIGN_OUT.equalsIgnoreCase(key)) {
            // Only turning sign-out on acts; turning it off does nothing.
            if (sharedPreferences.getBoolean(KEY_SIGN_OUT, false)) {
                final ProgressDialog progressDialog = loadingView();
                progressDialog.show();
                // The Handler uses the looper of the thread this callback runs on, and the delayed
                // steps run in order after 3000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // commit writes synchronously, so the cleared values are saved before the
                        // reset and finish.
                        sharedPreferences.edit().clear().commit();
                        app.getInitializer().resetApplication();
                        activity.setResult(UICodes.SettingsResultCode.RESULT_SIGN_OUT.value);
                        activity.finish();
                    }
                }, 3000);
            }
        } else if (KEY_NOTIFICATION_SOUND.equalsIgnoreCase(key)) {
            if(sharedPreferences.getBoolean(KEY_NOTIFICATION_SOUND, false)){
                // The mirrored value is always written, even when it already matches.
                app.getSharedPreferences().edit().putBoolean("notif_sound", true).apply();
            }else{
                app.getSharedPreferences().edit().putBoolean("notif_sound", false).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        PeldavikApplication app = (PeldavikApplication) getActivity().getApplication();
        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) findPreference(KEY_NOTIFICATION_SOUND);
        // Defaults to on when notif_sound has never been written.
        switchPreference.setChecked(app.getSharedPreferences().getBoolean("notif_sound",true));
    }


    @Override
    public void onPause() {
        super.onPause();
        // Once unregistered, changes made elsewhere while paused are not mirrored into
        // notif_sound.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private ProgressDialog loadingView() {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("please wait...");
        return pd;
    }
}
