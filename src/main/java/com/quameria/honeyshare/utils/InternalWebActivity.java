package com.quameria.honeyshare.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameria.honeyshare.R;

/**
 * Shows the page whose URL the starter put in the intent's data, inside the app.
 */
public class InternalWebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_web);

        WebView webview = (WebView) findViewById(R.id.internal_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // Links open in this view instead of the browser.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getData().toString());
    }
}
