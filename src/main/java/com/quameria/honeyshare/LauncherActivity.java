/*
 * Decides where the app goes after launch while a loading animation plays. onResume does one of
 * two things. For an advert launch (an AdID extra) it forwards straight to the dashboard.
 * Otherwise it runs reroute, which takes the account's cached token, or logs in again with the
 * stored user ID and password, and hands the result to reroute_part2. That method checks the token
 * with the backend when online, fetches wallet and profile data, and picks the welcome, dashboard
 * or intro screen; a rejected token removes the account. Apart from advert launches and rejected
 * tokens, screens are started through waitForSplash, which also sets up account sync and holds the
 * target until the splash time has passed.
 */
package com.quameria.honeyshare;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncRequest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;
import com.quameria.honeyshare.data.sync.HSSyncService;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.setup.IntroActivity;
import com.quameria.honeyshare.setup.WelcomeActivity;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is the first thing that runs after the app is clicked.
 * This activity either starts the sign in activity, or the dashboard activity, depending on
 * Whether the user has ever logged in or not
 */

public class LauncherActivity extends AppCompatActivity {
    /**
     * The constant SYNC_INTERVAL_IN_SECONDS.
     */
    public static final long SYNC_INTERVAL_IN_SECONDS = 60 * 24 * 30;
    /**
     * The constant SPLASH_TIME.
     */
    public static final long SPLASH_TIME = 2000;
    private static final String TAG = "Loading Activity";
    private static final String BANNER_URL = "https://www.banner-service.example/HoneyShare/getBanner";
    private Handler handler = new Handler();
    /**
     * Reset in every onResume; waitForSplash subtracts the time elapsed since then from
     * SPLASH_TIME, so the loading animation stays up for at least SPLASH_TIME milliseconds per
     * resume.
     */
    private long startMillis = System.currentTimeMillis();
    // Store instance variables
    private String mCurrentToken;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop unbinds only while it
     * is set.
     */
    private boolean mBounded;
    private String action = "";
    /**
     * -1 means the launch carried no advert; any other value sends onResume straight to the
     * dashboard instead of through reroute.
     */
    private int adID = -1;
    /**
     * Launch extras, forwarded whole to the dashboard on an advert launch.
     */
    private Bundle bundle = null;
    /**
     * Keeps mBounded in step with the binding and, on connect, picks up the token the application
     * object currently holds.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            mCurrentToken = HoneyShareApplication.mAuthToken;
            Log.d(TAG, "Current Token From Server : " + (mCurrentToken != null));

        }

    };

    private OpenWeatherMap owm;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout failure is ignored so routing still happens; the WebView lookup in onResume is
        // guarded the same way.
        try {
            setContentView(R.layout.activity_launch);
        }catch(Exception e){}
        Fabric.with(this, new Crashlytics());
        HoneyShareApplication.setSavedLanguage(this);
        // Reset before reading extras, so a launch without extras falls back to the ordinary token
        // route.
        action = "";
        adID = -1;
        this.bundle = this.getIntent().getExtras();
        // Clears the advert keys from the activity's intent; the values below are read from the
        // bundle field, not from the intent.
        this.getIntent().removeExtra("AdID");
        this.getIntent().removeExtra("Action");
        if (this.bundle != null) {
            adID = this.bundle.getInt("AdID", -1);
            // getString yields null when the Action key is absent.
            action = this.bundle.getString("Action");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startMillis = System.currentTimeMillis();
        locationSetup();

        Intent s = new Intent(this, ReceiverService.class);
        startService(s);

        if (HoneyShareApplication.isAutoLocation())
            ReceiverService.DoRefreshLocation();

        handler = new Handler();

        // Both branches post with zero delay, so routing runs on the main thread after onResume
        // has returned rather than inside it.
        if (adID == -1) {
            handler.postDelayed(runnable, 0);
        }
        else {
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            Intent dashboard = new Intent(LauncherActivity.this, DashboardActivity.class);
                            // Once the dashboard has been opened before, this copy is kept out of
                            // the back stack.
                            if (DashboardActivity.OpenCount > 0) {
                                dashboard.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }

                            // Passes AdID, Action and any other launch extras on to the dashboard.
                            dashboard.putExtras(bundle);
                            startActivity(dashboard);
                            finish();
                        }
                    }
                    ,0
            );
        }
        try {
            WebView webview = (WebView) this.findViewById(R.id.loadl);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.loadUrl("file:///android_asset/beeloading.html");
            // 0xffffff has a zero alpha byte, so the WebView background becomes fully transparent.
            webview.setBackgroundColor(0xffffff);
        } catch (Exception e) {}
    }

    /**
     * Asks only on API 23+ and only when a location permission is denied. Request code 10 is the
     * one onRequestPermissionsResult matches.
     */
    private void locationSetup() {

        //Don't have permission for GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_SYNC_SETTINGS}, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted!
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBounded) {
            // Unbinding a connection that was never bound throws, so the flag guards the call.
            unbindService(mConnection);
        }
    }

    /**
     * Entry point of the token lookup, posted by onResume only when the launch is not an advert.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            reroute();
        }
    };

    /**
     * The shared token is cleared first, so every route below either sets it afresh or passes null
     * on.
     */
    private void reroute() {
        String at = null;
        HoneyShareApplication.mAuthToken = null;
        AccountManager am = AccountManager.get(this);
        Account act = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        if (act != null) {
            // peekAuthToken only reads the cached token without prompting; null means none is
            // cached and routing continues with no token.
            String authToken = am.peekAuthToken(act, HSLoginActivity.ACCOUNT_TYPE);

            if (authToken == null) {
                reroute_part2(at);//just try it anyway
                return;
            }

            // An empty cached token is handled as expired: offline the flow continues without one,
            // online it logs in again with the stored credentials.
            if (!TextUtils.isEmpty(authToken)) {
                at = authToken;
                HoneyShareApplication.mAuthToken = authToken;
                reroute_part2(at);
            } else {
                if(!DataHandler.WeAreOnline()){
                    reroute_part2(HoneyShareApplication.mAuthToken);
                }
                else {

                    String userid = am.getUserData(act, "UserID");
                    // Without a stored UserID there is nothing to log in with, so the still-null
                    // shared token is passed on.
                    if (userid == null) {
                        reroute_part2(HoneyShareApplication.mAuthToken);
                    } else {
                        HSData.login(userid, am.getPassword(act), new HSData.LoginCallbackInterface() {
                            @Override
                            public void loginCallback(HSData.LoginResponse loginResponse) {
                                String lAuthToken = null;
                                // A userToken of "-1" marks a failed login and leaves lAuthToken
                                // null; isFirstTime becomes true only for "y" in any case, and a
                                // missing value counts as "N".
                                if (loginResponse != null && !loginResponse.userToken.equals("-1")) {
                                    lAuthToken = loginResponse.userToken;
                                    HoneyShareApplication.setIsFirstTime(((loginResponse.isFirstTime == null) ? "N" : loginResponse.isFirstTime).toLowerCase().equals("y"));
                                }
                                reroute_part2(lAuthToken);
                            }
                        });
                    }
                }
            }
        } else {
            reroute_part2(at);//just try it anyway
        }
    }

    /**
     * Gson fills these from the validateToken reply; a missing status stays 0, and only -1 is
     * handled as a rejected token.
     */
    class ValidateResult {
        public int status;
        public String isFirstTime;
    }

    /**
     * With a token, it is checked with validateToken when online before any data is fetched, and
     * accepted unchecked offline. Without one, a fresh token is requested if an account exists and
     * a profile is in memory, and this method runs again with it; otherwise the intro screen
     * opens.
     */
    private void reroute_part2(String authToken) {

        final String at = authToken;
        if(at != null) {
            HoneyShareApplication.mAuthToken = at;
            mCurrentToken = at;
            Log.e("Teste", "Token held : " + (mCurrentToken != null));
            final Gson gson = new GsonBuilder().create();

            if(DataHandler.WeAreOnline())
            {
                // The request body is built by string concatenation: token abc gives
                // {"userToken":"abc"}.
                String tokenString = "{\"userToken\":\"" + at + "\"}";
                DataHandler.SendRequestToBackend("validateToken/", tokenString, new DataHandler.BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data) {
                        // No reply at all is handled the same as a rejected token.
                        if(data == null)
                        { doInvalidToken(at);}
                        else {
                            final ValidateResult vr = gson.fromJson(data, ValidateResult.class);
                            // Only status -1 rejects, so a reply Gson parses to null (an empty
                            // string, say) is accepted.
                            if (vr != null && vr.status == -1) {
                                doInvalidToken(at);
                            } else {

                                HSData.setAuthToken(at);

                                // isNewUser also marks the app first-time and starts a profile
                                // download when the account and saved profile don't match.
                                if (isNewUser())   {
                                    HoneyShareApplication.setNewUserDefaults();
                                } else {
                                    HoneyShareApplication.DoBackgroundLoading(at);
                                }

                                // The wallet is fetched in the current currency; the callback
                                // ignores the returned data and uses completion as the cue to
                                // choose the next screen.
                                HSData.getAs("Wallet", Wallet.class, new DataHandler.DataHandlerTypedCallback() {
                                    @Override
                                    public void callback(HSDataModule data) {
                                        boolean isFirstTime = HoneyShareApplication.getIsFirstTime();

                                        String firstFlag = "N";

                                        try {
                                            // The try also covers a null vr, in which case
                                            // firstFlag stays "N".
                                            if (vr.isFirstTime != null) {
                                                firstFlag = vr.isFirstTime;
                                            }
                                        }catch(Exception ex) {ex.printStackTrace();}

                                        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
                                        // If the account is gone by now, routing restarts from
                                        // reroute, which then takes its no-account path.
                                        if (account == null) {
                                            reroute();
                                        }
                                        else if(isFirstTime || firstFlag.toLowerCase().equals("y"))
                                        {
                                            // First-time users, by the app flag or a server flag
                                            // of "y" in any case, reach the welcome screen only
                                            // after their profile has been fetched.
                                            HSData.getAs("UserProfile", UserProfile.class, new DataHandler.DataHandlerTypedCallback() {
                                                @Override
                                                public void callback(HSDataModule data) {

                                                    waitForSplash(new Intent(getApplicationContext(), WelcomeActivity.class).putExtra("welcome", true));
                                                    HoneyShareApplication.DoBackgroundLoading(at);
                                                }
                                            });

                                        }
                                        else
                                        {
                                            // Returning users: a locally saved profile is used
                                            // directly, otherwise it is fetched before the
                                            // dashboard opens.
                                            HoneyShareApplication.user_profile = UserProfile.load(HoneyShareApplication.getContext());
                                            if (HoneyShareApplication.user_profile == null) {
                                                Log.e("user_profile", "is null");
                                                HSData.getAs("UserProfile", UserProfile.class, new DataHandler.DataHandlerTypedCallback() {
                                                    @Override
                                                    public void callback(HSDataModule data) {
                                                        waitForSplash(new Intent(getApplicationContext(), DashboardActivity.class));
                                                    }
                                                });
                                            }
                                            else
                                                waitForSplash(new Intent(getApplicationContext(), DashboardActivity.class));
                                        }

                                    }
                                }, HoneyShareApplication.getCurrency());
                            }
                        }
                    }
                });

            }
            else
            {
                // Offline, the token is not checked and the dashboard opens directly.
                waitForSplash(new Intent(getApplicationContext(), DashboardActivity.class));
            }

        } else {
            Account act = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
            // The callback feeds the new token back into this method, so routing repeats with it.
            if (act != null && HoneyShareApplication.user_profile != null) {

                DataHandler.getAuthToken(this, new HSSyncAdapter.AuthDone() {
                    @Override
                    public void authDone(String authToken) {
                        HSData.setAuthToken(authToken);
                        reroute_part2(authToken);
                    }
                });
            }
            else
                waitForSplash(new Intent(this, IntroActivity.class));
        }
    }


    /**
     * Matches the account name against the saved profile's email and phone number. An account
     * named X with a profile email of X gives false. A missing profile, a missing account name, or
     * neither field equal to X gives true. In the true case the app is marked first-time and the
     * profile is requested, but the method returns before that request completes.
     */
    private boolean isNewUser() {
        //Should pair these 1 to 1
        AccountManager am = AccountManager.get(this);
        Account act = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);

        String userId = null;

        if(act != null && act.name != null) {
            userId = act.name;
        }

        UserProfile up = UserProfile.load( HoneyShareApplication.getContext() );
        boolean result  = (up == null || userId == null || (((up.emailAddress == null || !up.emailAddress.equals( userId )) &&
                        (up.phoneNumber == null || !up.phoneNumber.equals( userId )))));

        if(result)
        {
            HoneyShareApplication.setIsFirstTime(true);
            HSData.getAs("UserProfile", UserProfile.class, new DataHandler.DataHandlerTypedCallback() {
                @Override
                public void callback(HSDataModule data) {
                    if(data != null)
                        HoneyShareApplication.user_profile = (UserProfile)data;
                }
            });
        }

        return result;
    }

    /**
     * Drops the rejected token from AccountManager's cache and removes the account, so the next
     * launch finds none. It then flags the sync service and sends the user to the intro screen.
     */
    private void doInvalidToken(String at)
    {
        AccountManager am = AccountManager.get(HoneyShareApplication.getContext());
        am.invalidateAuthToken(HSLoginActivity.ACCOUNT_TYPE, at);
        Account act = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        if(act != null) {
            am.removeAccount(act, null, null);
        }
        HSSyncService.isValidToken = false;
        Log.e(TAG, "Token invalid");
        finish();
        startActivity(new Intent(this, IntroActivity.class));
    }



    /**
     * Turns on automatic and periodic sync, cancels any running or pending sync, then requests a
     * single immediate one. The target starts on the main thread once SPLASH_TIME has passed since
     * startMillis: 500 ms elapsed means a 1500 ms delay. NEW_TASK with CLEAR_TASK leaves only the
     * target activity in the task.
     */
    private void waitForSplash(final Intent intent)
    {
        // Uses the current token, possibly null, so HSData holds it before the sync below starts.
        HSData.setAuthToken(mCurrentToken);
        Account act = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        if (act != null) {
            ContentResolver.setSyncAutomatically(act, "com.honeyshare.data", true);
            ContentResolver.setIsSyncable(act, "com.honeyshare.data", 1);

            // 60 * 24 * 30 = 43200, and addPeriodicSync takes seconds, so the period is twelve
            // hours.
            ContentResolver.addPeriodicSync(act, "com.honeyshare.data", Bundle.EMPTY, SYNC_INTERVAL_IN_SECONDS);

            ContentResolver.cancelSync(act, "com.honeyshare.data");
            HoneyShareApplication.isRefreshing = true;
            SyncRequest requestNow = new SyncRequest.Builder()
                    .syncOnce()
                    .setSyncAdapter(act, "com.honeyshare.data")
                    .setExtras( new Bundle()).build();
            ContentResolver.requestSync( requestNow);
        }

        // Posted rather than slept, so the main thread keeps drawing the loading animation
        handler.postDelayed(new Runnable() {
            public void run() {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, Math.max(0, SPLASH_TIME - (System.currentTimeMillis() - startMillis)));
    }


    /**
     * Does a blocking GET with 5-second connect and read timeouts and returns only the first line
     * of the body. The result is null on any IOException or an empty body. Because the network I/O
     * runs on the calling thread, it cannot be called from the main thread.
     */
    public static String getJsonFromServer(String url) {
        BufferedReader inputStream = null;
        String jsonResult = null;

        URL jsonUrl = null;
        try {
            jsonUrl = new URL(url);
            URLConnection dc = jsonUrl.openConnection();
            dc.setConnectTimeout(5000);
            dc.setReadTimeout(5000);
            inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
            // read the JSON results into a string
            jsonResult = inputStream.readLine();
            Log.e("getBanner", jsonResult);
        } catch (IOException e) {}

        return jsonResult;
    }
}
