/*
 * Presents a dialog of social sharing targets for one advert, runs the chosen platform's share
 * flow and reports the result to the backend. onCreate reads the advert from the launching intent
 * and enables only the buttons for platforms that the advert lists and that ShareTracking has not
 * already recorded for it. Facebook, Weibo and QQ first fetch the points on offer through
 * getSharePoints, which stores them in sSharePoints and sAdsId, and then start the platform SDK.
 * The SDK callbacks either call sendSuccessfulShareToBackend, which reads those stored values, or
 * undo the tracked share with cancelShare. Results from the SDK screens come back through
 * onActivityResult and onNewIntent.
 */
package com.quameria.honeyshare.sharing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.types.Wallet;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Share Platform Activity for the social media sharing implementations
 * ADDS the ability to see if the advert has been shared on the Particular Platforms
 * viewNeeded - to determine if it just needs the data or
 * also the view to be called.
 */

public class SharePlatformActivity extends Activity {
    /**
     * Only the SHARE_CLIENT and SHARE_ALL_IN_ONE values are defined for the share type; the key
     * itself is not read in this class.
     */
    public static final String KEY_SHARE_TYPE = "key_share_type";

    /**
     * 分享类型：客户端
     */
    public static final int SHARE_CLIENT = 1;
    /**
     * 分享类型：一键
     */
    public static final int SHARE_ALL_IN_ONE = 2;

    private static final String TAG = "SharePlatformActivity";
    /**
     * Platform codes from the "SharePlatform" extra, kept as strings and parsed with
     * Integer.parseInt in onCreate; 1 maps to the Facebook button, 2 to Weibo, 3 to QQ and 4 to
     * Ren.
     */
    private String[] sp;
    private int rewarded;
    private String adsName;
    private byte[] img;
    private String url;
    private String adsId;
    /**
     * Image bytes decoded for the Weibo post; when null, the post goes out as text only.
     */
    private byte[] wbimg;
    protected static final int FB_REQ_CODE = 6595;

    /**
     * Records, per advert id and platform code, which shares are pending or done, so finished
     * platforms stay disabled and failed attempts can be rolled back with cancelShare.
     */
    ShareTracking mShareTracker;

    /**
     * The last reply from the "shareAds" request, parsed by getSharePoints.
     */
    Output sharepointData = null;

    private CallbackManager callbackManager = null;

    ImageButton fb, weibo, wechat;
    WebView mWaitImage;

    private ShareDialog sd;

    private Dialog dialog;

    private boolean viewNeeded;

    /**
     * Set by getSharePoints and read by sendSuccessfulShareToBackend, so the fetch must finish
     * before any success is reported; both are cleared to null after a successful report.
     */
    String sSharePoints;
    String sAdsId;

    //Weibo additions
    private int mShareType = SHARE_CLIENT;
    /**
     * Created in weiboPost; onNewIntent passes the Weibo result through it, so it must exist
     * before a result arrives.
     */
    WbShareHandler shareHandler;
    AuthInfo mAuthInfo;

    /*    QQ additions    */
    Tencent mQQ;

    /* Weibo OAuth */
    Oauth2AccessToken mAccessToken;
    /**
     * Kept so that onActivityResult can hand the Weibo SSO result (request code 32973) back to the
     * handler that started the login.
     */
    SsoHandler mSsoHandler;

    /**
     * Facebook share result handler, registered on the ShareDialog in fbShare and reached through
     * callbackManager in onActivityResult. Success reports platform "1"; cancel and error roll
     * back the tracked Facebook share and close the screen.
     */
    private FacebookCallback call = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {

            Log.i(TAG, "Success");
            sendSuccessfulShareToBackend("1");

        }

        @Override
        public void onCancel() {
            Log.i(TAG, "Cancel");
            mShareTracker.cancelShare(Integer.parseInt(adsId),1);
            finish();
        }

        @Override
        public void onError(FacebookException error) {
            Log.i(TAG, "Error: " + error.getMessage());
            mShareTracker.cancelShare(Integer.parseInt(adsId),1);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_platform);

        // The waiting animation is loaded right away but stays hidden until a platform button is
        // pressed.
        mWaitImage = (WebView) findViewById(R.id.wait_gif);

        mWaitImage.getSettings().setLoadWithOverviewMode(true);
        mWaitImage.getSettings().setUseWideViewPort(true);
        mWaitImage.loadUrl("file:///android_asset/beeflying.html");

