package com.quameria.honeyshare.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quameria.honeyshare.R;

/**
 * Hands the advert link and subject to the Renren app (or, without it, to a chooser) and closes.
 * Renren is platform 4; no share points are quoted on this path. When nothing can take the share,
 * the share SharePlatformActivity recorded for it is released.
 */
public class RenRenShareActivity extends Activity {

    private static final String TAG = "RenRenShareActivity";
    private static final String RENREN = "com.renren.mobile.android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String adUrl = intent.getStringExtra("adUrl");
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        int adId = intent.getIntExtra("adId", 0);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, adUrl);
        send.setPackage(RENREN);

        if (send.resolveActivity(getPackageManager()) != null) {
            startActivity(send);
        } else {
            // Renren is not installed: any app that takes plain text, through a chooser.
            send.setPackage(null);
            if (send.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(send, getString(R.string.renren_share_via)));
            } else {
                Log.d(TAG, "Nothing can take the share of advert " + adId);
                new ShareTracking().cancelShare(adId, 4);
            }
        }
        finish();
    }
}
