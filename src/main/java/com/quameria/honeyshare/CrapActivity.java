/*
 * Shows the QR invite card layout as a screen; invitePIC inflates the same layout offscreen to
 * render it as a bitmap.
 */
package com.quameria.honeyshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class CrapActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_invite_layout);
    }
}
