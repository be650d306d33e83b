/*
 * Shows the privacy policy page in a WebView with JavaScript turned on, and shows a progress bar
 * until a page finishes loading. The OK button just closes the activity.
 */
package com.peldavik.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.peldavik.R;

public class PrivacyPolicyActivity extends Activity{
    WebView WV_privacy_policy;
    Button OK;
    private ProgressBar pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WV_privacy_policy = (WebView) findViewById(R.id.webView_privacy_policy);
        Button ok = (Button) findViewById(R.id.bt_ok_privacy_policy);

        WV_privacy_policy.getSettings().setJavaScriptEnabled(true);
        WV_privacy_policy.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        pb = (ProgressBar) findViewById(R.id.progressBar1); //progressbar

        // Loading the URL here and returning true keeps every followed link inside this WebView
        // instead of handing it to another app.
        WV_privacy_policy.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            // Load errors are ignored, so the progress bar is hidden only through onPageFinished.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including later ones; setting GONE again changes
                // nothing.
                pb.setVisibility(ProgressBar.GONE);
            }
        });


        WV_privacy_policy.loadUrl("https://app.example/privacypolicy");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPolicyActivity.this.finish();
            }
        });
    }
}
