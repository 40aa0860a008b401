/*
 * Shows the page whose URL comes in the INTENT_EXTRA_WEBVIEW_URL extra, in a WebView with
 * JavaScript enabled. The window's progress feature tracks loading through the WebChromeClient.
 * The WebViewClient hides the layout's progress bar when a page finishes and shows a toast when
 * loading fails.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * A simple activity used for displaying a web-page with a {@link WebView}
 */
public class WebViewActivity extends Activity {

    /**
     * Webview client to automatically load links into the same view
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        // Once loading ends, the layout's own progress bar is removed; the window progress is fed
        // separately through mWebChromeClient.
        @Override
        public void onPageFinished(WebView view, String url) {
            // Remove progress bar when page is loaded
            findViewById(R.id.webview_progress_bar).setVisibility(View.GONE);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The toast shows the localized failure text followed by a space and the WebView's
            // error description.
            Toast.makeText(WebViewActivity.this, getResources().getString(R.string.failed_to_open_web_page) + " " + description, Toast.LENGTH_SHORT).show();
        }

    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100, but the window progress scale runs to 10000.
            // For example, 45 becomes 4500, which is 45% of the bar.
            setProgress(newProgress * 100);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Enable progress in the activity window
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview_with_progress);

        WebView webView = (WebView) findViewById(R.id.webview);

        // Retrieve extras
        if (intent != null) {
            Bundle extras = intent.getExtras();

            // Without extras, the WebView gets no clients and nothing is loaded, so the page stays
            // blank.
            if (extras != null) {
                String url = extras.getString("INTENT_EXTRA_WEBVIEW_URL");

                // The clients are attached before loadUrl so they receive events for the first
                // page.
                webView.setWebViewClient(mWebViewClient);
                webView.setWebChromeClient(mWebChromeClient);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
            }
        }
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            View decorView = getWindow().getDecorView();
            // The light navigation bar flag is ORed in, so the flags already set on the decor view
            // are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
