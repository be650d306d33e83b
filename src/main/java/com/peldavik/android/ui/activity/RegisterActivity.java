/*
 * Collects an email and password, checks them locally, and registers the account on a background
 * task, then starts the app session with the returned token. Checks run in a fixed order: empty
 * fields, email format, then minimum length, and the first failure shows a toast and stops. The
 * task returns an empty string on success, which finishes with the go-to-login result code; any
 * other result is shown as a toast. Google account names on the device fill the email suggestions,
 * and a go-to-login text finishes with the same result code.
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
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.calnerio.android.infrastructure.restclient.EmailAlreadyRegisteredException;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.restclient.PeldavikCredential;

public class RegisterActivity extends Activity {
    private AutoCompleteTextView inputEmail;
    private EditText inputPassword;
    private Button btnRegister;
    private CheckBox togglePassword;
    private ImageView resetEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        inputEmail = (AutoCompleteTextView) findViewById(R.id.editUsernameReg);
        inputPassword = (EditText) findViewById(R.id.editPasswordReg);
        btnRegister =  (Button) findViewById(R.id.buttonRegister);
        togglePassword = (CheckBox) findViewById(R.id.seePasswordReg);
        resetEmail =  (ImageView) findViewById(R.id.resetUsernameReg);

        // Only "com.google" accounts are listed; with none, the field gets no suggestions.
        List<String> listAccountRegister = new ArrayList<String>();
        AccountManager am = AccountManager.get(this);
        // Get a list of accounts registered in this device
        for (Account account : am.getAccountsByType("com.google")) {
            listAccountRegister.add(account.name);
        }

        // autocomplete inputEmail
        ArrayAdapter<String> accountAdapter =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_dropdown_item_1line, listAccountRegister);
        inputEmail.setAdapter(accountAdapter);
        inputEmail.setThreshold(1);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();

                // Checked first, so the format and length checks never see an empty value.
                if (username.isEmpty() || password.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Form cannot be empty!", Toast.LENGTH_SHORT).show();
                }
                else if (!isEmailValid(username)){
                    Toast.makeText(getApplicationContext(), "You incorrectly typed your email.", Toast.LENGTH_SHORT).show();
                }else if (password.trim().length() < 8){
                    Toast.makeText(getApplicationContext(), "Your password is too short. Try to add more words.", Toast.LENGTH_SHORT).show();
                }else{
                    // The form has a single password field, so the confirmation sent to the server
                    // is a copy and always equals password.
                    String password_confirm = password ;
                    register(username, password, password_confirm);
                }
            }
        });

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
                inputEmail.setText("");

            }
        });

        findViewById(R.id.text_goto_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with a result code and leaves opening the login screen to the launching
                // activity.
                setResult(UICodes.RegisterResultCode.RESULT_GO_TO_LOGIN.value);
                finish();
                overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
            }
        });
    }

    /**
     * Creates the configuration on the UI thread, as login does; PeldavikClient.register fetches it.
     */
    private void register(String username, String password, String password_confirm) {
        ((PeldavikApplication) getApplication()).createConfiguration();
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Looked up before the task runs; onPostExecute relies on this reference.
                pb = (ProgressBar) findViewById(R.id.pbRegister); //progressbar
                pb.setVisibility(ProgressBar.VISIBLE);

                // Keeps a second tap from starting a parallel registration; it is re-enabled in
                // onPostExecute on every outcome.
                btnRegister.setEnabled(false); // disable button register

                // set hide softkeyboard after submit
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.editUsernameReg).getWindowToken(), 0);
                imm.hideSoftInputFromWindow(findViewById(R.id.editPasswordReg).getWindowToken(), 0);
            }

            @Override
            protected String doInBackground(String... params) {
                PeldavikApplication app = (PeldavikApplication) getApplication();
                // Staying empty signals success to onPostExecute.
                String message = "";
                try {
                    // register, building the credential and initialize run in order, and any throw
                    // skips the remaining steps and leaves the exception's text as the result.
                    PeldavikClient peldavikClient = PeldavikClient.register(app.getConfiguration(), username, password, password_confirm, app.getHttpClient());
                    PeldavikCredential credential = new PeldavikCredential(app.getConfiguration().getConfiguration("base_url"), peldavikClient.token);
                    app.getInitializer().initialize(credential, username);
                } catch (EmailAlreadyRegisteredException e) {
                    // An already-registered email is reported with the exception's text, the same
                    // way as any other failure.
                    message = e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                if (pb.isShown()) {
                    pb.setVisibility(ProgressBar.GONE);
                }

                btnRegister.setEnabled(true);

                // Only an empty string counts as success; null, from an exception without a
                // message, falls into the toast branch like any other error.
                if (message != null && message.isEmpty()) {
                    // when register successed ==> go to Login Screen

                    setResult(UICodes.RegisterResultCode.RESULT_GO_TO_LOGIN.value);
                    finish();
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);

                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            private ProgressBar pb; // progressbar

        }.execute();
    }

    //isEmail Valid email
    private static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
}