        mWaitImage.setVisibility(View.GONE);

        Intent intent = getIntent();
        // adsId falls back to "0" when the extra is missing, because getIntExtra returns the
        // default 0.
        adsName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        img = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
        url = intent.getStringExtra(Intent.EXTRA_TEXT);
        adsId = String.valueOf(intent.getIntExtra("adsId",0));
        rewarded = intent.getIntExtra("ShareForPoint",0);
        sp = intent.getStringArrayExtra("SharePlatform");
        wbimg = intent.getByteArrayExtra("weiboImg");

        viewNeeded = true;

        // The chooser dialog holds every platform button, including Baidu and Line, which this
        // class never enables.
        dialog = new Dialog(this, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.social_share_dialog);

        // Every button starts dimmed to 0.3 alpha and disabled; the loop below re-enables only the
        // allowed ones.
        dialog.findViewById(R.id.ren_btn).setAlpha(0.3f);
        dialog.findViewById(R.id.baidu_btn).setAlpha(0.3f);
        dialog.findViewById(R.id.line_btn).setAlpha(0.3f);
        dialog.findViewById(R.id.fb_btn).setAlpha(0.3f);
        dialog.findViewById(R.id.weibo_btn).setAlpha(0.3f);
        dialog.findViewById(R.id.qq_btn).setAlpha(0.3f);

        dialog.findViewById(R.id.ren_btn).setEnabled(false);
        dialog.findViewById(R.id.baidu_btn).setEnabled(false);
        dialog.findViewById(R.id.line_btn).setEnabled(false);
        dialog.findViewById(R.id.fb_btn).setEnabled(false);
        dialog.findViewById(R.id.weibo_btn).setEnabled(false);
        dialog.findViewById(R.id.qq_btn).setEnabled(false);

        if(mShareTracker == null){
            mShareTracker = new ShareTracking();
        }

