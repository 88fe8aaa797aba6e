/*
 * Hosts the data usage screen: it sets the layout and an action bar title with an Up arrow, and
 * treats any menu item as a back press.
 */
package com.quameria.honeyshare.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.quameria.honeyshare.R;

public class DataUsageActivity extends AppCompatActivity {

    private static String TAG = "DataUsageActivity";
    private SharedPreferences sp;
    private Boolean wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.data_usage_title);
    }



    /**
     * Every menu item, the Up arrow included, ends in onBackPressed and is reported as handled by
     * returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
