/*
 * Asks for an e-mail and sends it to the server's forgotten-password call on a background task,
 * after fetching the configuration the way LoginActivity does. The server's answer comes back as
 * the text of the exception forgotPassword always throws; it is shown as a toast and the screen
 * finishes with the go-to-login result code. A configuration failure is shown and the form stays.
 */
package com.peldavik.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;

import us.calnerio.android.infrastructure.restclient.PeldavikClient;

public class ForgotPasswordActivity extends Activity {

    /**
     * Doubles as a marker: onPostExecute compares the returned text with it to decide whether to
     * stay on the form.
     */
    private static final String CONFIGURATION_FAILED = "Could not connect to configuration server";

    private EditText inputEmail;
    private Button btnSubmit;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        inputEmail = (EditText) findViewById(R.id.editEmailForgot);
        btnSubmit = (Button) findViewById(R.id.btnForgotPassword);
        pb = (ProgressBar) findViewById(R.id.pbForgotPassword);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString().trim();
                // Trimmed first, so spaces alone count as empty; no e-mail format check is made
                // here.
                if (email.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Form cannot be empty!", Toast.LENGTH_SHORT).show();
                } else {
                    sendForgotPassword(email);
                }
            }
        });

        findViewById(R.id.textBackToLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });
    }

    private void goToLogin() {
        // The result code the caller reads to return to the sign-in screen.
        setResult(UICodes.ForgotPasswordResultCode.RESULT_GO_TO_LOGIN.value);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    private void sendForgotPassword(final String email) {
        final PeldavikApplication app = (PeldavikApplication) getApplication();
        // Each submit replaces the configuration with a new one, even one an earlier screen had
        // already built.
        app.createConfiguration();

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                pb.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs here because fetching may go to the network, which the main thread must not
                // do.
                if (!app.getConfiguration().fetchIfNeeded()) {
                    return CONFIGURATION_FAILED;
                }
                try {
                    PeldavikClient.forgotPassword(app.getConfiguration(), email, app.getHttpClient());
                    // A normal return means an empty toast, and the screen still goes to login.
                    return "";
                } catch (RuntimeException e) {
                    // The server's answer, as "results . message"
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                pb.setVisibility(View.GONE);
                btnSubmit.setEnabled(true);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // Called on the constant, so a null message from an exception without text also
                // leads to login.
                if (!CONFIGURATION_FAILED.equals(message)) {
                    goToLogin();
                }
            }
        }.execute();
    }
}
