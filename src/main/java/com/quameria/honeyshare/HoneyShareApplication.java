/*
 * Application subclass that holds process-wide static state and helpers. onCreate captures the
 * application context, which every static preference accessor later reads, so those accessors must
 * not run before it. onCreate also loads the cached user profile, pins the font scale to 1, forces
 * portrait on every activity, applies the saved language and reads the auth token from
 * AccountManager. The rest covers default-SharedPreferences getters and setters, invite and advert
 * sharing through intents, a dialog and the WeChat SDK, and offscreen rendering of an invite card
 * to a bitmap. It also validates the token against the backend, refreshes data in the background,
 * keeps an enabled flag as a file in Downloads and registers with Pushy.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.data.sync.HSSyncService;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.data.types.Favorites;
import com.quameria.honeyshare.data.types.SOS;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;
import com.quameria.honeyshare.push.PushRegistration;
import com.quameria.honeyshare.utils.LoadingActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.pushy.sdk.Pushy;

/**
 * Singleton. Provides access to context.
 */
public class HoneyShareApplication extends Application {

    /**
     * Application context, set in onCreate and null until then, so getContext and all preference
     * helpers depend on onCreate having run.
     */
    private static Context context;
    /**
     * Current user's profile, first loaded from local storage in onCreate and replaced when
     * DoBackgroundLoading gets a non-null result; the sharing helpers and invitePIC dereference
     * it, so they need it non-null.
     */
    public static UserProfile user_profile = null;

    public static String disableApp = "something";
    public static final String ADS_SYNC_COMPLETE = "com.quameria.honeyshare.SyncComplete";
    private static final String TAG = "HoneyShareApplication";
    public static LoadingActivity loadingActivity;

    public static boolean isRefreshing = false;
    /**
     * Six hours in milliseconds: 1000 × 60 × 60 × 6 = 21,600,000; the default of
     * locationUpdateFrequency and the value setNewUserDefaults restores.
     */
    public static final long DEFAULT_LOCATION_UPDATE_FREQ = 1000 * 60 * 60 * 6;

    public static final String TNC_LINK =  "https://www.app-host.example/tnc/tnc.html";


    public static Context getContext()
    {
        return context;
    }

    /**
     * Returns the stored login platform code, or 0 when setLoginPlatform has never run.
     */
    public static int getPlatform(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getInt("LoginPlatform", 0);
    }

    /**
     * WeChat API handle, rebuilt and registered again on each wechatShare call.
     */
    public static IWXAPI api;
    public static String APPID = "YOUR_WECHAT_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because UserProfile.load and adjustFontScale below reach the context
        // through getContext or this field.
        context = getApplicationContext();
        HoneyShareApplication.user_profile = UserProfile.load(HoneyShareApplication.getContext());

        // sync font-size for user
        adjustFontScale(context);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Every activity created in the process is locked to portrait as it is created.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // Applies the saved LANG preference to the resources, so strings resolve in the chosen
        // language from the first activity on.
        setSavedLanguage(context);

