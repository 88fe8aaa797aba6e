/*
 * Retrieves wallet information from getWalletInfo for the current token and a currency, saves the
 * parsed Wallet and passes the raw JSON on. The two read overloads differ only in where the
 * currency comes from.
 */
package com.quameria.honeyshare.data.communications.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.Wallet;

public class WalletHandler extends DataHandler {
    public WalletHandler(String authtoken) {
        super(authtoken);
    }

    @Override
    protected void write(String json) {

    }

    @Override
    protected void read(final DataHandlerCallback callback) {
        // Without arguments the currency is the application's current setting from
        // HoneyShareApplication.getCurrency.
        WalletRequest wr = new WalletRequest(HoneyShareApplication.mAuthToken, HoneyShareApplication.getCurrency());
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("getWalletInfo", gson.toJson(wr), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                Wallet wi = gson.fromJson(data, Wallet.class);
                // Nothing is saved when the reply does not parse, but the callback still receives
                // the raw data, which may be null.
                if(wi != null) {
                    wi.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    @Override
    protected void read(final DataHandlerCallback callback, Object... args) {
        // args[0] must be present. String.valueOf turns it into the currency text, so "EUR" stays
        // "EUR" and a null argument becomes the string "null".
        WalletRequest wr = new WalletRequest(HoneyShareApplication.mAuthToken, String.valueOf(args[0]));
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("getWalletInfo", gson.toJson(wr), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                Wallet wi = gson.fromJson(data, Wallet.class);
                if(wi != null) {
                    wi.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    private class WalletRequest {
        public String userToken;
        public String currency;

        public WalletRequest(String userToken, String currency) {
            this.userToken = userToken;
            this.currency = currency;
        }
    }
}
