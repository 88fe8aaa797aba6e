package com.quameria.honeyshare.utils;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the lock screen activity.
 */
public class FingerprintActivity extends AppCompatActivity {
}
