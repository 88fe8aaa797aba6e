/*
 * Fetches Downlines data for a user code from the mobileReferralForMobile endpoint, saves the
 * parsed result, and passes the raw JSON to the caller.
 */
package com.quameria.honeyshare.data.communications.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.Downlines;

public class DownlinesHandler extends DataHandler {
    public DownlinesHandler(String authtoken) {
        super(authtoken);
    }

    @Override
    protected void write(String json) {
    }

    /**
     * Without arguments there is no user code to send, so the callback fires at once with null and
     * no request is made.
     */
    @Override
    protected void read(final DataHandlerCallback callback) {
        callback.callback(null);
    }

    @Override
    protected void read(final DataHandlerCallback callback, Object... args) {
        // Requires at least one argument: args[0] is turned into a string, so 1024 becomes "1024",
        // and it is sent as userCode.
        DownlinesRequest dlr = new DownlinesRequest(String.valueOf(args[0]));
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("mobileReferralForMobile", gson.toJson(dlr), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                Downlines dl = gson.fromJson(data, Downlines.class);
                if(dl != null) {
                    // Saving before the callback lets the caller read the stored data right away.
                    dl.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    private class DownlinesRequest {
        public String userCode;
        public DownlinesRequest(String userCode) {
            this.userCode = userCode;
        }
    }
}
