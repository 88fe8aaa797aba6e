/*
 * Shows a three-page swipe pager over the lock screen: an empty page whose selection closes the
 * activity, the main lockscreen page on which the pager starts, and an advert page. The advert
 * fragment scrolls only while its page is fully showing. A location-change receiver lives from
 * onResume to onPause and refreshes the lockscreen page's location info. Activity and adapter
 * share fragments through static fields, so the receiver and pager act on whichever instances were
 * created last.
 */
package com.quameria.honeyshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.quameria.honeyshare.adverts.AdsContainerFragment;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.utils.FingerprintActivity;

public class LockscreenActivity extends FingerprintActivity {

    /**
     * Set in onResume by looking up the layout's fragment by id, and reused by the adapter for
     * page 2 when non-null.
     */
    static public Fragment adsContainerFragment;
    private static String TAG = LockscreenActivity.class.getSimpleName();
    /**
     * Set each time the adapter builds page 1; the location receiver acts only once it is
     * non-null.
     */
    private static LockscreenFragment lockscreenFragment;
    FragmentPagerAdapter adapterViewPager;
    BroadcastReceiver mLocationReceiver;
    private ViewPager vpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lockscreen);
        vpPager = (ViewPager) findViewById(R.id.pager);

        lockscreenThings();
        setupViewPager();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Re-applied on every start, with the fullscreen window flag added, on top of the flags
        // set once in onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (lockscreenFragment != null) {
                    LockscreenFragment.ShowLocationInfo();
                }
            }
        };
        // Paired with the unregister in onPause, so location changes reach the page only between
        // resume and pause.
        HoneyShareApplication.registerOwnReceiver(this, mLocationReceiver, new IntentFilter(
                "com.quameria.honeyshare.location_changed"));

        adsContainerFragment = getSupportFragmentManager ().findFragmentById(R.id.adsContainerFragment);

        // setupViewPager runs here as well as in onCreate, so the pager gets a fresh adapter on
        // every resume.
        setupViewPager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(mLocationReceiver);

    }

    private void setupViewPager() {

        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        Log.d(TAG, "start");
        // Page 1 is the lockscreen page; the dismiss page and the advert page sit on either side
        // of it.
        vpPager.setCurrentItem(1);
        if (vpPager.getCurrentItem() == 2) {
            AdsContainerFragment.resumeScroll();
        }
        // Listeners are cleared first because this method runs on both create and resume, and
        // would otherwise stack duplicates.
        vpPager.clearOnPageChangeListeners();
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page, so while dragging between pages 1 and 2
                // it stays 1 and scrolling is paused; only fully on page 2 does it resume.
                if (position != 2)
                    AdsContainerFragment.pauseScroll();
                else
                    AdsContainerFragment.resumeScroll();
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to the empty page 0 closes the activity.
                if (position == 0) {
                    finish();
                }
                if (position == 2) {
                    AdsContainerFragment.resumeScroll();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity: from the advert page it returns to page 1, and since the
        // current item is then 1, the same press also hides a visible SOS alert.
        if (vpPager.getCurrentItem() == 2) {//advert slider
            vpPager.setCurrentItem(1);
        }
        // hide the sos alert if it is showing
        if (vpPager.getCurrentItem() == 1) {
            View v = findViewById(R.id.sos_alert);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.INVISIBLE);
            }
        }


    }

    private void lockscreenThings() {
        startService(new Intent(this, ReceiverService.class));
        // SHOW_WHEN_LOCKED lets this activity appear over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                // hide nav bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                // make full screen - will hide title
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE
        );

    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Three pages: empty dismiss page, lockscreen page, advert page.
         */
        private static int NUM_ITEMS = 3;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions whose fragment is not already
            // held by the fragment manager.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new Fragment();
                    break;
                case 1:
                    lockscreenFragment = LockscreenFragment.newInstance();
                    fragment = lockscreenFragment;
                    break;
                case 2:
                    // Reuses an advert fragment found in onResume or made by an earlier call.
                    if (adsContainerFragment == null)
                        adsContainerFragment = AdsContainerFragment.newInstance();
                    fragment = adsContainerFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

    }

}
