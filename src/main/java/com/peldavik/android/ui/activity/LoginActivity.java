/*
 * Shows a login form, fills the email field's suggestions from the device's Google accounts, and
 * sends the trimmed entries to the server on a background task. login creates the application
 * configuration on the UI thread. The task then fetches that configuration if needed, connects,
 * and hands the resulting token and base URL to the app initializer. The task reports back as one
 * string: empty means success and finishes with the intro result code, and any other text is shown
 * as a toast. The forgot-password and register texts also just finish with their own result codes,
 * so the launching activity decides where to go next.
 */
package com.peldavik.android.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.android.infrastructure.configuration.PeldavikConfiguration;
import us.calnerio.android.infrastructure.restclient.InvalidCredentialException;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.restclient.PeldavikCredential;

public class LoginActivity extends Activity {

    /**
     * The text of this field is what gets sent as the username; its dropdown offers the device's
     * account names.
     */
    private AutoCompleteTextView inputEmail; //username
    private EditText inputPassword; //password
    private Button btnLogin;
    private TextView  textForgotPassword;
    private TextView textRegister;
    private CheckBox togglePassword;
    private ImageView resetEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputEmail = (AutoCompleteTextView) findViewById(R.id.editUsername);
        inputPassword = (EditText) findViewById(R.id.editPassword);
        btnLogin =  (Button) findViewById(R.id.btnSubmit);
        textForgotPassword = (TextView) findViewById(R.id.textForgotPassword);
        textRegister = (TextView) findViewById(R.id.textRegister);
        togglePassword = (CheckBox) findViewById(R.id.seePassword);
        resetEmail = (ImageView) findViewById(R.id.resetUsername);


        // Only accounts of type "com.google" are collected; with none, the list stays empty and
        // the field behaves as plain text with no suggestions.
        List<String> listAccount = new ArrayList<String>();
        AccountManager am = AccountManager.get(this);
        // Get a list of accounts registered in this device
        for (Account account : am.getAccountsByType("com.google")) {
            listAccount.add(account.name);
        }

        // autocomplete inputEmail
        ArrayAdapter<String> accountAdapter =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_dropdown_item_1line, listAccount);
        inputEmail.setAdapter(accountAdapter);
        // A threshold of 1 opens the suggestions after the first typed character.
        inputEmail.setThreshold(1);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are trimmed, so spaces around the password are dropped before
                // sending; no empty check is made, so blank fields still go to the server.
                String username = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();

                /**
                 * Lets start login process
                 */
                login(username, password);
            }
        });

        textForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity does not open the next screen itself; it finishes and the result
                // code tells the launching activity where to go.
                setResult(UICodes.LoginResultCode.RESULT_GO_TO_FORGOT_PASSWORD.value);
                finish();
                // Called right after finish() so the slide animations are used for this exit.
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });

        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(UICodes.LoginResultCode.RESULT_GO_TO_REGISTER.value);
                finish();
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);

            }
        });

        // Each branch replaces the field's whole input type: the checked branch sets visible-password
        // text, and the unchecked branch the text class with the password variation.
        togglePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    //View password
                    inputPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else{
                    inputPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });

        resetEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the email field; the password is left as typed.
                inputEmail.setText("");

            }
        });



    }


    /**
     * Runs on the UI thread; the configuration is created before the task starts so doInBackground
     * can read it through getConfiguration, and username and password are captured by the task as
     * they are now.
     */
    private void login(String username, String password) {
        final PeldavikApplication app = (PeldavikApplication) getApplication();
        app.createConfiguration();

        // The task takes no parameters; it reads the captured values, and execute() is called with
        // no arguments.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // pb is looked up here rather than in onCreate; onPostExecute depends on it, which
                // holds because onPreExecute always runs before it.
                pb = (ProgressBar) findViewById(R.id.progressBar1); //progressbar
                pb.setVisibility(ProgressBar.VISIBLE);

                // Keeps a second tap from starting a parallel login; onPostExecute re-enables the
                // button on every outcome.
                btnLogin.setEnabled(false); // disable button login

                // set hide softkeyboard after submit
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard for both fields, since either may hold focus when the
                        // button is tapped.
                        imm.hideSoftInputFromWindow(findViewById(R.id.editUsername).getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(findViewById(R.id.editPassword).getWindowToken(), 0);
            }

            @Override
            protected String doInBackground(String... params) {
                PeldavikApplication app = (PeldavikApplication) getApplication();
                PeldavikConfiguration peldavikConfiguration = app.getConfiguration();
                // Staying empty is the success signal that onPostExecute checks.
                String message = "";
                try {
                    // When the fetch fails no connection is attempted and the fixed text is
                    // returned as the error.
                    if (!peldavikConfiguration.fetchIfNeeded()) {
                        message = "Could not connect to configuration server";
                    } else {

                        // initialize is reached only if connect did not throw, so message stays
                        // empty only when connect and initialize both succeed; the credential
                        // pairs the configured base_url with the returned token.
                        PeldavikClient peldavikClient = PeldavikClient.connect(app.getConfiguration(), username, password, app.getHttpClient());
                        PeldavikCredential credential = new PeldavikCredential(peldavikConfiguration.getConfiguration(
                                "base_url"), peldavikClient.token);

                        app.getInitializer()
                                .initialize(credential, username);
                    }
                } catch (InvalidCredentialException e) {
                    // The exception's text becomes the toast; if getMessage returns null,
                    // onPostExecute shows a generic invalid username or password toast instead.
                    message = e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, including one thrown by initialize, is reported the same
                    // way.
                    message = e.getMessage();
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                // Hides the progress bar only if it is currently shown.
                if (pb.isShown()) {
                    pb.setVisibility(ProgressBar.GONE);
                }

                btnLogin.setEnabled(true);

                // null comes only from an exception without a message, for example an
                // InvalidCredentialException built with no text.
                if (message == null){
                    Toast.makeText(getApplicationContext(), "Invalid username or password", Toast.LENGTH_SHORT).show();
                }else if (message.isEmpty()) {
                    // An empty string means the whole login succeeded.
                    setResult(UICodes.LoginResultCode.RESULT_GO_TO_INTRO.value);
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            // Each login call creates a new task, so each task has its own reference to the
            // progress bar.
            private ProgressBar pb;

        }.execute();
    }
}
