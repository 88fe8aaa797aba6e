/*
 * Requests a one-time password for the signed-in user and shows it. A tap on the generate button
 * serialises an otpRequest holding the auth token to JSON and sends it as "getOTP" through
 * DataHandler. The callback parses the reply into otpResponse and puts its otp into the otp_num
 * text view.
 */
package com.quameria.honeyshare.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;

public class GenerateOTPActivity extends AppCompatActivity {

    private static String TAG = "GenerateOTPActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_otp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.otp_title);
        buttons();
    }

    private void buttons() {
        // Touch feedback comes from SettingsActivity.YellowButtonTouchListener; the request itself
        // is sent from the click listener.
        findViewById(R.id.generate_otp_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        findViewById(R.id.generate_otp_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTPRequest();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    private void sendOTPRequest() {

        try {
            Gson gson = new Gson();
            // The token is read from HoneyShareApplication when otpRequest is built, so each tap
            // sends the token current at that moment.
            String json = gson.toJson(new otpRequest());
            Log.d(TAG, "Sending OTP request");
            DataHandler.SendRequestToBackend("getOTP",json,new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // A failed request (an empty reply) leaves the displayed OTP unchanged.
                    if (data.length() > 0) {
                        TextView otp = (TextView)findViewById(R.id.otp_num);
                        // The reply must be a JSON object with an "otp" string field. Any other
                        // reply also leaves the displayed OTP unchanged.
                        try {
                            otpResponse otpResponse = new Gson().fromJson(data, otpResponse.class);
                            // A null parse result is skipped. An object with no "otp" field leaves
                            // otp null, and that null still goes to setText.
                            if (otpResponse != null)
                                otp.setText(otpResponse.otp);
                        } catch (JsonSyntaxException e) {
                            Log.e(TAG, "Unreadable OTP reply: " + e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from building or sending the request is logged, and the displayed OTP
            // stays as it was.
            Log.e(TAG, "OTP request failed", e);
        }

    }

    /**
     * Gson serialises the public userToken field, so the request body carries the token under that
     * name.
     */
    class otpRequest {
        public String userToken = HoneyShareApplication.mAuthToken;

        public otpRequest() {}
    }

    class otpResponse {
        public String otp;
    }
}
