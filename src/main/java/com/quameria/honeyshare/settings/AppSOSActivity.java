/*
 * Shows the activity_app_sos layout and adds no behaviour beyond the base activity setup.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quameria.honeyshare.R;

public class AppSOSActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sos);
    }
}
