/*
 * Requests SOS data from the getSOSNumber/ endpoint with the application's current auth token,
 * saves the parsed SOS object, and returns the raw JSON through the callback. Both read overloads
 * send the same request; the argument list is ignored.
 */
package com.quameria.honeyshare.data.communications.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.SOS;

public class SOSHandler extends DataHandler {

    public SOSHandler(String authtoken) {
        super(authtoken);
    }

    @Override
    protected void write(String json) {

    }

    @Override
    protected void read(final DataHandlerCallback callback) {
        // The token comes from HoneyShareApplication.mAuthToken, not from the token passed to this
        // handler's constructor.
        SOSRequest sos = new SOSRequest(HoneyShareApplication.mAuthToken);

        final Gson gson = new GsonBuilder().create();
        // The endpoint name keeps its trailing slash and is passed to SendRequestToBackend as
        // written.
        SendRequestToBackend("getSOSNumber/", gson.toJson(sos), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                SOS sos = gson.fromJson(data, SOS.class);
                // A null reply parses to null, so nothing is saved, but the callback still runs
                // with the null data.
                if (sos != null) {
                    sos.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    @Override
    protected void read(final DataHandlerCallback callback, Object... args) {
        // Identical to the no-argument read; args is ignored.
        SOSRequest sos = new SOSRequest(HoneyShareApplication.mAuthToken);

        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("getSOSNumber/", gson.toJson(sos), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                SOS sos = gson.fromJson(data, SOS.class);
                if (sos != null) {
                    sos.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    private class SOSRequest {
        public String userToken;

        public SOSRequest(String userToken) {
            this.userToken = userToken;
        }
    }
}
