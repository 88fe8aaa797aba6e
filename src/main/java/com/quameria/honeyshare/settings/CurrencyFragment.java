/*
 * Lets the user pick one of four currency codes (usd, cny, twd, myr) from a radio group and keeps
 * the choice in default SharedPreferences under "CURRENCY". setData reads the stored code,
 * defaulting to "usd", and checks the matching button. saveData maps the checked button back to a
 * code, commits it, and asks HSData for the Wallet in that currency. saveData runs from the pause,
 * stop and destroy callbacks, so it relies on setData having assigned sp and crg during
 * onCreateView.
 */
package com.quameria.honeyshare.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.types.Wallet;

public class CurrencyFragment extends Fragment {

    private SharedPreferences sp;
    private String currentCurrency;
    private RadioGroup crg;


    public static CurrencyFragment newInstance() {
        CurrencyFragment fragment = new CurrencyFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_setup_currency, container, false);
        setData(v);
        crg = (RadioGroup) v.findViewById(R.id.currency_rg);



        // Tapping a text label checks its radio button, so each label acts as part of its choice;
        // the four listeners differ only in the button id.
        v.findViewById(R.id.usd_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crg.check(R.id.usd_rb);
            }
        });

        v.findViewById(R.id.cny_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crg.check(R.id.cny_rb);
            }
        });

        v.findViewById(R.id.twd_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crg.check(R.id.twd_rb);
            }
        });

        v.findViewById(R.id.myr_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crg.check(R.id.myr_rb);
            }
        });



        return v;
    }

    private void setData(View v) {
        sp = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        crg = (RadioGroup) v.findViewById(R.id.currency_rg);

        currentCurrency = sp.getString("CURRENCY", "usd");

        // A stored code outside the four cases matches nothing and leaves the group as the layout
        // sets it.
        switch (currentCurrency) {
            case "usd":
                crg.check(R.id.usd_rb);
                break;
            case "cny":
                crg.check(R.id.cny_rb);
                break;
            case "twd":
                crg.check(R.id.twd_rb);
                break;
            case "myr":
                crg.check(R.id.myr_rb);
                break;
        }
    }




    private void saveData() {
        // If no known button is checked, currentCurrency keeps the value read in setData, and that
        // value is written back unchanged.
        switch (crg.getCheckedRadioButtonId()) {
            case R.id.usd_rb:
                currentCurrency = "usd";
                break;
            case R.id.cny_rb:
                currentCurrency = "cny";
                break;
            case R.id.twd_rb:
                currentCurrency = "twd";
                break;
            case R.id.myr_rb:
                currentCurrency = "myr";
                break;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CURRENCY",currentCurrency);
        // commit writes synchronously, so the new code is stored before the Wallet request below
        // is made.
        editor.commit();

        // The chosen code goes to the Wallet request as an extra argument; the callback does
        // nothing with the result.
        HSData.getAs("Wallet", Wallet.class, new DataHandler.DataHandlerTypedCallback() {
            @Override
            public void callback(HSDataModule data) {
            }

        }, currentCurrency);
    }


    /**
     * Leaving the screen can run saveData up to three times, through pause, stop and destroy; each
     * run writes the same checked choice.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveData();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveData();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveData();

    }


}