        // Token of the first account of the app's type, or null when no account or cached token
        // exists.
        mAuthToken = getSavedToken();
    }

    public static void setIsFirstTime(boolean v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putBoolean("isFirstTime", v).apply();
    }

    public static boolean getIsFirstTime(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // Defaults to true, so a fresh install with no stored value counts as a first run.
        return preferences.getBoolean("isFirstTime", true);
    }

    /**
     * Auth token cached by onCreate; may be null when no account or token is stored.
     */
    public static String mAuthToken;

    public static void setLoginPlatform(int value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // commit writes to disk before returning, while the other setters use apply, which writes
        // in the background.
        preferences.edit().putInt("LoginPlatform", value).commit();
    }

    public static boolean isLoggedIn(){
        // Reads the loggedIn flag that isValidToken writes; false when never set.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getBoolean("loggedIn", false);
    }

    public static void setCurrency(String value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putString("CURRENCY", value).apply();
    }

    public static String getCurrency(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // Defaults to usd, the same value setNewUserDefaults restores.
        return preferences.getString("CURRENCY", "usd");
    }

    public static void setDataUsage(boolean value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putBoolean("WIFI", value).apply();
    }

    public static boolean getDataUsage(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // Stored under the WIFI key; defaults to false, which setNewUserDefaults also restores.
        return preferences.getBoolean("WIFI", false);
    }

    public static boolean isAutoLocation(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // Defaults to true when never set.
        return preferences.getBoolean("autoLocation", true);
    }
    public static void setAutoLocation(Boolean value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putBoolean("autoLocation", value).apply();
    }

    /**
     * Value in milliseconds; DEFAULT_LOCATION_UPDATE_FREQ when unset.
     */
    public static long locationUpdateFrequency(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getLong("locationUpdateFrequency", DEFAULT_LOCATION_UPDATE_FREQ);
    }
    public static void setLocationUpdateFrequency(long locationUpdateFrequency){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putLong("locationUpdateFrequency", locationUpdateFrequency).apply();
    }

    /**
     * Defaults to false; setNewUserDefaults also resets it to false.
     */
    public static boolean canAdvertsAutoScroll(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getBoolean("autoScroll", false);
    }
    public static void setAdvertsAutoScroll(boolean v){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putBoolean("autoScroll", v).apply();
    }

    /**
     * Reads LANG (default DEFAULT), sets the JVM default locale and pushes a new Configuration
     * carrying only that locale into the given context's resources, then returns that
     * configuration to the caller.
     */
    public static Configuration setSavedLanguage(Context c){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        String lang = preferences.getString("LANG", "DEFAULT");
        // updateLang is called again below; for a code it does not map it returns the current
        // default, which this line has just set, so both calls agree.
        Locale.setDefault(updateLang(lang));
        Configuration config = new Configuration();
        config.locale = updateLang(lang);
        c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
        return config;
    }

    /**
     * Maps stored codes to locales: EN to en, CN_SC to zh-CN, CN_TRA to zh-TW; any other string,
     * DEFAULT included, keeps Locale.getDefault(), so DEFAULT changes nothing. l must be non-null,
     * since equals is called on it.
     */
    public static Locale updateLang(String l){
        Locale locale = Locale.getDefault();
        if(l.equals("EN")){
            locale = new Locale("en");
        }
        else if(l.equals("CN_SC")){
            locale = new Locale("zh", "cn");
        }
        else if(l.equals("CN_TRA")){
            locale = new Locale("zh", "tw");
        }
        return locale;
    }

    /**
     * Stores the code only; resources change when setSavedLanguage next runs, such as at the next
     * app start.
     */
    public static void setLang(String l){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putString("LANG", l).apply();
    }

    public static String getLang(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getString("LANG", "DEFAULT");
    }

    /**
     * Peeks at the cached token of the first account of HSLoginActivity.ACCOUNT_TYPE, using the
     * account type as the token type; peekAuthToken does not prompt the user, and null comes back
     * when there is no account or no cached token.
     */
    private String getSavedToken(){
        AccountManager am = AccountManager.get(context);
        String at = null;
        Account[] accounts = am.getAccountsByType(HSLoginActivity.ACCOUNT_TYPE);
        if (accounts != null && accounts.length != 0)
        {
            Account acc = accounts[0];
            at = am.peekAuthToken(acc, HSLoginActivity.ACCOUNT_TYPE);
        }
        return at;
    }
    /**
     * Name of the account HSAuthService.GetAccount returns for the app's type, or null when there
     * is none; push registration sends it as the user identifier.
     */
    private static String getAccountName() {
        String pname = null;
        Account acc = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        if (acc != null) {
            pname = acc.name;
        }
        return pname;
    }


    /**
     * Reads the value saveToken stores under TOKEN, or null when absent.
     */
    private String getSPToken(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        return preferences.getString("TOKEN", null);
    }

    public static void saveToken(String token){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TOKEN", token);
        // commit writes the token synchronously.
        editor.commit();
    }

/**
 * Does nothing unless a profile with a user code is loaded; otherwise shows a dialog whose buttons
 * share a text invite link, share the rendered invite card, or close it, each dismissing the
 * dialog after acting.
 */
