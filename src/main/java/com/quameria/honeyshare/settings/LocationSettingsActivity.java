/*
 * Shows a screen where the user picks how often the location is refreshed: every 10 minutes, 1
 * hour, 6 hours or 12 hours, or manual. Each label beside a radio button checks that button when
 * tapped. The radio group's listener turns the checked button into an interval and an auto flag,
 * saves both in HoneyShareApplication, and starts or stops ReceiverService's location requests. On
 * opening, functions() checks the button that matches the saved settings.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.services.ReceiverService;

public class LocationSettingsActivity extends AppCompatActivity{

    RadioButton rb10, rb1, rb6, rb12, rbManual;
    /**
     * Intervals in milliseconds, kept as compile-time constant strings so they can serve as case
     * labels in functions(); for example 600000 / 60000 = 10 minutes and 43200000 / 3600000 = 12
     * hours.
     */
    final String min_10 = "600000";
    final String hour_1 = "3600000";
    final String hour_6 = "21600000";
    final String hour_12 = "43200000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_location);

        // The listener is attached before functions() checks the saved choice, so that initial
        // check also passes through onCheckedChanged, which saves the settings again and calls the
        // service.
        buttons();
        functions();
    }

    private void buttons()
    {
        rb10 = (RadioButton) findViewById(R.id.loc_10_min_rb);
        rb1 = (RadioButton) findViewById(R.id.loc_1_hour_rb);
        rb6 = (RadioButton) findViewById(R.id.loc_6_hour_rb);
        rb12 = (RadioButton) findViewById(R.id.loc_12_hour_rb);
        rbManual = (RadioButton) findViewById(R.id.manual_rb);

        // Tapping a label checks its radio button, and the RadioGroup then unchecks the others and
        // fires the change listener.
        findViewById(R.id.loc_10min_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb10.setChecked(true);
            }
        });

        findViewById(R.id.loc_1hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb1.setChecked(true);
            }
        });

        findViewById(R.id.loc_6hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb6.setChecked(true);
            }
        });

        findViewById(R.id.loc_12hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb12.setChecked(true);
            }
        });

        findViewById(R.id.manual_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbManual.setChecked(true);
            }
        });

        RadioGroup rg = (RadioGroup) findViewById(R.id.location_rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The 6-hour value is the fallback: manual mode and any id not listed still store
                // 21600000 as the frequency, with only auto changing.
                String choice = hour_6;
                boolean auto = true;
                switch (checkedId)
                {
                    case R.id.loc_10_min_rb:
                        choice = min_10;
                        break;
                    case R.id.loc_1_hour_rb:
                        choice = hour_1;
                        break;
                    case R.id.loc_6_hour_rb:
                        choice = hour_6;
                        break;
                    case R.id.loc_12_hour_rb:
                        choice = hour_12;
                        break;
                    case R.id.manual_rb:
                        auto = false;
                        break;
                }

                // Cannot throw, since choice is always one of the four numeric constants.
                long freq = Long.parseLong(choice);

                HoneyShareApplication.setLocationUpdateFrequency(freq);
                HoneyShareApplication.setAutoLocation(auto);

                // Auto mode asks the service for location updates at the new interval; manual mode
                // stops them.
                if (auto) {
                    ReceiverService.DoLocationRequest();
                }
                else {
                    ReceiverService.StopLocationRequest();
                }
            }
        });
    }

    private void functions() {
        if (HoneyShareApplication.isAutoLocation())
        {
            // The saved long is turned back into text to match the string labels; a stored value
            // outside the four intervals matches no case and leaves every button unchecked.
            String currentChoice = String.valueOf(HoneyShareApplication.locationUpdateFrequency());
            switch (currentChoice)
            {
                case min_10:
                    rb10.setChecked(true);
                    break;
                case hour_1:
                    rb1.setChecked(true);
                    break;
                case hour_6:
                    rb6.setChecked(true);
                    break;
                case hour_12:
                    rb12.setChecked(true);
                    break;
            }
        }
        else
        {
            rbManual.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, acts as Back.
        onBackPressed();
        return true;
    }
}
