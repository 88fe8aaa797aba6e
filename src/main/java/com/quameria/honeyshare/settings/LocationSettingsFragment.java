/*
 * Fragment version of the location-frequency picker: radio buttons for 10 minutes, 1 hour, 6
 * hours, 12 hours or manual, each with a tappable label that checks it. A change in the radio
 * group maps the checked button to a millisecond interval and an auto flag, stores both in
 * HoneyShareApplication, then has ReceiverService either request location updates or stop them.
 * When the view is built, functions() checks the button that matches the saved settings.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.services.ReceiverService;

public class LocationSettingsFragment extends Fragment{

    RadioButton rb10, rb1, rb6, rb12, rbManual;
    /**
     * Millisecond intervals kept as constant strings so the switch in functions() can use them as
     * labels; e.g. 3600000 / 60000 = 60 minutes and 21600000 / 3600000 = 6 hours.
     */
    final String min_10 = "600000";
    final String hour_1 = "3600000";
    final String hour_6 = "21600000";
    final String hour_12 = "43200000";

    /**
     * Sets no arguments; all state comes from HoneyShareApplication when the view is created.
     */
    public static LocationSettingsFragment newInstance() {
        LocationSettingsFragment fragment = new LocationSettingsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_settings,container,false);

        // buttons() must run first because functions() uses the radio fields it fills. Since the
        // group listener is already in place, the initial check also saves the settings and calls
        // the service.
        buttons(v);
        functions();

        return v;
    }

    private void buttons(View vi)
    {
        rb10 = (RadioButton) vi.findViewById(R.id.loc_10_min_rb);
        rb1 = (RadioButton) vi.findViewById(R.id.loc_1_hour_rb);
        rb6 = (RadioButton) vi.findViewById(R.id.loc_6_hour_rb);
        rb12 = (RadioButton) vi.findViewById(R.id.loc_12_hour_rb);
        rbManual = (RadioButton) vi.findViewById(R.id.manual_rb);

        // A label tap checks its radio button, and the RadioGroup then clears the others and
        // notifies the change listener.
        vi.findViewById(R.id.loc_10min_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb10.setChecked(true);
            }
        });

        vi.findViewById(R.id.loc_1hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb1.setChecked(true);
            }
        });

        vi.findViewById(R.id.loc_6hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb6.setChecked(true);
            }
        });

        vi.findViewById(R.id.loc_12hour_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb12.setChecked(true);
            }
        });

        vi.findViewById(R.id.manual_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbManual.setChecked(true);
            }
        });

        RadioGroup rg = (RadioGroup) vi.findViewById(R.id.location_rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Defaults to 6 hours and auto: manual mode and unknown ids keep 21600000 as the
                // saved frequency, changing only the auto flag.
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

                // Always parses successfully because choice can only hold one of the four digit
                // constants.
                long freq = Long.parseLong(choice);

                HoneyShareApplication.setLocationUpdateFrequency(freq);
                HoneyShareApplication.setAutoLocation(auto);

                // Auto restarts location requests with the stored interval; manual stops them.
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
            // The saved long is converted to text for the string switch; a value such as 1800000
            // matches no case, so no button is checked.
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
            // In manual mode the saved frequency is ignored for display.
            rbManual.setChecked(true);
        }
    }
}
