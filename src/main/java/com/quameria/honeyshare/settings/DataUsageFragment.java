/*
 * Edits the wifi-only data usage flag held by HoneyShareApplication through a two-button radio
 * group. setData reads the flag, checks the matching button, and then installs the listeners. Each
 * change of check is saved at once through saveData, and the two text labels only check their
 * buttons.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;

public class DataUsageFragment extends Fragment {

    private Boolean wifi;


    public static DataUsageFragment newInstance() {
        DataUsageFragment fragment = new DataUsageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_data_usage, container, false);
        setData(v);
        return v;
    }


    /**
     * Maps the checked id to the flag: rb_wifi gives true and rb_wifi_data gives false. Any other
     * id leaves wifi at its previous value, which is stored again.
     */
    private void saveData(RadioGroup group) {
        int selectedId = group.getCheckedRadioButtonId();
        if (selectedId == R.id.rb_wifi) {
            wifi = true;
        }
        else if (selectedId == R.id.rb_wifi_data) {
            wifi = false;
        }
        HoneyShareApplication.setDataUsage(wifi);
    }


    private void setData(View v) {
        wifi = HoneyShareApplication.getDataUsage();
        final RadioGroup rg =(RadioGroup)v.findViewById(R.id.data_rg);

        if (wifi) {
            rg.check(R.id.rb_wifi);
        } else {
            rg.check(R.id.rb_wifi_data);
        }

        // The listener is added after the initial check, so restoring the stored value does not
        // trigger a save.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                saveData(group);
            }
        });

        // The labels only check buttons; the save happens through the change listener above.
        v.findViewById(R.id.wifi_data_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                rg.check(R.id.rb_wifi_data);
            }
        });
        v.findViewById(R.id.wifi_only_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                rg.check(R.id.rb_wifi);
            }
        });
    }
}