public static void shareInvite(Context context){
    if (user_profile != null && user_profile.userCode != null) {
        final Dialog dialog = new Dialog(context, R.style.transone);
        dialog.setContentView(R.layout.invite_layout);
        View fl = dialog.findViewById(R.id.invite_link_btn);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The link is the fixed invite path plus the user code, e.g. code ABC gives a link
                // ending /ABC; the text is the head string, a space, the full name, the tail
                // string, then the link.
                String userLink = "https://www.app-host.example/HoneyShare/m/mobileInviteFriend/"+user_profile.userCode;
                String shareBody = context.getString(R.string.invite_text_head) + " " + user_profile.fullname + context.getString(R.string.invite_text_tail)+userLink;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                dialog.dismiss();
            }
        });

        fl = dialog.findViewById(R.id.invite_qr_btn);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the card with invitePIC and inserts it into the MediaStore images
                // collection, which returns a content URI string or null.
                String pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(),invitePIC(context),"title", null);
                // not stored, e.g. without storage permission: nothing to share
                if (pathofBmp == null) return;
                Uri bmpUri = Uri.parse(pathofBmp);
                final Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK lets the share start from a context that is not an activity.
                shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareImageIntent.setType("image/png");
                context.startActivity(shareImageIntent);
                dialog.dismiss();
            }
        });
        fl = dialog.findViewById(R.id.close_btn);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
    /**
     * Builds the same invite text as shareInvite and sends it as a text message through the WeChat
     * SDK; user_profile must be non-null, as nothing here checks it. The transaction id is the
     * current time in milliseconds, so successive requests get distinct ids.
     */
    public static void wechatShare(){
        String userLink = "https://www.app-host.example/HoneyShare/m/mobileInviteFriend/" + user_profile.userCode;
        String shareBody = context.getString(R.string.invite_text_head) + " " + user_profile.fullname + context.getString(R.string.invite_text_tail)+userLink;

        // The API is created and registered with APPID on every call, before the request is sent.
        HoneyShareApplication.api = WXAPIFactory.createWXAPI(context, HoneyShareApplication.APPID,true);
        HoneyShareApplication.api.registerApp(HoneyShareApplication.APPID);

        WXTextObject wx = new WXTextObject();
        wx.text = shareBody;

        WXMediaMessage msg = new WXMediaMessage(wx);
        msg.description = shareBody;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        api.sendReq(req);
    }

    /**
     * Shares the advert's live view link as plain text through the system chooser; e.g. id 42
     * shares a link ending /42.
     */
    public static void shareAdvert(Context context, int adsId){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://www.app-host.example/HoneyShare/m/mobileAdsInfoLiveView/" + adsId;
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        Intent chooserIntent = Intent.createChooser(sharingIntent, "Share via");
        context.startActivity(chooserIntent);
    }

    /**
     * Inflates the QR invite layout into a detached RelativeLayout, fills in the name, QR image,
     * photo and gender icon from user_profile, then measures, lays out and draws it into an
     * ARGB_8888 bitmap of its natural size; user_profile must be non-null.
     */
    public static Bitmap invitePIC(Context context){
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = new RelativeLayout(context);
        mInflater.inflate(R.layout.qr_invite_layout, view, true);

        TextView tv = (TextView) view.findViewById(R.id.invite_user_name);
        tv.setText(HoneyShareApplication.user_profile.fullname);
        // QR code and photo are Base64 strings; a decode failure is caught and logged so the card
        // still renders, and a failed QR decode skips the photo as well.
        try {
            byte[] qrimg = Base64.decode(HoneyShareApplication.user_profile.qrcode, Base64.DEFAULT);
            Bitmap qrDecode = BitmapFactory.decodeByteArray(qrimg, 0, qrimg.length);
            ImageView qr = (ImageView) view.findViewById(R.id.invite_qr);
            qr.setImageBitmap(qrDecode);

            byte[] img = Base64.decode(HoneyShareApplication.user_profile.photo, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
            ImageView prof = (ImageView) view.findViewById(R.id.invite_user_pic);
            prof.setImageBitmap(decodedByte);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView gen = (ImageView) view.findViewById(R.id.invite_gender_img);
        // Any value other than M picks the female icon; a null gender falls through to the male
        // icon.
        if (HoneyShareApplication.user_profile.gender!= null && ! HoneyShareApplication.user_profile.gender.equals("M")) {
            gen.setImageResource(R.drawable.female_icon);
        } else {
            gen.setImageResource(R.drawable.male_icon);
        }

        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED specs let the detached view take its content size, since no parent bounds
        // it; without measure and layout both sizes stay 0 and createBitmap would throw.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers a receiver of the app's own broadcasts. With the target SDK of 34, Android 14
     * refuses one that is not registered as not exported.
     */
    public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED and the three-argument registerReceiver exist only from API 33, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /**
     * Resets the font scale to 1 when the system setting differs and sets scaledDensity to density
     * × 1, so sp units match dp; e.g. a scale of 1.3 at density 2.0 gives scaledDensity 2.0
     * instead of 2.6. Only the passed context's resources are updated.
     */
    public static void adjustFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.fontScale != 1.0f) { // 1 is the default font size
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Posts the token as JSON to validateToken/ through HttpRequest. A null reply or one
     * containing -1 invalidates the token in AccountManager, clears loggedIn and ends the process
     * with System.exit. Otherwise true is written to HSSyncService.isValidToken and the loggedIn
     * preference and returned.
     */
    public static boolean isValidToken(final String authToken){
        boolean result = true;

        String tokenString = "{\"userToken\":\"" + authToken + "\"}";
        try {
            String re = DataHandler.HttpRequest("validateToken/", tokenString.getBytes());
            if (re == null || re.contains("-1")) {
                AccountManager am = AccountManager.get(HoneyShareApplication.context);
                am.invalidateAuthToken(HSLoginActivity.ACCOUNT_TYPE, authToken);
                HSSyncService.isValidToken = false;
                result = false;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
                preferences.edit().putBoolean("loggedIn", false).apply();
                System.exit(1); // terminate the app
                Log.e(TAG, "Token invalid");
            }

        } catch (Exception e1) {
            // Used when HttpRequest throws: the request is sent through SendRequestToBackend,
            // whose callback applies the same invalid-token handling later, so the value this
            // method returns does not reflect that check.
            DataHandler.SendRequestToBackend("validateToken/", tokenString, new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String result) {
                    if (result == null || result.contains("-1")) {
                        AccountManager am = AccountManager.get(HoneyShareApplication.context);
                        am.invalidateAuthToken(HSLoginActivity.ACCOUNT_TYPE, authToken);
                        HSSyncService.isValidToken = false;
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
                        preferences.edit().putBoolean("loggedIn", false).apply();
                        System.exit(1); // terminate the app
                        Log.e(TAG, "Token invalid");
                    }
                }
            });
        }
        HSSyncService.isValidToken = result;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        preferences.edit().putBoolean("loggedIn", result).apply();
        return result;
    }


    /**
     * Starts callback-driven fetches: the user profile and, once it arrives, the downlines for its
     * user code; alongside, the favourites and then SOS. The downlines and SOS callbacks are
     * empty, so those fetches matter only for their effects inside HSData.
     */
    public static void DoBackgroundLoading(String authToken) {
        // ensure user profile etc. is up to date
        HSData.getAs("UserProfile", UserProfile.class, new DataHandler.DataHandlerTypedCallback() {
            @Override
            public void callback(HSDataModule d) {
                // A null result leaves the previous profile in place and skips the downlines
                // fetch, which needs the user code.
                if (d != null) {
                    HoneyShareApplication.user_profile = (UserProfile)d;

                    Log.d(TAG, "UserProfile: " + HoneyShareApplication.user_profile.id + ", " + HoneyShareApplication.user_profile.userCode);

                    // get and store downlines
                    HSData.getAs("Downlines", Downlines.class, new DataHandler.DataHandlerTypedCallback() {
                        @Override
                        public void callback(HSDataModule d) {
                        }
                    }, HoneyShareApplication.user_profile.userCode);
                }
            }
        });

        // get and store Favorites
        HSData.getAs("Favorites", Favorites.class, new DataHandler.DataHandlerTypedCallback() {
            @Override
            public void callback(HSDataModule d) {
                // SOS is requested only after the favourites callback fires, whatever it received,
                // so the two requests run one after the other.
                HSData.getAs("SOS", SOS.class, new DataHandler.DataHandlerTypedCallback() {
                    @Override
                    public void callback(HSDataModule d) {


                    }
                });
            }
        });
    }

    /**
     * Clears the previous user's data: removes each cached module that exists (wallet, favourites,
     * downlines, SOS, profile), deletes all Social rows and resets language, auto-scroll, location
     * frequency, currency and data usage to defaults. The in-memory user_profile is not cleared
     * here.
     */
    public static void setNewUserDefaults() {
        HSDataModule x = Wallet.load(HoneyShareApplication.getContext());
        if (x != null) {
            x.remove(HoneyShareApplication.getContext());
        }
        x = Favorites.load(HoneyShareApplication.getContext());
        if (x != null) {
            x.remove(HoneyShareApplication.getContext());
        }
        x = Downlines.load(HoneyShareApplication.getContext());
        if (x != null) {
            x.remove(HoneyShareApplication.getContext());
        }
        x = SOS.load(HoneyShareApplication.getContext());
        if (x != null) {
            x.remove(HoneyShareApplication.getContext());
        }
        x = UserProfile.load(HoneyShareApplication.getContext());
        if (x != null) {
            x.remove(HoneyShareApplication.getContext());
        }
        // A null selection and null arguments delete every row under that URI.
        HoneyShareApplication.getContext().getContentResolver().delete(HSDataContract.Social.CONTENT_URI,null,null);
        setLang("DEFAULT");
        setAdvertsAutoScroll(false);
        setLocationUpdateFrequency(DEFAULT_LOCATION_UPDATE_FREQ);
        setCurrency("usd");
        setDataUsage(false);
    }

    /**
     * True only when storage is mounted and writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the enabled flag as the presence of hs.flg in the public Downloads folder: enabling
     * deletes the file, disabling creates it. Returns false when external storage is not writable
     * or the file cannot be created, and true otherwise.
     */
    public static boolean setEnabled(boolean v) {
        boolean result = false;
        if (HoneyShareApplication.isExternalStorageWritable()) {
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // Creates the Downloads folder if missing, so createNewFile has a parent directory.
            path.mkdirs();
            File f = new File(path.getAbsolutePath(), "hs.flg");
            if (v) {
                if (f.exists()) {
                    f.delete();
                }
            } else {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    return result;
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * False only when storage is readable and hs.flg exists; unreadable storage counts as enabled,
     * e.g. with nothing mounted this returns true.
     */
    public static boolean getEnabled() {
        boolean result = true;
        if (HoneyShareApplication.isExternalStorageReadable()) {
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File f = new File(path.getAbsolutePath(), "hs.flg");
            if (!f.exists()) {
                result = true;
            } else {
                return false;
            }
        }

        return result;
    }


    /**
     * Registers this device with Pushy and reports the device token to the backend.
     */
    public static class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        /**
         * Runs in the background: gets a device token from Pushy and builds a PushRegistration
         * from the profile, account name and token. It then sends the account name and token to
         * the push host as query parameters of a GET. On success it commits PushyRegistered; any
         * exception is returned for onPostExecute to log.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            try {

                // Assign a unique token to this device
                String deviceToken = Pushy.register(HoneyShareApplication.getContext());

                // Log it for debugging purposes
                Log.d("MyApp", "Pushy device token: " + deviceToken);

                boolean postRegistrationJson = false;

                // Reads user_profile, so a null profile throws here and the task returns that
                // exception.
                PushRegistration pr = new PushRegistration(HoneyShareApplication.user_profile.userCode, HoneyShareApplication.getAccountName(), user_profile.fullname, deviceToken);
                String json = pr.toJson();
                Log.e("MyApp", "Data storage for Push Messaging:  " + json);
                if (postRegistrationJson) {
                    if (pr != null) {
                        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                        try {
                            String rmessage = DataHandler.HttpPostRequest("https://push-host.example/hs/writeFile.php", bytes, "");
                        } catch (Exception e) {
                            Log.e("HoneyShareApplication", "Error: " + e.getMessage());
                        }

                        try {
                            String rmessage = DataHandler.HttpRequest("RegisterDevice", bytes);
                        } catch (Exception e) {
                            Log.e("HoneyShareApplication", "Error: " + e.getMessage());
                        }
                    }
                } else {
                    // pushy.me solution
                    String pushylink = "https://push-host.example/hs/writeFile.php?user="
                            + URLEncoder.encode(String.valueOf(HoneyShareApplication.getAccountName()), "UTF-8")
                            + "&token=" + URLEncoder.encode(String.valueOf(deviceToken), "UTF-8");
                    // Both values are URL-encoded; String.valueOf turns a null account name or
                    // token into the text null instead of throwing.
                    URL url = new URL(pushylink);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // A failed report reaches the catch below, so PushyRegistered stays unset
                    try {
                        // Opening the input stream sends the request and throws on an HTTP error
                        // status, which skips the flag write below.
                        InputStream is = new BufferedInputStream(con.getInputStream());
                        byte[] buffer = new byte[is.available()];
                        int result = is.read(buffer);
                        String sbuff = new String(buffer);
                        is.close();
                    } finally {
                        // Runs whether or not reading succeeded, so the connection is released on
                        // both paths.
                        con.disconnect();
                    }
                }

                // Written to the private HoneyShare preferences file, not the default one the
                // other helpers use; commit blocks only this background thread.
                HoneyShareApplication.getContext().getSharedPreferences("HoneyShare", Context.MODE_PRIVATE)
                        .edit().putBoolean("PushyRegistered", true).commit();
            } catch (Exception exc) {
                // Return exc to onPostExecute
                return exc;
            }

            // We're good
            return null;
        }

        /**
         * Only logs a failure; success needs no further action.
         */
        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                Log.d("MyApp", "Pushy error: " + exc.toString());
                return;
            }
        }
    }
}
