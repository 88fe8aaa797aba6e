/*
 * Loads favorites from the getFavorites endpoint using the token held in
 * HoneyShareApplication.mAuthToken. The reply is wrapped in a JSON object so Gson can parse it
 * into Favorites, which is saved before the wrapped string goes to the callback.
 */
package com.quameria.honeyshare.data.communications.handlers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.Favorites;

public class FavoritesHandler extends DataHandler {

    public FavoritesHandler(String authtoken) {
        super(authtoken);
    }

    @Override
    protected void write(String json) {

    }

    @Override
    protected void read(final DataHandlerCallback callback) {
        FavoritesRequest favReq = new FavoritesRequest();
        final Gson gson = new GsonBuilder().create();
        SendRequestToBackend("getFavorites", gson.toJson(favReq), new BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                // Wraps the reply under the key simpleAdsCategoryRestList, so [1,2] becomes
                // {"simpleAdsCategoryRestList":[1,2]}, the shape Favorites parses; the caller
                // receives this wrapped form. A null reply becomes
                // {"simpleAdsCategoryRestList":null}.
                data = "{\"simpleAdsCategoryRestList\":" + data + "}";
                Favorites fav = gson.fromJson(data, Favorites.class);
                if(fav != null) {
                    fav.save(HoneyShareApplication.getContext());
                }
                callback.callback(data);
            }
        });
    }

    /**
     * args is not used. When no token is set, no request is sent and the callback is never called.
     */
    @Override
    protected void read(final DataHandlerCallback callback, Object... args) {
        FavoritesRequest favReq = new FavoritesRequest();
        if (favReq.userToken != null) {
            final Gson gson = new GsonBuilder().create();
            SendRequestToBackend("getFavorites", gson.toJson(favReq), new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // Null or empty replies skip the wrapping and saving and reach the callback
                    // unchanged.
                    if(data != null && data.length() > 0) {
                        data = "{\"simpleAdsCategoryRestList\":" + data + "}";
                        Log.e("FavoritesHandler", data);
                        Favorites fav = gson.fromJson(data, Favorites.class);
                        if(fav != null) {
                            fav.save(HoneyShareApplication.getContext());
                        }
                    }
                    callback.callback(data);
                }
            });
        }
    }

    private class FavoritesRequest {
        public String userToken;
        public FavoritesRequest() {
            // Read at construction, so the request carries whatever token the application holds at
            // that moment.
            userToken = HoneyShareApplication.mAuthToken;
        }
    }
}
