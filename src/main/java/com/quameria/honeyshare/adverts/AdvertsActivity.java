/*
 * Full-screen activity that hosts the adverts container fragment and exposes its most recently
 * started instance through a static reference. Each onStart hides the status and navigation bars
 * and keeps the screen on. When the launching intent carries an Action extra, onStart also hands
 * the extras to the fragment and strips them from the intent.
 */
package com.quameria.honeyshare.adverts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.quameria.honeyshare.R;

public class AdvertsActivity extends AppCompatActivity {
    private static AdvertsActivity advertsActivity = null;
    /**
     * True from onStart until onDestroy, so it stays true while the activity is stopped.
     */
    public boolean active = false;

    public Activity moreInfo = null;

    public static AdvertsActivity getInstance()
    {
        return advertsActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        setContentView(R.layout.activity_adverts);

    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // Set in onStart, so getInstance returns the most recently started instance. onDestroy
        // clears it while it still names this instance.
        advertsActivity = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // IMMERSIVE together with HIDE_NAVIGATION keeps the bars hidden while the user interacts,
        // until an edge swipe brings them back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        Bundle bundle = getIntent().getExtras();

        if((bundle!= null) && (bundle.getString(LockscreenAdsContainer.ARG_PARAM2, null) != null))
        {
            // getExtras returns a copy, so the bundle still holds the values removed here;
            // removing them stops a later onStart with the same intent from forwarding the same
            // advert again.
            getIntent().removeExtra(LockscreenAdsContainer.ARG_PARAM1);
            getIntent().removeExtra(LockscreenAdsContainer.ARG_PARAM2);
            getIntent().removeExtra("SharePlatform");
            getSupportFragmentManager().findFragmentById(R.id.adsContainerFragment).setArguments(bundle);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        active = false;
        if (advertsActivity == this) {
            advertsActivity = null;
        }
    }
}
