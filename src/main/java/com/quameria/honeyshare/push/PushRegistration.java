/*
 * Holds a user's push registration details and serialises them to JSON with Gson; the device name
 * is captured when the object is built.
 */
package com.quameria.honeyshare.push;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaredrummler.android.device.DeviceName;

public class PushRegistration {

    private String userCode;
    private String userId;
    private String fullName;
    private String pushToken;
    private String device;

    public PushRegistration(String userCode, String userId, String fullName, String pushToken) {
        this.userCode = userCode;
        this.userId = userId;
        this.fullName = fullName;
        this.pushToken = pushToken;
        this.device = DeviceName.getDeviceName();
    }

    /**
     * Gson writes all five private fields under their field names; returns null if serialisation
     * throws.
     */
    public String toJson() {
        String json = null;
        Gson gson = new GsonBuilder().create();
        try {
            json = gson.toJson(this, PushRegistration.class);
        } catch (Exception e) {
            Log.e("PushRegistration", "Error converting PushRegistration data to JSON: " + e.getMessage());
        }

        return json;
    }

}
