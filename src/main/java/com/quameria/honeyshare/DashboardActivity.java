/*
 * Shows the signed-in user's dashboard: profile, wallet balances, the daily sharing limit,
 * rotating banners and navigation buttons. onCreate finishes any loading screen, registers for
 * push and asks for storage permission. onStart inflates the layout, wires buttons and other
 * views, fills in user data and forwards any intent extras to AdvertsActivity. A receiver
 * registered between onResume and onPause redraws user data whenever HS_DATA_CHANGED is broadcast.
 * Pull-to-refresh chains four backend fetches and then setUserData, whose share-limit request
 * callback stops the refresh indicator. Static fields OpenCount and updateAffinity are shared by
 * every instance.
 */
package com.quameria.honeyshare;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.ion.Ion;
import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.data.types.Favorites;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;
import com.quameria.honeyshare.settings.AppSOSActivity;
import com.quameria.honeyshare.settings.MyFriendsActivity;
import com.quameria.honeyshare.settings.SettingsActivity;
import com.quameria.honeyshare.utils.InternalWebActivity;
import com.quameria.honeyshare.utils.RoundedImageView;

import java.lang.reflect.Field;
import java.util.Locale;

import me.pushy.sdk.Pushy;

/**
 * DashboardActivity shows the app's dashboard.
 * Handles the initialisation of the dashboard.
 */
public class DashboardActivity extends AppCompatActivity {
    private static final String TAG = "DashboardActivity";

    /**
     * Action sent by refresh() and matched by the receiver created in onResume, so any sender of
     * it makes a resumed dashboard redraw from stored data.
     */
    public static final String HS_DATA_CHANGED = "com.quameria.honeyshare.data_changed";

    /**
     * Request code for the settings screen; onActivityResult restarts through LauncherActivity
     * when settings returns RESULT_OK under this code.
     */
    public static final int REQUEST_EXIT = 65;

    // Banner flip interval in milliseconds
    private int BANNER_FLIP_MILLIS = 5000; // change this value to change time
    // For banners
    private ViewFlipper mViewFlipper;
    // Button Bouncing
    private static final int NUM_BOUNCES = 1;
    /**
     * Starts at 0, so the first doBubble sets it to NUM_BOUNCES; with NUM_BOUNCES at 1 the end
     * callback drops it back to 0 and the button bounces once per call.
     */
    private int mBubbleRepeat;                    // decrement after each set and bubble again if > 0

    /**
     * Read only in onBackPressed: when true, back closes every activity of the task's affinity
     * instead of just this one.
     */
    public static Boolean updateAffinity = false;

    // Receiver to track change of stats
    private BroadcastReceiver mDataReceiver;
    // Refresh Views
    private SwipeRefreshLayout srl;

    /**
     * Static, so it is shared by all instances: each onCreate adds one and any onDestroy sets it
     * back to 0 rather than subtracting one.
     */
    public static int OpenCount = 0;
    /**
     * Bound in functions(); the share-info callback sets its maximum to the daily limit and its
     * progress to the shares still left.
     */
    private ProgressBar sharelimit_progress;

    /**
     * Request body for getNotice, turned into JSON by Gson, so the field names are the JSON keys;
     * the auth token is captured when the object is built.
     */
    static class NoticeInput {
        public String lang;
        public String userToken;
        NoticeInput(String l)
        {
            userToken = HoneyShareApplication.mAuthToken;
            lang = l;
        }
    }

    /**
     * Parsed getNotice response: showNotice is compared to "Y" ignoring case, and notice picks the
     * HTML or the plain-text dialog.
     */
    static class NoticeOutput {
        public String notice;
        public String showNotice;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Counted before the disabled check below, so a creation that finishes at once is still
        // counted.
        OpenCount++;

        // The loading screen's reference is cleared even when finish throws, so a later dashboard
        // creation skips this step.
        if (HoneyShareApplication.loadingActivity != null) {
            // destroy the activity
            try {
                HoneyShareApplication.loadingActivity.finish();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
            HoneyShareApplication.loadingActivity = null;
        }
        // Set the styles for the app
        HoneyShareApplication.adjustFontScale(this);
        // Register device for push notifications
        new HoneyShareApplication.RegisterForPushNotificationsAsync().execute();
        // Start listening for notifications
        Pushy.listen(HoneyShareApplication.getContext());

        // If Build >= 23, ask permisson to write external storage on the device
        // Write to external memory card
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the write permission is checked; when it is missing, read and write are
            // requested together under request code 0.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
            }
        }

