/*
 * Shows a loading animation from a bundled HTML asset in a WebView, and publishes the activity
 * through a static field on the application class for other code to reach.
 */
package com.quameria.honeyshare.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;

public class LoadingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_activiry);

        HoneyShareApplication.loadingActivity=this;
        WebView webview = (WebView) findViewById(R.id.load_);
        // Together with wide viewport, scales the page to fit the screen width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.loadUrl("file:///android_asset/beeloading.html");
        webview.setBackgroundColor(0x00FFFFFF); // fully transparent

    }
}
