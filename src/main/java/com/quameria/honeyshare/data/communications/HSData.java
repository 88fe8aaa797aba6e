/*
 * Routes data requests to per-module handler classes and performs login against the backend. A
 * static registry maps module names such as "Wallet" to DataHandler subclasses. Each get or getAs
 * call looks up the name, builds a fresh handler through its String constructor with the stored
 * auth token, and relays the handler's JSON string to the caller's callback; getAs first turns
 * that string into a typed object with Gson. login sends credentials asynchronously, while
 * serviceLogin blocks for the reply and returns the token.
 */
package com.quameria.honeyshare.data.communications;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.handlers.DownlinesHandler;
import com.quameria.honeyshare.data.communications.handlers.FavoritesHandler;
import com.quameria.honeyshare.data.communications.handlers.SOSHandler;
import com.quameria.honeyshare.data.communications.handlers.UserProfileHandler;
import com.quameria.honeyshare.data.communications.handlers.WalletHandler;
import com.quameria.honeyshare.data.types.UserProfile;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public final class HSData {
    public static final String SERVER = "https://www.backend.example/HoneyShare/";
    private static final String TAG = "HSData";
    private static HSData instance = new HSData();
    /**
     * Left without an initializer so the map assigned by the constructor, which runs when instance
     * is created above, is kept; an explicit assignment here would run afterwards and overwrite
     * it.
     */
    private static HashMap<String, Class<DataHandler>> registry;
    /**
     * Handed to each handler's constructor when get or getAs builds it, so setAuthToken only
     * affects handlers created after it runs; until then handlers receive the empty string.
     */
    private static String authtoken = "";

    // Runs after the singleton above has created the registry
    static {
        registerHandler("UserProfile", UserProfileHandler.class);
        registerHandler("Wallet", WalletHandler.class);
        registerHandler("Downlines", DownlinesHandler.class);
        registerHandler("SOS", SOSHandler.class);
        registerHandler("Favorites", FavoritesHandler.class);
    }

    private HSData() {
        registry = new HashMap<String, Class<DataHandler>>();
    }

    public static HSData getInstance() {
        return instance;
    }

    /**
     * Registering an existing name replaces its handler, so the last registration wins. The raw
     * Class parameter accepts any class, but get only succeeds with one that has a public
     * constructor taking a single String; others are logged as NoSuchMethodException.
     */
    public static void registerHandler(String module, Class handler) {
        if (!registry.containsKey(module)) {
            registry.put(module, handler);
        } else {
            registry.remove(module);
            registry.put(module, handler);
        }
    }

    /**
     * Unknown names are ignored; after removal, get calls for that module return without invoking
     * the callback.
     */
    public static void removeHandler(String module) {
        if (registry.containsKey(module)) {
            registry.remove(module);
        }
    }

    public static void setAuthToken(String authToken) {
        authtoken = authToken;
    }

    /**
     * Called with only a module and a callback, Java overload resolution picks this method over
     * the varargs one, so the handler's no-argument read runs. An unregistered module or a failure
     * constructing the handler means the callback is never invoked; the failure is only logged.
     */
    public static void get(String module, final DataHandler.DataHandlerCallback dataCallback) {
        if (registry.containsKey(module)) {
            try {
                // Reflection finds the public (String) constructor and passes the current token;
                // an exception thrown inside that constructor surfaces as
                // InvocationTargetException.
                DataHandler handler = registry.get(module).getConstructor(String.class).newInstance(authtoken);
                handler.read(new DataHandler.DataHandlerCallback() {
                    @Override
                    public void callback(String data) {
                        dataCallback.callback(data);
                    }
                });
            } catch (InvocationTargetException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (InstantiationException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (IllegalAccessException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            }
        }
    }

    /**
     * Forwards args to read(callback, args), where handlers take positional values; for example
     * WalletHandler reads args[0] as the currency.
     */
    public static void get(String module, final DataHandler.DataHandlerCallback dataCallback, Object... args) {
        if (registry.containsKey(module)) {
            try {
                DataHandler handler = registry.get(module).getConstructor(String.class).newInstance(authtoken);
                handler.read(new DataHandler.DataHandlerCallback() {
                    @Override
                    public void callback(String data) {
                        dataCallback.callback(data);
                    }
                }, args);
            } catch (InvocationTargetException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (InstantiationException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (IllegalAccessException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            }
        }
    }

    /**
     * The typed callback gets the Gson-parsed object, or null when the data is null. A UserProfile
     * result is saved before the callback, so a listener reading the stored profile sees the new
     * values.
     */
    public static <T extends HSDataModule> void getAs(String module, final Class<T> type, final DataHandler.DataHandlerTypedCallback dataHandlerTypedCallback, Object... args) {
        if(registry.containsKey(module)) {
            try {
                DataHandler handler = registry.get(module).getConstructor(String.class).newInstance(authtoken);
                handler.read(new DataHandler.DataHandlerCallback() {
                    @Override
                    public void callback(String data) {

                        T object = toDataType(data, type);
                        if (object instanceof UserProfile) {
                            UserProfile up = (UserProfile) object;
                            up.save(HoneyShareApplication.getContext());
                        }
                        dataHandlerTypedCallback.callback(object);

                    }
                }, args);

            } catch (InvocationTargetException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (InstantiationException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            } catch (IllegalAccessException ex) {
                Log.e(TAG, module + " -->" + ex.getMessage());
            }
        }
    }

    /**
     * Builds a new Gson per call; a null input string yields null, and type.cast passes null
     * through unchanged.
     */
    public static <T extends HSDataModule> T toDataType(String data, Class<T> type) {
        Gson gson = new GsonBuilder().create();
        return type.cast(gson.fromJson(data, type));
    }

    /**
     * Returns immediately and delivers the parsed LoginResponse to callbackInterface from
     * DataHandler's background callback; the token is not stored here.
     */
    public static void login(String userid, String password, final LoginCallbackInterface callbackInterface) {
        LoginData ld = new LoginData(userid, password);
        Gson gson = new GsonBuilder().create();
        // The anonymous callback below captures this final reference to the same Gson instance.
        final Gson finalGson = gson;
        DataHandler.SendRequestToBackend("loginMobile", gson.toJson(ld), new DataHandler.BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                LoginResponse loginResponse = finalGson.fromJson(data, LoginResponse.class);
                callbackInterface.loginCallback(loginResponse);
            }
        });
    }

    /**
     * Blocking variant that sends UTF-8 JSON bytes through DataHandler.HttpRequest. It returns
     * null if encoding fails, the reply does not parse, or the backend answers with token "-1",
     * and otherwise returns the user token. As a side effect it sets the application's first-time
     * flag.
     */
    public static String serviceLogin(String userid, String password) {
        String token = null;
        LoginData ld = new LoginData(userid, password);
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(ld);
        byte[] bytes;

        try {
            bytes = json.getBytes("UTF8");
        }
        catch(Exception e) {
            return token;
        }

        String responce = DataHandler.HttpRequest("loginMobile", bytes);
        LoginResponse loginResponse = gson.fromJson(responce, LoginResponse.class);
        if(loginResponse != null) {
            // The comparison ignores case: "Y" or "y" marks a first-time user, and any other value
            // clears the flag.
            HoneyShareApplication.setIsFirstTime(("y".equals(loginResponse.isFirstTime.toLowerCase())));
            if(!loginResponse.userToken.equals("-1"))
                token = loginResponse.userToken;
        }

        return token;
    }

    public interface LoginCallbackInterface {
        void loginCallback(LoginResponse lr);
    }

    /**
     * Gson fills the fields by name from a reply such as {"userToken":"abc","isFirstTime":"N"};
     * the empty public constructor gives Gson a way to create instances.
     */
    public static class LoginResponse {
        public String userToken;
        public String isFirstTime;
        public LoginResponse() {

        }
    }

    /**
     * Serialized by Gson with the keys platform, username and password.
     */
    private static class LoginData {
        public int platform = 0;
        public String username;
        public String password;

        public LoginData(String username, String password) {
            // The platform code comes from the default shared preferences key "LoginPlatform". It
            // falls back to 0 when that key was never written, and it replaces the field's initial
            // 0.
            int p = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext()).getInt("LoginPlatform", 0);
            this.username = username;
            this.password = password;
            this.platform = p;
        }

        /**
         * The auth token goes out under the "password" key, so the backend receives the same JSON
         * shape as a password login.
         */
        public LoginData(String username, String authToken, int platform) {
            this.username = username;
            this.password = authToken;
            this.platform = platform;
        }
    }
}
