/*
 * Fetches the user's profile from mobileGetProfileDetail, saves the parsed UserProfile locally and
 * hands the raw JSON to the callback. Both read overloads send the same request, and extra
 * arguments are ignored. When this handler is reached through HSData.getAs with UserProfile as the
 * type, the profile is saved a second time there, after this handler's save.
 */
package com.quameria.honeyshare.data.communications.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.UserProfile;

public class UserProfileHandler extends DataHandler {
    public UserProfileHandler(String authtoken) {
        super(authtoken);
    }

    @Override
    protected void write(String json) {
    }

    @Override
    protected void read(final DataHandlerCallback callback) {
        // The token is taken from HoneyShareApplication.mAuthToken when read is called.
        UserProfileRequest upr = new UserProfileRequest(HoneyShareApplication.mAuthToken);
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("mobileGetProfileDetail", gson.toJson(upr), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                UserProfile up = gson.fromJson(data, UserProfile.class);
                // Saving happens before the callback, so code in the callback that reads the
                // stored profile sees this response. When parsing gives null, the stored profile
                // is left as it was.
                if (up != null) {
                    up.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    @Override
    protected void read(final DataHandlerCallback callback, Object... args) {
        // Same request as read(callback); args is not used.
        UserProfileRequest upr = new UserProfileRequest(HoneyShareApplication.mAuthToken);
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("mobileGetProfileDetail", gson.toJson(upr), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                UserProfile up = gson.fromJson(data, UserProfile.class);
                if (up != null) {
                    up.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    private class UserProfileRequest {
        public String userToken;

        public UserProfileRequest(String userToken) {
            this.userToken = userToken;
        }
    }
}
