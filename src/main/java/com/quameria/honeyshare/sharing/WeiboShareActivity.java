/*
 * Shares an advert to Weibo and credits the user's share points through the app backend. onCreate
 * reads the advert name, link, id and optional image from the launching intent. weiboShare then
 * asks the backend (shareAds) what the share is worth, and once it answers hands a text-plus-image
 * message to the Weibo share handler. The Weibo client's result comes back through onNewIntent to
 * cb: success posts successfulShare and opens SharePointActivity, while cancel or failure removes
 * the advert's tracked shares for platform 2 and closes. All backend calls go through
 * SendRequestToBackend, whose callbacks treat an empty string as failure.
 */
package com.quameria.honeyshare.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.types.Wallet;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeiboShareActivity extends AppCompatActivity {
    ShareTracking mShareTracker;
    public static String TAG = "";
    /**
     * Copies of the advert id and point value, captured when shareAds answers; SendToBackend sends
     * them in successfulShare and clears both afterwards.
     */
    String sAdsId;//share id
    String sSharePoints;//share point
    private String adsName;
    private String adsId;
    private String url;
    private byte[] wbimg;
    private boolean cancelShare = true;
    /**
     * Last parsed shareAds response; its sharePoints is forced to "0" when missing or empty.
     */
    Output sharepointData = null;

    public static final String KEY_SHARE_TYPE = "key_share_type";
    public static final int SHARE_CLIENT = 1;
    public static final int SHARE_ALL_IN_ONE = 2;
    private int mShareType = SHARE_CLIENT;
    private Oauth2AccessToken mAccessToken;
    WbShareHandler shareHandler;
    /**
     * Receives the share outcome that shareHandler.doResultIntent decodes in onNewIntent, and uses
     * the same platform value 2 that weiboShare sends to the backend.
     */
    private WbShareCallback cb = new WbShareCallback() {
        @Override
        public void onWbShareSuccess() {
            // The activity stays open here; SendToBackend's callback finishes it once the backend
            // answers.
            SendToBackend("2");
            Toast.makeText(WeiboShareActivity.this,getString(R.string.success), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWbShareCancel() {
            Toast.makeText(WeiboShareActivity.this, "Canceled", Toast.LENGTH_LONG).show();
            // Removes every tracked row for this advert on platform 2, whatever its date; adsId
            // must be numeric text or parseInt throws.
            mShareTracker.cancelShare( Integer.parseInt(adsId), 2);
            finish();
        }

        @Override
        public void onWbShareFail() {
            Toast.makeText(WeiboShareActivity.this, "Failed", Toast.LENGTH_LONG).show();
            mShareTracker.cancelShare( Integer.parseInt(adsId), 2);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constructing the tracker deletes Social rows dated before today and sets the static
        // resolver its methods use, so it must happen before any cancelShare call.
        mShareTracker = new ShareTracking();
        Intent intent = getIntent();
        adsName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        url = intent.getStringExtra(Intent.EXTRA_TEXT);
        adsId = intent.getStringExtra("adsId");
        wbimg = intent.getByteArrayExtra("weiboImg");

        // registerApp runs before weiboShare so the handler is ready by the time shareMessage is
        // called.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        cancelShare = false;
        weiboShare();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void weiboShare(){
        // Offline or no link: close at once without contacting the backend or Weibo.
        if (!WeAreOnline() || url == null) {
            finish();
            return;
        }
        // The message is sent only after the backend returns a non-empty shareAds response; any
        // exception while sending drops the advert's tracked share and closes.
        getSharePoints("2", new ShareMethod(){
            public void method(){
                try {
                    sendMultiMessage();
                }catch (Exception ex){
                    Log.e(TAG,"Error in Weibo share: "+ex.getMessage());
                    mShareTracker.cancelShare( Integer.parseInt(adsId),  2);
                    finish();
                }
            }
        });
    }


    private void sendMultiMessage() {

        // initialize a weibo multiple message object; without a usable image it goes as text alone
        Bitmap bitmap = wbimg == null ? null : BitmapFactory.decodeByteArray(wbimg, 0, wbimg.length);

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        weiboMessage.textObject = getTextObj();
        if (bitmap != null) {
            weiboMessage.imageObject = getImageObj(bitmap);
        }

        // mShareType is never reassigned from SHARE_CLIENT, so this flag is false.
        shareHandler.shareMessage(weiboMessage, mShareType == SHARE_ALL_IN_ONE);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client returns its result as a new intent to this activity; doResultIntent
        // decodes it and calls onWbShareSuccess, onWbShareCancel or onWbShareFail on cb.
        shareHandler.doResultIntent(intent, cb);
    }
    private ImageObject getImageObj(Bitmap bit) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bit);
        return imageObject;
    }
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Example: with name Tea and link u, the text is the prefill string, a line break, then
        // "Tea | u".
        textObject.text = getString(R.string.shareAdsPrefill)+"\n"+adsName+" | "+url;
        textObject.title = adsName;
        textObject.actionUrl = url;
        return textObject;
    }
    private WebpageObject getWebpageObj(Bitmap bitmap) {
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID is generated on every call, so each webpage object gets its own identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = adsName;
        mediaObject.description = getString(R.string.app_name);
        // Thumbnail shown with the shared webpage
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = url;
        mediaObject.defaultText = adsName;
        return mediaObject;
    }

    /**
     * Swaps the button drawable on touch: press or cancel shows the reversed background with black
     * text, and release restores the normal one. Returning false leaves the event unconsumed, so
     * click handling still runs.
     */
    public class buttonWeibo implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Drawable button = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.weibo_button);
            Drawable button_rev = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.weibo_button_reverse);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).setTextColor(Color.BLACK);
                    v.setBackground(button_rev);

                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackground(button);
                    break;
            }
            return false;
        }
    }

    private void getSharePoints(final String platform, final ShareMethod sm){

        // When offline, neither the message nor finish runs here; weiboShare has already checked
        // connectivity before calling this.
        if(WeAreOnline()){
            try {
                Gson json = new Gson();
                // Gson serialises the Input fields userToken, adsId and platform into the request
                // body.
                final String csa = json.toJson(new Input(String.valueOf(adsId), platform));
                Log.d(TAG, "JSON to send for advert " + adsId + " on platform " + platform);
                SendRequestToBackend("shareAds", csa, new BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data) {
                        // An empty string means the request failed or the server sent nothing, so
                        // the share is abandoned without touching the tracker.
                        if(data.length()>0){
                            sharepointData=new Gson().fromJson(data, Output.class);
                            // A missing or empty point value is stored as "0" so later requests
                            // and SharePointActivity still get a number.
                            if (sharepointData.sharePoints == null || sharepointData.sharePoints.length() == 0){
                                sharepointData.sharePoints = "0";
                            }
                            Log.d(TAG," SharePoints -  "+sharepointData.sharePoints);
                            sSharePoints = sharepointData.sharePoints;
                            sAdsId = String.valueOf(adsId);
                            sm.method();
                        } else {
                            finish();
                        }
                    }
                });
            }catch (Exception ex){
                finish();
            }
        }
    }

    private void SendToBackend(String platform) {
        try {
            Gson json = new Gson();
            // SuccessInput adds sharePoints to the inherited fields, so the body carries
            // userToken, adsId, platform and the points captured in getSharePoints.
            final String csa = json.toJson(new SuccessInput(sAdsId, platform, sSharePoints));
            Log.d(TAG,"1. Sharepoints = "+sSharePoints );
            SendRequestToBackend("successfulShare", csa, new BackgroundCallback() {
                @Override
                public void backgroundCallback(String data)   {
                    // An empty string means the credit was refused or the request failed.
                    if (data.length() == 0) {
                        Toast.makeText(WeiboShareActivity.this, "Failed", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    Intent intent = new Intent(WeiboShareActivity.this, SharePointActivity.class);
                    intent.putExtra("sharePoints",sSharePoints);
                    Log.d(TAG,"2. Sharepoints = "+sSharePoints );

                    Class c =Wallet.class;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( HoneyShareApplication.getContext() );
                    String code = prefs.getString("CURRENCY", "usd");

                    // Requests the Wallet for the saved currency code, defaulting to usd; the
                    // callback is empty, so the result is not used in this activity.
                    HSData.getAs("Wallet", c, new DataHandler.DataHandlerTypedCallback() {
                        @Override
                        public void callback(HSDataModule data) {

                        }
                    }, code);
                    // finish does not stop startActivity from launching SharePointActivity; the
                    // point fields are cleared only after the intent has copied sSharePoints.
                    finish();
                    startActivity(intent);
                    sAdsId = null;
                    sSharePoints = null;
                }
            });
        } catch (Exception ex) {
            // Only failures while building the request land here; network errors arrive later as
            // an empty string in the callback.
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
     }

    private void SendRequestToBackend(final String request, final String data, final BackgroundCallback bc) {

        // params[0] is appended to the backend path as the endpoint name and params[1] is posted
        // as the JSON body; the result reaches bc on the UI thread through onPostExecute.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // MAX_PRIORITY - 1 is 9, one below the highest Java thread priority.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                String response = null;
                HttpURLConnection urlc = null;
                URL url = null;
                try {
                    url = new URL("https://backend.example/HoneyShare/"+params[0]);
                } catch (MalformedURLException mex) {
                    Log.d(TAG, mex.getMessage());
                    return null;
                }
                try {
                    Log.d(TAG, "Connect to: " + url.toString());
                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream output = new DataOutputStream(urlc.getOutputStream());
                    output.writeBytes(params[1]);
                    output.flush();
                    output.close();
                    urlc.connect();
                    InputStream url_is;
                    try {
                        // getInputStream also throws for HTTP error statuses of 400 and above, so
                        // those responses yield null as well.
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        ioex.printStackTrace();
                        return null;
                    }
                    InputStream is = new BufferedInputStream(url_is);


                    response = convertStreamToString(is);
                    Log.d(TAG, "Received: " + response + " from host");

                } catch (Exception ex) {
                    // Any other failure leaves response null.
                    Log.e(TAG, ex.getMessage());
                } finally {
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }
                return response;
            }

            protected void onPostExecute(String s) {
                // null becomes an empty string so every callback needs only a length check.
                if(s == null){
                    s = "";
                }
                bc.backgroundCallback(s);
            }
        }.execute(request, data);

    }

    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // Each line gets a trailing newline, so a one-line body comes back with one line break
            // appended, while an empty body stays empty and counts as failure.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    public boolean WeAreOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nif = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return nif != null && nif.isConnectedOrConnecting();
    }

    private interface BackgroundCallback   {
        void backgroundCallback(String data);
    }


    /**
     * Gson serialises inherited public fields too, so the JSON carries all four values.
     */
    private class SuccessInput extends Input{
        public String sharePoints;
        public SuccessInput(String adsId, String platform, String sharePoints){
            super();
            this.userToken = HoneyShareApplication.mAuthToken;
            this.platform = platform;
            this.adsId = adsId;
            this.sharePoints = sharePoints;
        }
    }

    /**
     * The no-argument constructor lets SuccessInput fill every field itself.
     */
    private class Input{
        public String userToken;
        public String adsId;
        public String platform;
        public Input(){

        }
        public Input(String adsId, String platform){
            this.userToken = HoneyShareApplication.mAuthToken;
            this.adsId = adsId;
            this.platform = platform;
        }
    }


    /**
     * getSharePoints fills this through Gson.fromJson directly, not through this constructor; only
     * sharePoints is read in this activity.
     */
    private class Output{
        public String sharePoints;
        public String cashWallet;
        public Output(String data){
            Output out=new Gson().fromJson(data, Output.class);
            this.sharePoints = out.sharePoints;
            this.cashWallet = out.cashWallet;
        }
    }
    /**
     * Deferred work that getSharePoints runs once the points have been stored.
     */
    private interface ShareMethod{
        void method();
    }
}
