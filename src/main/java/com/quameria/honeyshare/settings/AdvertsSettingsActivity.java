/*
 * Keeps one switch in step with the adverts auto-scroll flag held by HoneyShareApplication. The
 * flag is read once in onCreate and written back on every click, and any action bar item acts as
 * back.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;

public class AdvertsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adverts_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_adverts_lbl);



        final SwitchCompat sc = (SwitchCompat) findViewById(R.id.auto_scroll_switch);
        // Only a true setting changes the switch; otherwise it keeps the state the layout gives
        // it.
        if (HoneyShareApplication.canAdvertsAutoScroll()) {
            sc.setChecked(true);
        }
        sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                // When onClick runs the switch has already toggled, so isChecked is the new state
                // to store.
                if (!sc.isChecked())
                    HoneyShareApplication.setAdvertsAutoScroll(false);
                else
                    HoneyShareApplication.setAdvertsAutoScroll(true);
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