        // Calling finish inside onCreate makes the system go straight to onDestroy, so onStart,
        // which inflates the layout, does not run.
        if (!HoneyShareApplication.getEnabled()) finish();
    }

    @Override
    protected void onStart()
    {
        // onStart runs every time the activity returns to the foreground, so the layout is
        // inflated again, listeners are rewired and the banner flipper is filled anew each time.
        super.onStart();
        // Set the view
        setContentView(R.layout.activity_dashboard);
        // Set the styles for the app
        HoneyShareApplication.adjustFontScale(this);
        // Load the data first
        UserProfile data = UserProfile.load(this);

        // Initialise buttons & functions
        buttons();
        // Must run before setUserData: functions assigns srl, which setUserData reads when the
        // device is offline.
        functions();
        // user profile
        setUserData();
        // Finishes the dashboard when the token request yields no token.
        getToken();
        // Logs only whether a token is held, never its value.
        Log.e("Token", (HoneyShareApplication.mAuthToken == null)?"No Auth Token!!!":"Auth Token held");
        // Check if we need to open specific activity
        // Process extras from the intent
        Bundle extras = getIntent().getExtras();
        // Clear the intent to prevent messages to be processed twice
        getIntent().removeExtra("AdID");
        // The keys are removed so that the next onStart for the same intent does not open the
        // adverts screen a second time for the same message.
        getIntent().removeExtra("Action");

        // Any non-null extras open AdvertsActivity, which receives the whole bundle; ad_id and
        // action are read here but only the bundle is passed on.
        if(extras != null)
        {
            int ad_id = extras.getInt("AdID");
            String action = extras.getString("Action");
            Intent myIntent = new Intent(this, AdvertsActivity.class);
            myIntent.putExtras(extras);
            startActivity(myIntent);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Placed here rather than in onStart so the notice is requested once per creation, not
        // every time the screen comes back.
        doNotice();
    }

    /**
     * Static and sent with the application context so any screen can call it without holding the
     * dashboard; if no dashboard is resumed, nothing redraws until the next onStart reloads the
     * data.
     */
    public static void refresh()
    {
        // A showing dashboard reloads its user data through its data receiver
        HoneyShareApplication.getContext().sendBroadcast(new Intent(HS_DATA_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bounce the view ad button if we hold a valid token
        if (HoneyShareApplication.isValidToken(HoneyShareApplication.mAuthToken)) doBubble();

        // A fresh receiver is built on each resume and unregistered in onPause, so each instance
        // is registered at most once at a time.
        mDataReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                setUserData();
            }
        };
        HoneyShareApplication.registerOwnReceiver(this, mDataReceiver, new IntentFilter(HS_DATA_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The field was set in the matching onResume, which always precedes onPause.
        unregisterReceiver(mDataReceiver);
    }

    /**
     * Bouncing the view_ad_btn on dashboard
     */
    private void doBubble()
    {
        // Loads the bubble animation, gives it the bounce interpolator and plays it on the view-ad
        // button; the end callback calls doBubble again while bounces remain. A call made while
        // the counter is still above zero does not reset it.
        final ImageButton view_ad_button = (ImageButton) findViewById(R.id.view_ad_btn);

        // Loading animation from xml
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bubble);

        // Reset the remaining bounces to NUM_BOUNCES
        if (mBubbleRepeat <= 0) mBubbleRepeat = NUM_BOUNCES;

        // Use animation listener to set bubbleRepeat to 0 so the animation stops bouncing after NUM_BOUNCES
        myAnim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mBubbleRepeat--;
                if (mBubbleRepeat > 0)
                {
                    doBubble();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // Use custom animation interpolator to achieve the bubble effect
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 45);
        myAnim.setInterpolator(interpolator);

        view_ad_button.startAnimation(myAnim);
    }

    /**
     * Initialise Buttons & its Function
     * -> Settings
     * -> Invite Friends
     * -> QR Scanner
     * -> My Friends
     * -> Search
     * -> Bookmarks
     * -> My Ads
     * -> Lucky Draw
     * -> View Ads
     */
    private void buttons()
    {
        // Settings
        View btn_popup_settings = findViewById(R.id.settings_txt_btn);;
        // This listener only recolours the item and returns false, so the click listener attached
        // further down on the same view still fires.
        btn_popup_settings.setOnTouchListener(new MenuTouchListener());

        // Invite Friends
        View btn_ivite_friends = findViewById(R.id.invite_friends_txt_btn);
        btn_ivite_friends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HoneyShareApplication.shareInvite(DashboardActivity.this);
            }
        });

        // QR Scanner
        View btn_qr_scan = findViewById(R.id.qr_scan_txt_btn);
        btn_qr_scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start QR Scanner
                IntentIntegrator integrator = new IntentIntegrator(DashboardActivity.this);
                // Only QR formats are accepted; the scan result comes back through
                // onActivityResult under the integrator's own request code.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt(getString(R.string.qr_scanner_description));
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(true);
                integrator.initiateScan();
            }
        });

        // Wallet withdrawal link
        findViewById(R.id.wallet_linker).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The profile is null until setUserData loads it; with no profile or no withdrawal
                // link, the tap does nothing.
                if (HoneyShareApplication.user_profile == null) return;
                if (HoneyShareApplication.user_profile.withdrawalLink != null) {
                    // If Withdrawal Linker exists, Open it
                    Intent browserIntent = new Intent(DashboardActivity.this,
                            InternalWebActivity.class);
                    // The link is passed as the intent's data and opened inside the app's own web
                    // screen rather than an external browser.
                    browserIntent.setData(Uri.parse(HoneyShareApplication.user_profile.withdrawalLink));
                    startActivity(browserIntent);
                }
            }
        });

        // My Friends
        View btn_my_friends = findViewById(R.id.my_friends_txt_btn);
        btn_my_friends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start My Friends Activity
                startActivity(new Intent(DashboardActivity.this, MyFriendsActivity.class));
            }
        });

        // Search Button
        View btn_search = findViewById(R.id.search_txt_btn);
        btn_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Showing a simple "coming soon"
                Toast.makeText(getApplicationContext(), getString(R.string.coming_soon),
                                    Toast.LENGTH_SHORT).show();
            }
        });

        // Bookmarks
        View btn_bookmarks = findViewById(R.id.bookmarks_txt_btn);
        btn_bookmarks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Showing a simple "coming soon"
                Toast.makeText(getApplicationContext(), getString(R.string.coming_soon),
                                    Toast.LENGTH_SHORT).show();
            }
        });

        // My Ads
        View btn_my_ads = findViewById(R.id.my_ads_txt_btn);
        btn_my_ads.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Showing a simple "coming soon"
                Toast.makeText(getApplicationContext(), getString(R.string.coming_soon),
                                    Toast.LENGTH_SHORT).show();
            }
        });

        // Lucky Draw
        View btn_lucky_draw = findViewById(R.id.lucky_draw_txt_btn);
        btn_lucky_draw.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Showing a simple "coming soon"
                Toast.makeText(getApplicationContext(), getString(R.string.coming_soon),
                                    Toast.LENGTH_SHORT).show();
            }
        });

        // Settings
        View btn_settings = findViewById(R.id.settings_txt_btn);
        btn_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // CLEAR_TOP removes any activities above an existing settings screen; RESULT_OK
                // from settings restarts the app in onActivityResult.
                startActivityForResult(new Intent(DashboardActivity.this, SettingsActivity.class).
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_EXIT);
            }
        });

        // View ad
        View btn_view_ad = findViewById(R.id.view_ad_btn);
        btn_view_ad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start AdvertActivity
                startActivity(new Intent(DashboardActivity.this, AdvertsActivity.class));
            }
        });

        // Tapping the profile picture opens the SOS screen, not a profile editor.
        View btn_app_sos = findViewById(R.id.prof_pic_img);
        btn_app_sos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start AppSOSActivity
                startActivity(new Intent(DashboardActivity.this, AppSOSActivity.class));
            }
        });
    }

    /**
     * Function all other bits of the dashboard which is not a button
     * -> The only banner implementation in dashboard where next banner will be shown within
     * 5 sec period.
     * -> Swipe down at top screen its refreshing data on dashboard (sharepoints, downlines etc..)
     */
    private void functions()
    {
        final android.widget.ScrollView sv = ((android.widget.ScrollView) findViewById(R.id.scroll));
        // Both the overlay view and the scroll view hide the view-ad button while a finger is down
        // and show and bounce it again on release.
        findViewById(R.id.toucher).setOnTouchListener(new CustomTouchListener());
        sv.setOnTouchListener(new CustomTouchListener());

        sharelimit_progress = ((ProgressBar) findViewById(R.id.sharing_limit_progress_bar));

        // Refreshing at top screen
        srl = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        try {
            // Reads the support library's private spinner view by field name to replace it with an
            // animated GIF; if the field is absent, the exception is printed and the stock spinner
            // stays.
            Field f = srl.getClass().getDeclaredField("mCircleView");
            f.setAccessible(true);
            ImageView img = (ImageView)f.get(srl);
            // Using Ion to show ajax loader gif
            Ion.with(img).load("file:///android_asset/ajaxloader.gif");
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        srl.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback()
        {
            @Override public boolean canChildScrollUp(SwipeRefreshLayout parent,
                                                      @Nullable View child)
            {
                // A pull starts a refresh only when the scroll view sits at its top-left corner;
                // any horizontal or vertical offset is treated as content that can still scroll.
                return !(sv.getScrollY() == 0 && sv.getScrollX() == 0);
            }
        });

        srl.setOnTouchListener(new CustomTouchListener());
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (DataHandler.WeAreOnline()) {
                    try {
                    // Each fetch starts inside the previous one's callback, so the order is fixed:
                    // profile, then the stored profile is reloaded so its userCode can be passed
                    // to Downlines, then wallet in the current currency, downlines, favorites and
                    // finally a redraw. Exceptions thrown while starting the chain are swallowed,
                    // and the indicator then stops only when the share-info callback runs.
                    HSData.getAs("UserProfile", UserProfile.class, new DataHandler.DataHandlerTypedCallback()
                    {
                        @Override
                        public void callback(HSDataModule data)
                        {
                            HoneyShareApplication.user_profile = UserProfile.load(HoneyShareApplication.getContext());
                            HSData.getAs("Wallet", Wallet.class,
                                    new DataHandler.DataHandlerTypedCallback() {
                                        @Override
                                        public void callback(HSDataModule data) {
                                            HSData.getAs("Downlines", Downlines.class,
                                                    new DataHandler.DataHandlerTypedCallback() {
                                                        @Override
                                                        public void callback(HSDataModule data) {
                                                            HSData.getAs("Favorites", Favorites.class,
                                                                    new DataHandler.DataHandlerTypedCallback() {
                                                                        @Override
                                                                        public void callback(HSDataModule data) {
                                                                            setUserData();
                                                                        }
                                                                    });
                                                        }
                                                    }, HoneyShareApplication.user_profile.userCode);
                                        }
                                    }, HoneyShareApplication.getCurrency());
                        }
                    });
                    } catch (Exception ignore)
                    {
                    }
                } else {
                    // Offline refreshes end at once, because no callback would stop the indicator.
                    if (srl.isRefreshing()) srl.setRefreshing(false);
                }
            }
        });


        flipImage();
    }

    /**
     * Flipping an Image
     */
    private void flipImage()
    {
        // Null when the provider holds no banner rows marked as not deleted; the whole banner
        // section is then hidden.
        Bitmap[] banner = getBanners();
        if (banner == null)
        {
            findViewById(R.id.banner_section).setVisibility(View.GONE);
            Log.v(TAG, "Banner NULL");
        } else
        {
            mViewFlipper = (ViewFlipper)this.findViewById(R.id.banner_flipper);
            for (Bitmap b : banner)
            {
                // A banner that failed to load hides the section, but the remaining bitmaps are
                // still added and flipping still starts.
                if (b == null) {
                    findViewById(R.id.banner_section).setVisibility(View.GONE);
                    Log.v(TAG, "Banner elements NULL");
                } else {
                    mViewFlipper.addView(getImage(b));
                }
            }
            // The count includes rows whose bitmap failed to load.
            Log.v(TAG, banner.length + " Banner loaded");
            mViewFlipper.setAutoStart(true);
            // With BANNER_FLIP_MILLIS at 5000, each banner stays for five seconds.
            mViewFlipper.setFlipInterval(BANNER_FLIP_MILLIS);
            mViewFlipper.startFlipping();

            int currentView = mViewFlipper.getDisplayedChild();
            // Set after flipping starts; they apply from the next automatic flip onward.
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.slide_in_left));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
        }
    }

    // Wrap a bitmap in an image view
    private ImageView getImage(Bitmap btm)
    {
        ImageView image = new ImageView(this);
        image.setImageBitmap(btm);
        // Bounds adjustment with FIT_CENTER keeps each banner's aspect ratio and lets the view's
        // height follow the image.
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }

    /**
     * A finger moving toward smaller X shows the next banner unless the displayed child index is
     * 3; any other release shows the previous one unless the first is displayed. Returning false
     * leaves the event to the view's own handling.
     */
    private class flipTouch implements View.OnTouchListener
    {
        private float initialX;


        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    initialX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    float finalX = event.getX();
                    if (initialX > finalX)
                    {
                        if (mViewFlipper.getDisplayedChild() != 3) {
                            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
                            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
                            mViewFlipper.showNext();
                        }
                    } else if (mViewFlipper.getDisplayedChild() != 0) {
                        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
                        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));

                        mViewFlipper.showPrevious();
                    }
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Building an instance sends the request: referralCode and userCode go as JSON to
     * updateReferral/, and a non-empty reply is only logged. The user profile must be loaded
     * before construction.
     */
    class UpdateReferral {


        public String referralCode;
        public String userCode;

        public UpdateReferral(String referral) {
            userCode = HoneyShareApplication.user_profile.userCode;
            referralCode = referral;

            DataHandler.SendRequestToBackend("updateReferral/",
                    new Gson().toJson(this), new DataHandler.BackgroundCallback() {
                        @Override
                        public void backgroundCallback(final String data) {
                            if (data.length() > 0) {
                                Log.e(TAG, "Update Referral Complete " + data);
                            }
                        }
                    });
        }
    }

    private void setUserData()
    {
        // Reloads the profile from local storage into the shared field, so later readers such as
        // the wallet link see the same data.
        HoneyShareApplication.user_profile = UserProfile.load(this);

        UserProfile profile = HoneyShareApplication.user_profile;

        if(profile != null)
        {
            ((TextView)findViewById(R.id.user_name)).setText(profile.fullname);
            ((TextView)findViewById(R.id.user_uid)).
                    setText(getString(R.string.dashboard_uid_lbl) + " " + HoneyShareApplication.user_profile.userCode);
            ((TextView)findViewById(R.id.sharepoint_value)).setText(profile.taskWallet);
            ((TextView)findViewById(R.id.wallet_value)).setText(profile.wallet);
            ((TextView)findViewById(R.id.merchant_point_value)).setText(profile.pointWallet);

            // Show Aid iff not null
            if(profile.aid != null)
                ((TextView)findViewById(R.id.user_aid)).
                        setText(getString(R.string.dashboard_aid_lbl) + " " + profile.aid);
            // If isa 25/50, show the appropriate icon
            if(profile.userType.equals("SA25"))
            {
                ((ImageView)findViewById(R.id.user_type_img)).
                        setImageDrawable(ContextCompat.getDrawable(this, R.drawable.isa25_star));
                findViewById(R.id.user_type_img).setVisibility(View.VISIBLE);
            } else if(profile.userType.equals("SA50")) {
                ((ImageView)findViewById(R.id.user_type_img)).
                        setImageDrawable(ContextCompat.getDrawable(this, R.drawable.isa50_star));
                findViewById(R.id.user_type_img).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.user_type_img).setVisibility(View.GONE);
            }

            // Runs after the profile values are set so that, when a stored wallet exists, its
            // balances replace the profile's three balance fields.
            setWallet();

            // Set profile image - if the string is larger than 20 chars, an image must have been set before
            if(profile.photo != null && profile.photo.length() > 20)
            {
                // A base64 error is caught and printed; bytes that are not an image give a null
                // bitmap rather than an exception.
                try
                {
                    // Load the image from a base64 encoded string
                    byte[] img = Base64.decode(profile.photo, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                    ((RoundedImageView)findViewById(R.id.prof_pic_img)).setImageBitmap(decodedByte);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Refresh the sharing limit when online, otherwise stop the refresh indicator
            if (DataHandler.WeAreOnline()) {
                // The share-info callback is what ends a pull-to-refresh while online.
                sendMobileShareRequest();
            } else {
                if (srl.isRefreshing()) srl.setRefreshing(false);
            }
        }
    }

    private void setWallet()
    {
        Wallet wale = Wallet.load(this);

        Log.d(TAG, "Wallet: "+(wale == null ? null : wale.cashWallet));

        if (wale != null) {
            ((TextView) findViewById(R.id.sharepoint_value)).setText(wale.taskWallet);
            ((TextView) findViewById(R.id.wallet_value)).setText(wale.cashWallet);
            ((TextView) findViewById(R.id.merchant_point_value)).setText(wale.pointWallet);

            // Balances under 10 turn red and reveal an invite button, e.g. "9.5" does and "10"
            // does not; the string must parse as a number.
            if (Float.valueOf(wale.taskWallet) < 10) {
                ((TextView) findViewById(R.id.sharepoint_value)).setTextColor(0xFFFF0000);
                Button share_btn = (Button) findViewById(R.id.invite_friends_wallet_btn);
                share_btn.setVisibility(View.VISIBLE);
                share_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HoneyShareApplication.shareInvite(DashboardActivity.this);
                    }
                });
            }
        }
    }

    // Gives the currency symbol for the chosen wallet type
    private String getCurrencySymbol(String walCurrency)
    {
        // Default Unit US Dollar
        String value = "$";
        value = value.toLowerCase();

        // Matching is case-sensitive: "usd" gives "$", "cny" gives the yuan sign, and any other
        // code is returned uppercased, so "USD" and "eur" come back as "USD" and "EUR"; null gives
        // "$".
        if(walCurrency != null)
        {
            switch(walCurrency)
            {
                case "usd": value = "$"; break;
                case "cny": value = "\u00A5"; break;
                default : value = walCurrency; break;
            }
        }

        // Return the chosen currency as uppercase string
        return value.toUpperCase();
    }

    /**
     * Called when dashboard is already on the stack and a new intent comes in
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIntent here and in any following onStart see the new
        // extras.
        setIntent(intent);

        // Process extras from the intent
        Bundle extras = getIntent().getExtras();
        // Clear the intent to prevent messages to be processed twice
        getIntent().removeExtra("AdID");
        // Same forwarding as in onStart; the keys are removed so that an onStart that follows does
        // not repeat it.
        getIntent().removeExtra("Action");

        if(extras != null)
        {
            int ad_id = extras.getInt("AdID");
            String action = extras.getString("Action");

            Intent myIntent = new Intent(this, AdvertsActivity.class);
            myIntent.putExtras(extras);
            startActivity(myIntent);
        }
    }

    /**
     * Handles the results of the QR scanner and the settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Process QR Scanner
        if(resultCode == RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE)
        {
                // This is the QR Scanner's callback
                IntentResult result = IntentIntegrator.parseActivityResult(
                        requestCode, resultCode, data);

                // Check if actually something has been scanned
                if (result != null && result.getContents() != null ) {
                    // Scans beginning with the backend's collectStudent referral path get the
                    // user's code appended and are sent to the backend instead of being opened.
                    String scanContent = result.getContents();
                    String server = "https://server.example/HoneyShare/";

                    // Only valid URLs are acted on; any other content shows a not-supported toast.
                    if (URLUtil.isValidUrl(scanContent)) {
                        // Valid URL found
                        // Open it
                        if (scanContent.startsWith(server + "m/collectStudent?referralCode=")) {
                            scanContent = scanContent+"&userCode="+HoneyShareApplication.user_profile.userCode;
                            DataHandler.SendRequestToBackend(scanContent,
                                    new DataHandler.BackgroundCallback() {
                                @Override
                                public void backgroundCallback(final String data) {
                                            Log.e(TAG, "Referral sent back to the fucker");
                                }
                            });
                            // Reload as we might have additional data (new items)
                            HSData.getAs("Wallet", Wallet.class, new DataHandler.DataHandlerTypedCallback() {
                                @Override
                                public void callback(HSDataModule data) {}
                            }, HoneyShareApplication.getCurrency());
                        } else {

                            Intent browserIntent = new Intent(this,
                                    InternalWebActivity.class);
                            browserIntent.setData(Uri.parse(scanContent));
                            // Every other URL opens in the in-app web screen.
                            startActivity(browserIntent);
                        }
                    } else {
                        // Not an URL
                        Toast.makeText(this, getString(R.string.scanner_not_support), Toast.LENGTH_LONG).show();
                    }
                }
        }
        // Reached for every result, including a QR result, which falls through to the superclass
        // call.
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            // Restart the App
            Intent helloActivity = new Intent(this, LauncherActivity.class);
            startActivity(helloActivity);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request body for mobileGetShareInfo carrying only the auth token; Gson uses the field name
     * as the JSON key.
     */
    class mobileShareRequest
    {
        public String userToken;
        public mobileShareRequest()
        {
            userToken = HoneyShareApplication.mAuthToken;
        }
    }

    /**
     * Both values arrive as strings and are parsed as integers in the callback.
     */
    class mobileShareResponse
    {
        public String sharingLimit;
        public String currentShare;
    }

    /**
     * Asks the backend for the daily share limit and updates the progress bar and label in the
     * callback. With sharingLimit "10" and currentShare "8", the bar gets maximum 10 and progress
     * 2, the label ends in 2, and the bar turns red because 2 is under 3. A null sharingLimit
     * shows 0 and red. Exceptions while building or sending the request are swallowed.
     */
    private void sendMobileShareRequest()
    {
        try
        {
            Gson json = new Gson();
            mobileShareRequest req = new mobileShareRequest();
            String tmp = json.toJson(req);
            Log.d(TAG, "JSON to send: "+tmp);
            DataHandler.SendRequestToBackend("mobileGetShareInfo", tmp,
                    new DataHandler.BackgroundCallback() {
                        @Override
                        public void backgroundCallback(final String data) {
                            if (data != null)
                            {
                                int sLimit = 0;
                                mobileShareResponse res = new Gson().fromJson(data, mobileShareResponse.class);
                                if (null != res) {
                                    int current = 0;
                                    // Refresh share limit bar
                                    if (res.sharingLimit != null) {
                                        sLimit = Integer.valueOf(res.sharingLimit);
                                        current = Integer.valueOf(res.currentShare);
                                    }
                                    // Today's Sharing Limit
                                    sharelimit_progress.setMax(sLimit);
                                    sharelimit_progress.setProgress(sLimit-current);
                                    TextView textlimit = ((TextView)findViewById(R.id.left_share_head_lbl));
                                    textlimit.setText(getString(R.string.dashboard_today_sharing_limit_lbl) + " " + (sLimit-current));
                                    Drawable redbar = ContextCompat.getDrawable(DashboardActivity.this, R.drawable.progress_red);
                                    if (sLimit-current < 3) {
                                        sharelimit_progress.setProgressDrawable(redbar);
                                    }
                                }

                                // Only a pull-to-refresh in progress brings the view-ad button
                                // back and bounces it, because CustomTouchListener hid it when the
                                // pull began.
                                if (srl.isRefreshing()) {
                                    srl.setRefreshing(false);

                                    findViewById(R.id.view_ad_btn).setVisibility(View.VISIBLE);
                                    doBubble();

                                }
                            } else {
                                // A null reply stops the indicator without touching the bar.
                                srl.setRefreshing(false);
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    private void doNotice()
    {
        // The trimmed language must have at least two characters, or substring throws. "EN_GB"
        // becomes "en", and a device language of "zh" is sent as "cn".
        String lang = HoneyShareApplication.getLang().trim();

        // "DE" uses the device language
        switch(lang.substring(0,2))
        {
            case "DE":
                lang = Locale.getDefault().getLanguage();
                if (lang.equals("zh")) lang = "cn";
                break;
            default :
                lang = lang.substring(0,2).toLowerCase();
                break;
        }

        NoticeInput data = new NoticeInput(lang);
        final Gson gson = new GsonBuilder().create();

        DataHandler.SendRequestToBackend("getNotice", gson.toJson(data), new DataHandler.BackgroundCallback()
        {
            @Override
            public void backgroundCallback(String data)
            {
                // Each missing piece ends the callback quietly; a notice is shown only when
                // showNotice is "Y" in either case.
                if (data == null) return;
                NoticeOutput no = gson.fromJson(data, NoticeOutput.class);
                if (no == null) return;
                if (no.showNotice == null) return;
                if (no.showNotice.toUpperCase().equals("Y")) {
                    // Any notice containing "<html" is rendered in a WebView dialog; otherwise it
                    // is shown as plain dialog text.
                    if (no.notice.contains("<html")) {
                        dohtml(no.notice);
                    } else {
                        dotext(no.notice);
                    }
                }
            }
        });
    }

    /**
     * Plain-text notice in a dialog with the notice title and an OK button that cancels it.
     */
    private void dotext(final String msg)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // set dialog message
        builder
                .setTitle(R.string.notice_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int arg1) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        // show it
        dialog.show();
    }

    /**
     * Renders the HTML string in a WebView with JavaScript on, a null base URL, pinch zoom without
     * on-screen controls and a transparent background, inside a dialog styled transone. Any
     * exception is swallowed, so a failure shows no dialog.
     */
    private void dohtml(String html)
    {
        try
        {
            WebView webview = new WebView(this);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.setWebViewClient(new WebViewClient());
            // Links followed inside the page stay in this WebView because a WebViewClient is set.
            webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            Log.e("ION", html);
            webview.setBackgroundColor(0x00000000);  // transparent
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.transone);
            builder.setView(webview);
            builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int arg1) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();

            // show it
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for an auth token and closes the dashboard if none is returned.
     */
    public void getToken()
    {
        DataHandler.getAuthToken(this, new HSSyncAdapter.AuthDone()
        {
            @Override
            public void authDone(String token)
            {
                if (token == null) finish();
            }

        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Resets rather than decrements, so one destroyed instance zeroes the shared count.
        OpenCount = 0;
    }

    /**
     * class used for our touch listener
     */
    public static class MenuTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {

                    ((TextView)v.findViewById(R.id.dbMenuSettingsText)).setTextColor(0xFFFFFFFF);
                    v.setBackgroundColor(0xFFFCAF17);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    ((TextView)v.findViewById(R.id.dbMenuSettingsText)).setTextColor(0xFF000000);
                    v.setBackgroundColor(0xFFFFFFFF);
                    break;
                }
            }

            return false;
        }
    }

    /**
     * class used for our touch listener
     */
    public class CustomTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    ImageButton view_ad_button = (ImageButton) findViewById(R.id.view_ad_btn);
                    view_ad_button.setVisibility(View.INVISIBLE);
                    break;
                }
                case MotionEvent.ACTION_BUTTON_PRESS:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP:
                {
                    findViewById(R.id.view_ad_btn).setVisibility(View.VISIBLE);
                    doBubble();
                    break;
                }
            }
            final ImageButton imgb = (ImageButton) findViewById(R.id.view_ad_btn);
            imgb.post(new Runnable(){
                @Override
                public void run(){
                    // The measured-state variant can carry state flags in its high bits alongside
                    // the height.
                    int h = imgb.getMeasuredHeightAndState();
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, 0, 0, h-5);

                    // The new parameters are LinearLayout ones with full width and wrapped height,
                    // replacing whatever the settings item had.
                    findViewById(R.id.settings_txt_btn).setLayoutParams(llp);
                }
            });
            return false;
        }
    }

    /**
     * The defaults are overwritten by the constructor, so only the passed amplitude and frequency
     * matter.
     */
    class MyBounceInterpolator implements Interpolator
    {
        double mAmplitude = 1;
        double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency)
        {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        /**
         * Computes 1 - e^(-t/amplitude)·cos(frequency·t). With 0.2 and 45: at t=0 it gives 0; at
         * t=1, e^-5 is about 0.0067 and cos 45 is about -0.97, so it gives about 1.0065. In
         * between it overshoots and undershoots 1 with shrinking swings, about seven cycles in
         * all.
         */
        public float getInterpolation(float time)
        {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    @Override
    public void onBackPressed()
    {
        // When set, back closes every activity in this task's affinity rather than only popping
        // the dashboard.
        if (updateAffinity) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    private Bitmap[] getBanners()
    {
        // Check if a banner has been stored before
        final String SELECTION_NOT_DELETED = "deleted=?";
        // Selects only banner rows whose deleted column is "N", in the provider's default order.
        Cursor c = getContentResolver().query(
                HSDataContract.Banners.CONTENT_URI,  // The content URI of the words table
                HSDataContract.Banners.PROJECTION_ALL,            // The columns to return for each row
                SELECTION_NOT_DELETED,                    // Selection criteria
                new String[] { "N" },
                null                     // The sort order for the returned rows
        );
        if (c == null || c.getCount() == 0)
        {
            if (c != null) c.close();
            return null;
        } else {
            int i=0;
            String path = HoneyShareApplication.getContext().getFilesDir().getPath();

            // Sized to the row count; a failed row still takes its slot as null, so index i stays
            // aligned with the cursor position.
            Bitmap[] banners = new Bitmap[c.getCount()];
            // Process results
            while(c.moveToNext())
            {
                String banner = c.getString(2)+", "+path+"/"+c.getString(1);
                Log.e(TAG, banner);
                try
                {
                    // Each file is read from the app's private files directory under the row's
                    // filename; a missing or unreadable file gives a null bitmap.
                    String banner_path = path+"/"+c.getString(c.getColumnIndex("filename"));

                    banners[i] = BitmapFactory.decodeFile(banner_path);

                    i++;
                } catch(Exception ex) {
                    banners[i] = null;
                    i++;
                }
            }
            // The cursor is closed on both the empty and the filled path before returning.
            c.close();
            return banners;
        }
    }
}
