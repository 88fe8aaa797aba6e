package com.quameria.honeyshare.adverts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quameria.honeyshare.R;

/**
 * The page shown when there are no adverts: a message only. It extends AdsFragment because the
 * pagers cast every page to AdsFragment to animate it.
 */
public class NoAdsFragment extends AdsFragment {

    public NoAdsFragment() {
        // Required empty public constructor
    }

    public static NoAdsFragment newInstance() {
        NoAdsFragment fragment = new NoAdsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_no_ads, container, false);
        content = v.findViewById(R.id.no_ads_txt);
        return v;
    }
}
