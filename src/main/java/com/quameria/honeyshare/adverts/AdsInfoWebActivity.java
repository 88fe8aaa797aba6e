/*
 * Shows one advert's details. The advert id and other extras come from the launch intent, and the
 * id is used to look up an AdvertInfo. Each contact button is shown enabled or dimmed by isUsable,
 * and enabled ones are wired to dial, mail, map or browser intents. A web page for the id is
 * loaded into the WebView. checkTaxi records which of the two taxi packages are installed before
 * the taxi listener reads those flags, so the call order in onCreate matters. The remaining
 * members read cached advert data from app storage, filtered by downloaded images, and send abuse
 * and hide requests through DataHandler.
 */
package com.quameria.honeyshare.adverts;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;

import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdsInfoWebActivity extends AppCompatActivity {

    WebView webview;
    ImageView back;

    int adsId;
    String adName;

    View share;
    View call;
    View email;
    View web;
    View gps;
    View fb;
    View pdf;
    View buyNow;
    View productInfo;
    View abuse;

    View hide;
    View bookmark;

    View gift;
    View wechat;
    View taxi;

    String state;

    byte[] bytes;

    /**
     * Set only by checkTaxi. The taxi click handler reads them to choose between showing the
     * chooser dialog and launching one app directly.
     */
    boolean gotUber = false;
    boolean gotDidi = false;

    /**
     * Off-screen TextViews that only hold the launcher label and icon that checkTaxi found. They
     * stay null unless the matching got flag is true, and the dialog copies from them only when
     * both flags are set.
     */
    TextView didiIcon = null;
    TextView uberIcon = null;

    /**
     * May be null when AdvertInfo has no entry for the id. In that case none of the contact
     * buttons gets a listener or has its look changed by isUsable.
     */
    private AdvertInfo adObj = null;

    private static final String TAG = "AdsInfoWebActivity";
    private static final String DIDI = "com.sdu.didi.psnger";
    private static final String UBER = "com.ubercab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_more);
        // Hides the navigation and status bars with sticky immersive mode, so swiping reveals them
        // only briefly and lays content out behind them.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Falls back to 0 when the intent carries no "AdID" extra. That 0 is then used both for
        // the advert lookup and for the page URL.
        adsId = getIntent().getIntExtra("AdID",0);
        adObj = AdvertInfo.getAdvert(adsId);

        adName = getIntent().getStringExtra("AdName");

        state = getIntent().getStringExtra("AdState");

        bytes = getIntent().getByteArrayExtra("AdImage");

        webview = (WebView)findViewById(R.id.webView);
        back = (ImageView)findViewById(R.id.close_ad_more);
        share=findViewById(R.id.forward_bar_btn);
        bookmark=findViewById(R.id.bookmark_bar_btn);
        hide=findViewById(R.id.hide_bar_btn);

        call=findViewById(R.id.call_bar_btn);
        email=findViewById(R.id.email_bar_btn);
        gps=findViewById(R.id.location_bar_btn);
        web = findViewById(R.id.homepage_bar_btn);
        taxi = findViewById(R.id.taxi_bar_btn);
        fb=findViewById(R.id.fb_bar_btn);
        wechat=findViewById(R.id.wechat_bar_btn);
        buyNow=findViewById(R.id.buy_now_bar_btn);
        productInfo=findViewById(R.id.product_info_bar_btn);
        abuse=findViewById(R.id.abuse_bar_btn);
        pdf=findViewById(R.id.pdf_bar_btn);
        gift=findViewById(R.id.gift_bar_btn);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        share.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                HoneyShareApplication.shareAdvert(AdsInfoWebActivity.this,adsId);
            }
        });

        // The hide button is removed from this screen, and bookmark is only dimmed and gets no
        // click listener here.
        hide.setVisibility(View.GONE);
        bookmark.setAlpha(0.3f);

        abuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAbuse();
            }
        });

        // Must run before the taxi listener is used, since it fills gotDidi, gotUber and the icon
        // views that the handler relies on.
        checkTaxi();

        if(adObj != null) {

            // isUsable both tests the value and styles the button, so each button is shown and
            // dimmed or enabled even when no listener is attached.
            if(isUsable(adObj.phoneNumbers, call)) {

                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Besides null, the handler also rejects the literal text "null" and one
                        // fixed value, showing a toast instead of opening the dialer with them.
                        if (adObj.phoneNumbers == null || adObj.phoneNumbers.equals("null") || adObj.phoneNumbers.equals("6855")) {
                            Toast.makeText(AdsInfoWebActivity.this, getString(R.string.ad_more_not_valid_num), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + adObj.phoneNumbers));
                            startActivity(intent);
                        }
                    }
                });

            }

            if(isUsable(adObj.emailAddress, email)) {

                email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("mailto:"+adObj.emailAddress));
                        startActivity(intent);
                    }
                });
            }

            if(isUsable(adObj.website, web)) {

                web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (adObj.website == null) {
                            Toast.makeText(AdsInfoWebActivity.this, getString(R.string.ad_more_not_valid_web), Toast.LENGTH_SHORT).show();
                        } else {
                            launchBrowser(adObj.website);
                        }
                    }
                });
            }

            if(isUsable(adObj.gps, gps)) {

                gps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Needs at least one comma. For "12.5,-3.2" the split gives two parts and
                        // the intent URI becomes "geo:12.5,-3.2?q=12.5,-3.2", so a map app both
                        // centres on the point and searches for it. A value without a comma only
                        // shows a toast.
                        final String[] gpsLoc = adObj.gps.split(",");

                        if (gpsLoc.length < 2) {
                            Toast.makeText(AdsInfoWebActivity.this, getString(R.string.ad_more_not_valid_gps), Toast.LENGTH_SHORT).show();
                        } else {
                            String uri = "geo:" + adObj.gps + "?q=" + adObj.gps;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }

                    }
                });
            }

            if(isUsable(adObj.facebookURL, fb)) {

                fb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchBrowser(adObj.facebookURL);
                    }
                });
            }

            if(isUsable(adObj.productInfoURL, productInfo)) {

                productInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchBrowser(adObj.productInfoURL);
                    }
                });
            }

            if(isUsable(adObj.buyNowURL, buyNow)) {
                buyNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchBrowser(adObj.buyNowURL);
                    }
                });
            }

            if(isUsable(adObj.giftLink, gift)) {

                gift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchBrowser(adObj.giftLink);
                    }
                });
            }

            if(isUsable(adObj.wechatURL, wechat)) {

                wechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchBrowser(adObj.wechatURL);
                    }
                });
            }

            if(isUsable(adObj.pdfLink, pdf)) {

                pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = adObj.pdfLink;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
        }

        // With both apps installed a chooser dialog is shown. With one, that app is launched
        // directly. With neither, the click does nothing.
        taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(gotDidi && gotUber ){

                    final Dialog dialog = new Dialog(AdsInfoWebActivity.this, R.style.MyDialogTheme);
                    dialog.setContentView(R.layout.taxi_dialog);

                    TextView didi = (TextView) dialog.findViewById(R.id.didi_btn);
                    TextView uber = (TextView) dialog.findViewById(R.id.uber_btn);

                    // didiIcon and uberIcon are non-null here because both got flags were set in
                    // checkTaxi together with their views.
                    didi.setText(didiIcon.getText().toString());
                    // Index 1 is the top drawable that checkTaxi set from the app icon, of any
                    // drawable type. It is drawn at 150x150 pixels so both dialog entries match in
                    // size.
                    Drawable d = didiIcon.getCompoundDrawables()[1];
                    d.setBounds(0, 0, 150, 150);
                    didi.setCompoundDrawables(null,d, null, null);

                    uber.setText(uberIcon.getText().toString());
                    d = uberIcon.getCompoundDrawables()[1];
                    d.setBounds(0, 0, 150, 150);
                    uber.setCompoundDrawables(null,d, null, null);

                    didi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchDidi();
                            dialog.dismiss();
                        }
                    });

                    uber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchUber();
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.cancel_taxi_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                }else{
                    if(gotUber){
                        launchUber();
                    }else if(gotDidi){
                        launchDidi();
                    }
                }
            }
        });

        // Any exception while configuring or loading the WebView is swallowed, which leaves the
        // page blank rather than closing the screen.
        try {
            webview.getSettings().setJavaScriptEnabled(true); // enable javascript

            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);

            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webview.setWebViewClient(new WebViewClient());
            // The page address is built by appending the advert id to a fixed base path.
            webview.loadUrl("https://www.adserver.example/HoneyShare/m/mobileAdsInfo2/" + adsId);

        } catch (Exception e) {
        }

    }

    /**
     * Used by every link button except pdf. A failure to start the activity, such as no app
     * handling the URI, is logged to Crashlytics along with the URL instead of being thrown.
     */
    private void launchBrowser(String url) {
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }catch(Exception e){
            Crashlytics.log(Log.ERROR,"Action View", "INTENT.ACTION_VIEW , URL is : "+url);
        }
    }

    /**
     * Starts from the package's own launch intent and turns it into a VIEW action. A "geo:" URI is
     * attached only when the advert is known and has a gps value.
     */
    private void launchDidi(){

        Intent i;

        PackageManager manager = getPackageManager();
        // getLaunchIntentForPackage returns null for a package with no launcher entry. This method
        // is reached only after checkTaxi found a launcher activity for DIDI.
        i = manager.getLaunchIntentForPackage(DIDI);

        if (adObj != null && adObj.gps != null) {
            i.setData(Uri.parse("geo:" + adObj.gps));
        }

        i.setAction(Intent.ACTION_VIEW);
        startActivity(i);

    }

    /**
     * Same steps as launchDidi, using the UBER package's launch intent and the same optional geo
     * URI.
     */
    private void launchUber(){

        Intent i;

        PackageManager manager = getPackageManager();
        i = manager.getLaunchIntentForPackage(UBER);

        if (adObj != null && adObj.gps != null) {
            i.setData(Uri.parse("geo:" + adObj.gps));
        }

        i.setAction(Intent.ACTION_VIEW);
        startActivity(i);

    }

    /**
     * Looks only at launcher activities and matches the exact package names, the ones launchDidi
     * and launchUber open, so a related app such as a driver's does not count. The taxi button is
     * made visible only when at least one is found.
     */
    private void checkTaxi(){

        // ACTION_MAIN with CATEGORY_LAUNCHER matches only activities shown in the app launcher, so
        // the returned list holds one ResolveInfo per launcher activity.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        Iterator iterator = pkgAppsList.iterator();

        while(iterator.hasNext())
        {
            ResolveInfo ri = (ResolveInfo) iterator.next();

            if(ri.activityInfo.packageName.equals(DIDI))
            {
                gotDidi = true;

                didiIcon = new TextView(this);
                didiIcon.setText(ri.loadLabel(getPackageManager()));
                // The label and icon are loaded now so the taxi dialog can show them later without
                // querying the package manager again.
                didiIcon.setCompoundDrawablesWithIntrinsicBounds(null, ri.loadIcon(getPackageManager()), null, null);

            }else if(ri.activityInfo.packageName.equals(UBER)) {

                gotUber = true;

                uberIcon = new TextView(this);
                uberIcon.setText(ri.loadLabel(getPackageManager()));
                uberIcon.setCompoundDrawablesWithIntrinsicBounds(null, ri.loadIcon(getPackageManager()), null, null);
            }
        }

        // When neither package is found, the button keeps whatever visibility the layout gives it.
        if(gotDidi || gotUber ){
            findViewById(R.id.taxi_bar_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fullscreen is added again on every start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Registers this screen on AdvertsActivity's shared instance while it is started, and
        // onDestroy clears the same field. Both steps do nothing when getInstance returns null.
        AdvertsActivity a = AdvertsActivity.getInstance();
        if(a != null)
            a.moreInfo = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdvertsActivity a = AdvertsActivity.getInstance();
        if(a != null)
            a.moreInfo = null;
    }

    /**
     * Always makes the view visible. A non-empty value enables it and returns true. Null or ""
     * dims it to alpha 0.2, disables it and returns false, so the caller skips attaching a
     * listener.
     */
    private boolean isUsable(String info, View view){
        view.setVisibility(View.VISIBLE);
        if(info != null && info.length()>0){
            view.setEnabled(true);
            return true;
        }else{
            view.setAlpha(0.2f);
            view.setEnabled(false);
            return false;
        }
    }

    /**
     * Reads "AdvertsInfo.dat" from the app's private files as JSON keyed by advert id. Any read or
     * parse error leaves the map null and is only printed. The result keeps just the entries whose
     * images are all on disk, so it is never null but may be empty.
     */
    public  HashMap<Integer,AdvertInfo> loadAdvertsInfo(){

        HashMap<Integer,AdvertInfo> adverts = null;

        Gson gson = new Gson();
        try {
            FileReader fr = new FileReader(getFileStreamPath("AdvertsInfo.dat"));
            // The TypeToken carries the generic key and value types to Gson. Without it, the JSON
            // would be parsed into untyped maps rather than AdvertInfo objects.
            Type type = new TypeToken<HashMap<Integer, AdvertInfo>>() {}.getType();
            adverts = gson.fromJson(fr, type);
            fr.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(adverts != null)
            Log.d(TAG,"Loaded "+adverts.size()+" adverts from file");
        else
            Log.d(TAG,"No ads loaded adverts from file");

        HashMap<Integer,AdvertInfo> useableAdverts = new HashMap<Integer, AdvertInfo>();

        if(adverts != null) {
            for(Map.Entry<Integer,AdvertInfo> entry : adverts.entrySet()){

                // Readiness is checked against the advert's own id field, not the map key,
                // although the entry is stored under the key.
                if(advertIsReady(entry.getValue().id)){
                    useableAdverts.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // useableAdverts is created just above, so this branch always logs a count, which may be
        // 0.
        if(useableAdverts != null)
            Log.d(TAG,"Loaded "+useableAdverts.size()+" useable adverts from file");
        else
            Log.d(TAG,"No ads loaded useable adverts from file");
        return  useableAdverts;
    }
    /**
     * An advert counts as ready only when all three images exist as regular files in app storage.
     * For id 7 these are ad_7_back.png, ad_7_product.png and ad_7_companyLogo.png. Any exception
     * reports the advert as not ready.
     */
    private boolean advertIsReady(int id){
        try {
            return (getFileStreamPath("ad_" + String.valueOf(id) + "_back.png").isFile() &&
                    getFileStreamPath("ad_" + String.valueOf(id) + "_product.png").isFile() &&
                    getFileStreamPath("ad_" + String.valueOf(id) + "_companyLogo.png").isFile());
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Sends the JSON form of abuseInput as a "reportAbuse" request. Only a reply equal to "-1"
     * after trimming shows a "Failed" toast. Any other reply, and a null one, gives no feedback.
     */
    private void doAbuse(){
        abuseInput data = new abuseInput(String.valueOf(adsId));
        String report = new GsonBuilder()
                .create().toJson(data);
        DataHandler.SendRequestToBackend("reportAbuse", report, new DataHandler.BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                if(data!=null){
                    if(data.trim().equals("-1"))
                        Toast.makeText(AdsInfoWebActivity.this,"Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Gson serializes its fields under the names adsId and UserCode. UserCode is read from the
     * current user profile when the object is built.
     */
    private class abuseInput{
        String adsId;
        String UserCode = HoneyShareApplication.user_profile.userCode;
        public abuseInput(String adsId) {
            this.adsId = adsId;
        }
    }
    /**
     * Constructing an instance is what sends the request. There is no separate send call, and the
     * response is only logged.
     */
    public static class HideAdvert {
        public int adsId;
        /**
         * Taken from the application's auth token when the object is created, so it holds the
         * token current at that moment.
         */
        public String userToken = HoneyShareApplication.mAuthToken;

        public HideAdvert(int advertId) {
            adsId = advertId;
            // adsId is assigned before toJson(this) runs, so the serialized body carries both the
            // id and the user token.
            DataHandler.SendRequestToBackend("hideAds/", new GsonBuilder().create().toJson(this), new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    if (data.length() > 0) {
                        Log.e(TAG, "Advert hidden responce: " + data);
                    }
                }
            });
        }
    }
}
