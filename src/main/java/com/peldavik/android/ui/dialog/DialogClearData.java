/*
 * Preference dialog that asks the user to confirm signing out and records the answer as a boolean
 * under SettingFragment.KEY_SIGN_OUT in the default shared preferences. onPrepareDialogBuilder
 * strips the stock AlertDialog title and buttons, so the title, message and both buttons come from
 * the custom layout bound in onBindDialogView. Each of those buttons dismisses the dialog and then
 * writes true or false. onClick writes the same key for the dialog's own button callbacks.
 */
package com.peldavik.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.ui.fragment.SettingFragment;

/**
 * Sign out confirmation preference dialog; stores the choice under SettingFragment.KEY_SIGN_OUT.
 */
public class DialogClearData extends DialogPreference {

    private TextView textViewTitle;
    private TextView textViewMessage;
    private Button buttonPositive;
    private Button buttonNegative;
    /**
     * Default preferences of the constructing context. Every answer is written with apply(), which
     * updates memory at once and writes to disk in the background.
     */
    private SharedPreferences sharedPref;


    public DialogClearData(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // onBindDialogView looks up views in this layout by id, so it must contain the title,
        // message and both button ids used there.
        setDialogLayoutResource(R.layout.dialog_clear_data);
    }

    /**
     * override method @onPrepareDialogBuilder()
     *
     * @param builder like Alert Dialog
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // hide default alert dialog title and buttons
        builder.setTitle(null);
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    /***
     * set View to show
     *
     * @param view view from custom view
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        //setup
        this.textViewMessage = (TextView) view.findViewById(R.id.peldavik_dialog_message);
        // Views are looked up again on every bind, so the listeners attach to the buttons of the
        // dialog currently being shown.
        this.textViewTitle = (TextView) view.findViewById(R.id.peldavik_dialog_tittle);
        this.buttonPositive = (Button) view.findViewById(R.id.peldavik_dialog_positive_button);
        this.buttonNegative = (Button) view.findViewById(R.id.peldavik_dialog_negative_button);


        this.buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first and the key written afterwards; Ok stores true.
                getDialog().dismiss();
                sharedPref.edit().putBoolean(SettingFragment.KEY_SIGN_OUT, true).apply();
            }
        });
        this.buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // Cancel stores false explicitly instead of leaving the key alone, so a true
                // stored earlier is overwritten.
                sharedPref.edit().putBoolean(SettingFragment.KEY_SIGN_OUT, false).apply();
            }
        });

        // set texts of title, message and buttons
        textViewTitle.setText("Sign Out");
        textViewMessage.setText("Are your sure to sign out?");
        buttonPositive.setText("Ok");
        buttonNegative.setText("Cancel");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button value other than positive or negative leaves the key unchanged.
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            sharedPref.edit().putBoolean(SettingFragment.KEY_SIGN_OUT, true).apply();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            sharedPref.edit().putBoolean(SettingFragment.KEY_SIGN_OUT, false).apply();
        }
    }
}