        //Enable the buttons according to what SharePlatforms exist for this Advertisement.
        int[] platformsShared = mShareTracker.getPlatformsShared(Integer.parseInt(adsId));
        // A null platform list leaves every button disabled, so only cancel or back can close the
        // dialog.
        if (sp != null) {
            for (int i = 0; i < sp.length; i++) {
                // A platform is enabled only if the advert lists it and its code is not already in
                // platformsShared; for example, with sp = {"1","2"} and platformsShared holding 2,
                // only the Facebook button becomes usable. Unknown codes are skipped.
                switch (Integer.parseInt(sp[i])) {
                    case 1:
                        if (!mShareTracker.platformsContains(1,platformsShared)) {
                            dialog.findViewById(R.id.fb_btn).setAlpha(1.0f);
                            dialog.findViewById(R.id.fb_btn).setEnabled(true);
                        }
                        break;
                    case 2:
                        if (!mShareTracker.platformsContains(2,platformsShared)) {
                            dialog.findViewById(R.id.weibo_btn).setAlpha(1.0f);
                            dialog.findViewById(R.id.weibo_btn).setEnabled(true);
                        }
                        break;
                    case 3:
                        if (!mShareTracker.platformsContains(3,platformsShared)) {
                            dialog.findViewById(R.id.qq_btn).setAlpha(1.0f);
                            dialog.findViewById(R.id.qq_btn).setEnabled(true);
                        }
                        break;
                    case 4:
                        if (!mShareTracker.platformsContains(4,platformsShared)) {
                            dialog.findViewById(R.id.ren_btn).setAlpha(1.0f);
                            dialog.findViewById(R.id.ren_btn).setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        dialog.findViewById(R.id.weibo_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each platform button follows the same order: close the activity when
                        // offline or without a URL, record the pending share, start the flow, then
                        // swap the dialog for the waiting animation.
                        if ( !DataHandler.WeAreOnline() || url == null ) {
                            finish();
                            return;
                        }
                        // The share is tracked as pending before the flow starts; every failure
                        // path later calls cancelShare with the same advert id and platform code.
                        mShareTracker.addShare(Integer.parseInt(adsId),2,5);
                        weiboShare();
                        dialog.dismiss();
                        mWaitImage.setVisibility(View.VISIBLE);
                    }
                }
        );

        dialog.findViewById(R.id.fb_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DataHandler.WeAreOnline() || url == null) {
                            finish();
                            return;
                        }
                        mShareTracker.addShare(Integer.parseInt(adsId),1,5);
                        fbShare();
                        dialog.dismiss();
                        mWaitImage.setVisibility(View.VISIBLE);
                    }
                }
        );

        dialog.findViewById(R.id.qq_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DataHandler.WeAreOnline() || url == null) {
                            finish();
                            return;
                        }
                        mShareTracker.addShare(Integer.parseInt(adsId),3,5);
                        qqShare();
                        dialog.dismiss();
                        mWaitImage.setVisibility(View.VISIBLE);
                    }
                }
        );

        dialog.findViewById(R.id.ren_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DataHandler.WeAreOnline() || url == null) {
                            finish();
                            return;
                        }
                        mShareTracker.addShare(Integer.parseInt(adsId),4,5);
                        // Ren does not fetch share points here; it hands the advert over to
                        // RenRenShareActivity.
                        renShare(url);
                        dialog.dismiss();
                        mWaitImage.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Cancelling closes both the dialog and the activity, so the caller gets control back.
        dialog.findViewById(R.id.cancel_dialog).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        dialog.show();

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                boolean b = false;
                // Reacts only on key release of an uncancelled back press, so a single press
                // closes both the dialog and the activity; returning true consumes it, and other
                // keys fall through to the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    arg0.cancel();
                    b = true;
                    finish();
                }
                return b;
            }
        });

        //Initialize facebook stuff
        sd = new ShareDialog(this);
        // callbackManager must exist before onActivityResult runs, because all request codes
        // except the Weibo SSO one are forwarded to it.
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Asks the backend how many points a share of this advert on the given platform earns, then
     * runs sm on the reply.
     */
    private void getSharePoints(final String platform,final ShareMethod sm){
        // When offline, nothing is sent, sm never runs and the activity stays open.
        if (DataHandler.WeAreOnline()) {
            try{
            Gson json = new Gson();
            String csa = json.toJson(new Input(String.valueOf(adsId),platform));

                // The request carries the user token, so only the non-secret parts are logged
                Log.d(TAG,"JSON to send for ads " + adsId + " on platform " + platform);
                DataHandler.SendRequestToBackend("shareAds",csa, new DataHandler.BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data) {
                        // An empty reply is treated as a refusal and closes the activity without
                        // starting the platform share.
                        if (data.length() > 0) {

                            sharepointData = new Gson().fromJson(data, Output.class);
                            // A missing or empty points value is stored as "0", so the later
                            // success report always carries a number string.
                            if (sharepointData.sharePoints == null || sharepointData.sharePoints.length() == 0)
                            {
                                sharepointData.sharePoints = "0";
                            }
                            Log.d(TAG, " SharePoints -  " + sharepointData.sharePoints);
                            sSharePoints = sharepointData.sharePoints;
                            sAdsId = String.valueOf(adsId);

                            Log.e("sharepointdata", data);
                            // The platform flow starts only after sSharePoints and sAdsId are set,
                            // which the success report depends on.
                            sm.method();

                        } else {
                            finish();
                        }
                    }
                });
            }catch(java.lang.Exception e1){
                // Any failure while building or sending the request closes the activity.
                finish();
            }
        }
    }

    private void fbShare() {
        //Launch Facebook Share
        Log.d(TAG, "Launching FB");
        // Platform code "1" matches the Facebook button and the value sent in its success report.
        getSharePoints("1",new ShareMethod() {
            @Override
            public void method() {
                fbShare(url);
            }
        });
    }

    private void qqShare() {
        //Qq Share
        Log.d(TAG, "Launching QQ");
        getSharePoints("3",new ShareMethod() {
            @Override
            public void method() {
                qqShare(url);
            }
        });
    }

    private void renShare(final String url) {
        Intent n = new Intent(SharePlatformActivity.this, RenRenShareActivity.class);
        // An advert no longer stored has no image URL to pass.
        AdvertInfo adInfo = AdvertInfo.getAdvert(Integer.parseInt(adsId));
        n.putExtra("imgUrl", adInfo == null ? null : adInfo.backgroundImageURL);
        n.putExtra("adUrl", url);
        n.putExtra(Intent.EXTRA_SUBJECT, adsName);
        n.putExtra("adId", Integer.parseInt(adsId));
        startActivity(n);
        // This activity closes at once; RenRenShareActivity carries out the rest of the share.
        finish();
    }

    /**
     * Logs and shows the upgrade notice; no share is started or tracked.
     */
    private void wechatShare() {
        //Launch Wechat Share
        Log.d(TAG, "Launching WeChat");
        // The dialog's OK button closes both the notice and the activity.
        showFuckOffMessage();
    }

    private void fbShare(final String url) {
        // Checked again because this runs later, from the share-points callback.
        if ( !DataHandler. WeAreOnline() || url == null ) {
            finish();
            return;
        }
        try {
            // When the dialog cannot show link content, nothing further happens and the waiting
            // animation stays visible.
            if (sd.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(
                                url
                        ))
                        .build();

                // The SDK is initialised with the application context right before showing the
                // dialog, and debug logging is switched on each time.
                FacebookSdk.sdkInitialize(HoneyShareApplication.getContext());
                Log.d(TAG, "init --- " + FacebookSdk.isInitialized());
                FacebookSdk.setIsDebugEnabled(true);
                Log.d(TAG, "debug --- " + FacebookSdk.isDebugEnabled());
                // The callback is registered before show so the result, returned through
                // onActivityResult and callbackManager, reaches call.
                sd.registerCallback(callbackManager, call);
                sd.show(content, ShareDialog.Mode.FEED);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in Facebook share: " + ex.getMessage());
            finish();
        }
    }

    /**
     * Builds a text-plus-image message from the weiboImg bytes, or a text message when they are
     * missing or cannot be decoded, and hands it to the Weibo SDK. The result arrives through
     * onNewIntent.
     */
    private void weiboPost(){

        // registerApp is called on the new handler before the message is shared.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

        //Retrieve the thumbnail previously setup; without one the message goes as text alone.
        Bitmap bitmap = wbimg == null ? null : BitmapFactory.decodeByteArray(wbimg,0,wbimg.length);

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj();
        if(bitmap != null ){
            weiboMessage.imageObject = getImageObj(bitmap);
        }

        // mShareType is only ever SHARE_CLIENT in this class, so false is passed here.
        shareHandler.shareMessage(weiboMessage, mShareType == SHARE_ALL_IN_ONE ? true : false);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Passes the Weibo share result to cb; it relies on shareHandler having been set by
        // weiboPost.
        shareHandler.doResultIntent(intent, cb);
    }
    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private ImageObject getImageObj(Bitmap bit) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bit);
        return imageObject;
    }
    /**
     * 创建文本消息对象。
     * @return 文本消息对象。
     */
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Builds the post body as the prefill string, a newline, then name and URL; for adsName
        // "Tea" and url "u" the text ends "\nTea | u".
        textObject.text = getString(R.string.shareAdsPrefill) + "\n" + adsName + " | " + url;
        textObject.title = adsName;
        textObject.actionUrl = url;
        return textObject;
    }
    private void weiboShare() {
        if ( !DataHandler.WeAreOnline() || url == null ) {
            finish();
            return;
        }
        // Weibo runs in this order: fetch points, authorise through SSO, and in
        // AuthListener.onSuccess post with weiboPost.
        getSharePoints("2", new ShareMethod() {
            @Override
            public void method() {
                try {

                    Log.e(TAG, "Getting Weibo access token");

                    // Authorisation finishes asynchronously through AuthListener, so this call
                    // returns before the post is made.
                    weiboAuth();
                } catch (Exception ex) {
                    // Only exceptions thrown while starting the authorisation reach this handler;
                    // later failures go through AuthListener.
                    Log.e(TAG, "Error in Weibo share: " + ex.getMessage());
                    mShareTracker.cancelShare(Integer.parseInt(adsId),2);
                    finish();
                }
            }
        });
    }

    /**
     * Creates the Tencent instance once. The Qzone share itself starts from
     * loginListener.onComplete, after login or at once when the session is still valid.
     */
    private void qqShare(final String urls) {
        if (!DataHandler.WeAreOnline() || urls == null) {
            finish();
            return;
        }

        try {
            // The Tencent instance is kept in mQQ and reused on later calls.
            if (mQQ == null) {
                mQQ = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            }

            // Login results come back through onActivityResult to loginListener, which then starts
            // the Qzone share.
            if (!mQQ.isSessionValid()) {
                Log.e(TAG, "QQ doing login");
                mQQ.login(this, "all", loginListener);
            } else {
                // Already logged in: share at once, as after a login.
                loginListener.onComplete(null);
            }
        } catch (Exception e) {
            // A failure here rolls back the tracked QQ share but leaves the activity open.
            mShareTracker.cancelShare(Integer.parseInt(adsId),3);
        }
    }

    /**
     * Callback run by getSharePoints once the points reply has been stored.
     */
    private interface ShareMethod{
        void method();
    }

    /**
     * Called after a QQ login or directly from qqShare with a null response; response is not read,
     * so both paths build the same Qzone request.
     */
    IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Log.e(TAG, "QQ login success");


            // The image list stays empty when the advert is no longer stored.
            ArrayList<String> al = new ArrayList<>();

            AdvertInfo adInfo = AdvertInfo.getAdvert(Integer.parseInt(adsId));
            if (adInfo != null) {
                al.add(adInfo.backgroundImageURL);
            }

            Bundle b = new Bundle();
            b.putInt("req_type", 1);
            b.putString("title", adsName);
            b.putStringArrayList("imageUrl", al);
            b.putString("targetUrl", url);
            // The share result comes back through onActivityResult to qZoneShareListener.
            mQQ.shareToQzone(SharePlatformActivity.this, b, qZoneShareListener);
        }

        @Override
        public void onError(UiError uiError) {
            Log.e(TAG, "QQ login error");
            // A login error or cancel rolls back the tracked QQ share and closes the activity.
            mShareTracker.cancelShare(Integer.parseInt(adsId),3);
            finish();
        }

        @Override
        public void onCancel() {
            Log.e(TAG, "QQ login cancel");
            mShareTracker.cancelShare(Integer.parseInt(adsId),3);
            finish();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,
                "-->onActivityResult " + requestCode
                        + " resultCode=" + resultCode);
        // QQ login / app bar request codes
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // The listed QQ codes go to Tencent with the matching listener; they also reach the
            // default branch of the switch below.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        // QZone share request code
        else if (requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qZoneShareListener);
        }
        // Runs after the QQ dispatch and before the Weibo and Facebook handling.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Weibo SSO authorization request code
            case 32973:
                if(mSsoHandler != null)
                {
                    // Completing SSO here is what makes AuthListener run; the null check covers
                    // results that arrive before weiboAuth has created the handler.
                    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            default:{

                // Every code other than 32973 is passed to the Facebook callback manager, which
                // handles the share dialog result.
                callbackManager.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    /**
     * Forwards QQ callbacks to a Handler as messages tagged ON_COMPLETE, ON_ERROR or ON_CANCEL,
     * where they are logged. After cancel() is called, incoming callbacks are dropped.
     */
    public class BaseUIListener implements IUiListener
    {

        private static final int ON_COMPLETE = 0;
        private static final int ON_ERROR = 1;
        private static final int ON_CANCEL = 2;
        private Context mContext;
        private String mScope;
        /**
         * Once set by cancel() it stays true, and every later callback is ignored.
         */
        private boolean mIsCaneled;

        public BaseUIListener(Context context) {
            mContext = context;
        }

        public BaseUIListener(Context context, String scope) {
            mContext = context;
            mScope = scope;
        }

        public void cancel() {
            mIsCaneled = true;
        }

        public void onComplete(Object response) {
            if (!mIsCaneled) {
                Message msg = mHandler.obtainMessage();
                msg.what = ON_COMPLETE;
                msg.obj = response;
                mHandler.sendMessage(msg);
            }

        }

        public void onError(UiError e) {
            if (!mIsCaneled) {
                Message msg = mHandler.obtainMessage();
                msg.what = ON_ERROR;
                msg.obj = e;
                mHandler.sendMessage(msg);
            }
        }

        public void onCancel() {
            if (!mIsCaneled) {
                Message msg = mHandler.obtainMessage();
                msg.what = ON_CANCEL;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Created with the no-argument Handler constructor, so messages run on the looper of the
         * thread that builds the listener.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ON_ERROR:
                        Log.e("QQ_ERROR", ((UiError) msg.obj).toString());
                        break;
                    case ON_COMPLETE:
                        // A completed response is cast to JSONObject before logging.
                        Log.e("QQ_JSON", ((JSONObject) msg.obj).toString());
                        break;
                    case ON_CANCEL:
                        break;
                }

            }
        };

        public Context getmContext() {
            return mContext;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

    }

    /**
     * Qzone share result handler; success reports platform "3", while cancel and error show a
     * toast, roll back the tracked QQ share and close the screen.
     */
    IUiListener qZoneShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(SharePlatformActivity.this, getString(R.string.auth_cancelled),Toast.LENGTH_LONG).show();
            Log.e(TAG, "QQ Share cancel");
            mShareTracker.cancelShare(Integer.parseInt(adsId), 3);
            finish();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(SharePlatformActivity.this, e.errorMessage, Toast.LENGTH_LONG).show();
            Log.e(TAG, "QQ share error ----> " + e.errorMessage );
            mShareTracker.cancelShare(Integer.parseInt(adsId), 3);
            finish();
        }

        @Override
        public void onComplete(Object o) {
            Log.e(TAG, "QQ share success");
            sendSuccessfulShareToBackend("3");
        }
    };

    /**
     * Reports a completed share with the stored sAdsId and sSharePoints. An empty reply (the
     * credit was refused or the request failed) shows Failed and closes this screen; any other
     * reply opens SharePointActivity, asks for a wallet refresh in the user's currency and closes
     * this screen. When offline, nothing happens and the activity stays open.
     */
    private void sendSuccessfulShareToBackend(final String platform){
        // The whole report is skipped when offline, so finish is not called on that path.
        if (DataHandler.WeAreOnline()) {

            try {
                Gson json = new Gson();
                // Sends the stored sAdsId and sSharePoints from getSharePoints together with the
                // user token through SuccessInput.
                String csa = json.toJson(new SuccessInput(sAdsId, platform,sSharePoints));

                DataHandler.SendRequestToBackend("successfulShare", csa, new DataHandler.BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data) {
                        if (data.length() == 0) {
                            Toast.makeText(SharePlatformActivity.this, "Failed", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        // Show the SharePoints awarded, refresh the wallet and close this screen
                        Intent intent = new Intent(SharePlatformActivity.this, SharePointActivity.class);
                        // The points shown are the ones fetched before the share, not a value from
                        // this reply.
                        intent.putExtra("sharePoints", sSharePoints);
                        Class dataModule = Wallet.class;
                        // The wallet is requested in the currency saved under "CURRENCY", or "usd"
                        // when none is saved.
                        String currency = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext()).getString("CURRENCY","usd");
                        // The refreshed wallet is not read here; the callback is empty.
                        HSData.getAs("Wallet", dataModule, new DataHandler.DataHandlerTypedCallback() {
                            @Override
                            public void callback(HSDataModule data) {
                            }
                        }, currency);
                        // finish only schedules the close, so the following startActivity still
                        // opens SharePointActivity.
                        finish();
                        SharePlatformActivity.this.startActivity(intent);
                        // Clearing the stored values keeps a later report from reusing this
                        // advert's points.
                        sAdsId = null;
                        sSharePoints = null;

                    }
                });
            } catch (Exception ex) {
                Toast.makeText(getBaseContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // Weibo Callback
    private WbShareCallback cb = new WbShareCallback() {
        @Override
        public void onWbShareSuccess() {

            // Reports platform code "2", then shows the success toast; the screen closes once the
            // backend replies.
            sendSuccessfulShareToBackend("2");
            Toast.makeText(SharePlatformActivity.this, getString(R.string.success), Toast.LENGTH_LONG).show();

        }

        @Override
        public void onWbShareCancel() {
            Toast.makeText(SharePlatformActivity.this, "Canceled", Toast.LENGTH_LONG).show();
            // Cancel and failure both roll back the tracked Weibo share and close the activity.
            mShareTracker.cancelShare(Integer.parseInt(adsId), 2);
            finish();

        }

        @Override
        public void onWbShareFail() {
            Toast.makeText(SharePlatformActivity.this, "Failed", Toast.LENGTH_LONG).show();
            mShareTracker.cancelShare(Integer.parseInt(adsId), 2);
            finish();
        }
    };

    /**
     * Looks up the package info of "com.tencent.mm"; any exception, including a missing package,
     * yields false.
     */
    public static boolean isWechatInstalled(Context context)
    {
        boolean value = false;

        try {
            context.getPackageManager().getApplicationInfo("com.tencent.mm", 0);
            value = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Shows a single-button alert; pressing OK dismisses it and finishes this activity.
     */
    public void showFuckOffMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("系统升级\nSystem Upgrading")
                .setPositiveButton("好 (OK)", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).
                setIcon(android.R.drawable.ic_dialog_alert).
                show();
    }

    /**
     * 微博认证授权回调类。
     * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
     *    该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     * 当授权成功后，请保存该 access_token、expires_in、uid 等信息到
     * SharedPreferences 中。
     */
    public class AuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // The token is stored on the activity before it is checked and written to
            // SharedPreferences.
            SharePlatformActivity.this.mAccessToken = token;

            mAccessToken.getPhoneNum();
            // Only a valid session leads to the post; an invalid one rolls back the tracked Weibo
            // share and shows a toast but leaves the activity open.
            if (mAccessToken.isSessionValid()) {

                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(HoneyShareApplication.getContext(), mAccessToken);
                Toast.makeText(SharePlatformActivity.this,
                        getString(R.string.auth_successful), Toast.LENGTH_SHORT).show();
                // The token is saved with AccessTokenKeeper before the post starts.
                weiboPost();
            }else{
                mShareTracker.cancelShare(Integer.parseInt(adsId),2);
                Toast.makeText(SharePlatformActivity.this, "Auth failed", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Cancel and failure both roll back the tracked share and close the activity; failure adds
         * the SDK error message to the toast.
         */
        @Override
        public void cancel() {
            Toast.makeText(SharePlatformActivity.this,
                    getString(R.string.auth_cancelled), Toast.LENGTH_LONG).show();

            mShareTracker.cancelShare(Integer.parseInt(adsId),2);
            finish();
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            Toast.makeText(SharePlatformActivity.this,
                    getString(R.string.auth_cancelled) + ": "+errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
            mShareTracker.cancelShare(Integer.parseInt(adsId),2);
            finish();
        }
    }

    /**
     * Builds the auth info, installs the SDK with it and starts SSO with a new AuthListener; it
     * always returns true, and the outcome arrives later through onActivityResult.
     */
    private boolean weiboAuth() {
        mAuthInfo = new AuthInfo(SharePlatformActivity.this, "YOUR_WEIBO_APP_KEY", "https://www.share-redirect.example",
                "email,direct_messages_read,direct_messages_write," +
                        "friendships_groups_read,friendships_groups_write," +
                        "statuses_to_me_read,follow_app_official_microblog," +
                        "invitation_write");
        WbSdk.install(this,mAuthInfo);
        mSsoHandler = new SsoHandler(SharePlatformActivity.this);
        // mSsoHandler is set before authorize so onActivityResult can complete the login.
        mSsoHandler.authorize(new AuthListener());
        return true;
    }

    /**
     * Body of the "successfulShare" request: the Input fields plus the points fetched earlier.
     */
    private class SuccessInput extends Input {

        public String sharePoints;

        public SuccessInput(String adsId,String platform,String sharePoints){
            super();
            // Fills the inherited fields directly, because it calls the empty Input constructor.
            userToken = HoneyShareApplication.mAuthToken;
            this.platform = platform;
            this.adsId = adsId;
            this.sharePoints = sharePoints;
        }
    }

    /**
     * Body of the "shareAds" request; Gson writes its public fields userToken, adsId and platform
     * as JSON keys.
     */
    private class Input {

        public String userToken;
        public String adsId;
        public String platform;

        /**
         * Used only by SuccessInput, which sets the fields itself.
         */
        public Input(){};

        /**
         * The token is read from HoneyShareApplication.mAuthToken when the object is built, not
         * when it is sent.
         */
        public Input(String adsId,String platform){
            userToken = HoneyShareApplication.mAuthToken;
            this.adsId = adsId;
            this.platform = platform;
        }
    }
    /**
     * Wrapper class around the Output, it's members and their
     * JSON representations.
     */
    private class Output {
        /**
         * Both values come from the JSON keys of the same name; getSharePoints replaces a null or
         * empty sharePoints with "0".
         */
        public String sharePoints;
        public String cashWallet;

        /**
         * Parses data into a second Output and copies its two fields; getSharePoints uses
         * Gson.fromJson directly instead.
         */
        public Output(String data) {
            Output out = new Gson().fromJson(data, Output.class);
            sharePoints = out.sharePoints;
            cashWallet = out.cashWallet;
        }
    }
}
