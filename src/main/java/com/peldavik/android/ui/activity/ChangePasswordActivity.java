/*
 * Lets the signed-in user change their password. Tapping the save menu item passes both fields to
 * User.changePassword, and the outcome comes back only as events from the application's
 * EventPublisher. A requested event opens a progress dialog; a succeeded event closes it, shows a
 * toast and finishes; a failed event closes it and shows an error toast. Each subscriber is
 * recorded so removeEventSubscribers can unregister the same objects.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserPasswordChangeFailed;
import us.calnerio.model.event.active.UserPasswordChangeRequested;
import us.calnerio.model.event.active.UserPasswordChangeSucceeded;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Created in progress() when the requested event arrives, and dismissed by the succeeded and
     * failed handlers.
     */
    private ProgressDialog progressDialog;
    private Menu menu;
    /**
     * Taken once from the application's getSignedInUser() in onCreate and used by the save action.
     */
    private User user;
    private PeldavikApplication app;
    private EditText editChange_Password_old, editChange_Password_New;
    /**
     * Mirrors every subscriber registered with the publisher, so the same instances can be
     * unregistered in one pass.
     */
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();
    private CheckBox togglePassword, togglePassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_account);
        app = (PeldavikApplication) getApplication();
        user = app.getSignedInUser();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        toolbarTitle.setText("Change Password");
        toolbarTitle.setTextSize(22f);
        toolbarSubtitle.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }

        editChange_Password_old = (EditText) findViewById(R.id.editChange_Password_old);
        editChange_Password_New = (EditText) findViewById(R.id.editChange_Password_New);
        togglePassword = (CheckBox) findViewById(R.id.seePasswordOld);
        togglePassword2 = (CheckBox) findViewById(R.id.seePasswordNew);

        // Checking the box shows the old password as visible-password text; unchecking sets the
        // text class plus the password variation.
        togglePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    editChange_Password_old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    editChange_Password_old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Same toggle for the new-password field.
        togglePassword2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    editChange_Password_New.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    editChange_Password_New.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });


        // Each handler posts its work through runOnUiThread, so dialog, toast and finish calls run
        // on the UI thread whatever thread the publisher delivers events on.
        addEventSubscriber(new EventSubscriber<UserPasswordChangeRequested>() {
            @Override
            public void handleEvent(UserPasswordChangeRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress();
                    }
                });
            }
        });

        // The dialog is dismissed only if still showing, then finish closes this screen.
        addEventSubscriber(new EventSubscriber<UserPasswordChangeSucceeded>() {
            @Override
            public void handleEvent(UserPasswordChangeSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "Password changed", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });

        // On failure the screen stays open with the typed values, so the user can edit them and
        // save again.
        addEventSubscriber(new EventSubscriber<UserPasswordChangeFailed>() {
            @Override
            public void handleEvent(UserPasswordChangeFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "Change password failed", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });



    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters every subscriber so no later event acts on this screen once it is destroyed.
        removeEventSubscribers();
    }
    /**
     * Builds a fresh dialog on every request, replacing the previous reference in the field.
     */
    private void progress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }
    /**
     * Registers and records in one step, so removeEventSubscribers undoes exactly what was
     * registered.
     */
    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }
    /**
     * Unregisters each recorded subscriber through unregisterSubsriber, then empties the list, so
     * a second call does nothing.
     */
    private void removeEventSubscribers() {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
        }
        subscribers.clear();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_save_change_password, menu);
        // Kept in the menu field.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_save:
                // Sends the raw text of both fields, empty strings included, with no local check;
                // the result arrives only through the subscribed events.
                user.changePassword(editChange_Password_old.getText().toString(), editChange_Password_New.getText().toString());
                break;
        }
        // Every item, home/up included, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
