/*
 * Shows stored adverts in a vertical pager that seems endless: the adapter reports 100 pages per
 * advert and picks each page's advert by remainder, and the pager starts mid-range.
 * loadAdvertsInfo reads every row of the adverts table and filters it by a mode constant into an
 * id-keyed map. One static CountDownTimer, shared by all instances, moves frag's pager on one page
 * after each five-second count while autoScroll is on and scrollPaused is off, and onPageSelected
 * restarts the count. An advert id in the arguments, arriving before or after the view exists,
 * makes goToAdsNum load that advert's type list and jump to it, turning automatic scrolling off.
 */
package com.quameria.honeyshare.adverts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncRequest;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.utils.VerticalViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LockscreenAdsContainer extends Fragment {
    /**
     * Argument keys: ARG_PARAM1 holds the int advert id to jump to, and ARG_PARAM2 the action
     * string whose presence AdvertsActivity checks before forwarding.
     */
    public static final String ARG_PARAM1 = "AdID";
    public static final String ARG_PARAM2 = "Action";
    private static final String TAG = "LockscreenAdsContainer";

    /**
     * Filter modes for loadAdvertsInfo: NONE keeps published adverts, OWN keeps NORMAL or untyped
     * ones, DEMO keeps PREMIUM ones, and any other value, such as ALL, keeps every row.
     */
    private static final int NONE = 0;
    private static final int OWN = 1;
    private static final int DEMO = 2;
    private static final int BOOKMARKED = 3;
    private static final int RANDOM = 4;
    private static final int ALL = 5;

    /**
     * Shared by every instance: counts 5000 ms in 1000 ms ticks, is built by the first
     * onCreateView that finds it null, and is cleared by onDestroy.
     */
    private static CountDownTimer timerLong;

    /**
     * Set by pauseScroll and by a jump in setArguments, cleared only by resumeScroll; while it is
     * set the timer neither logs ticks nor scrolls.
     */
    public static boolean scrollPaused = false;
    public static Bundle bundle = null;

    private AdsPagerAdapter adaptor;
    /**
     * Static list of the adverts shown. The adapter keeps its own reference, which
     * refreshAdvertsData replaces without touching this list.
     */
    private static List<AdvertInfo> advertInfos = new ArrayList<AdvertInfo>();

    /**
     * Advert id from the arguments; getInt gives 0 when ARG_PARAM1 is absent, so 0 means no jump.
     */
    private int sharingId;


    VerticalViewPager vvp = null;
    /**
     * Stays -1 until the first onPageSelected, and the idle handler starts no animation while it
     * is -1.
     */
    private int currentPos = -1;



    private View view = null;

    /**
     * Instance that the timer and the static methods act on; set by newInstance, and by
     * onCreateView when still null.
     */
    private static LockscreenAdsContainer frag = null;

    public LockscreenAdsContainer() {
        Log.e(TAG, "LockscreenAdsContainer()");
    }

    /**
     * Records the new instance in frag, so the static methods target it even before its view
     * exists.
     */
    public static LockscreenAdsContainer newInstance() {
        Log.e(TAG, "newInstance()");
        frag = new LockscreenAdsContainer();

        return frag;
    }

    @Override
    public void setArguments(Bundle args)
    {
        Log.e(TAG, "setArguments()");
        // Once the fragment is active, super.setArguments can throw IllegalStateException; the
        // catch then reads the id from a copy of args, so the jump below still happens.
        try
        {
            super.setArguments(args);
            sharingId = getArguments().getInt(ARG_PARAM1);
            bundle = getArguments();
        }
        catch (IllegalStateException e)
        {
            bundle = new Bundle(args);
            sharingId = bundle.getInt(ARG_PARAM1);
        }

        // The jump needs the pager. Before onCreateView has built it, onCreateView makes the same
        // jump itself from sharingId.
        if((sharingId != 0) && (vvp != null))
        {
            vvp.setCurrentItem(goToAdsNum(sharingId), false);
            autoScroll = false;
            scrollPaused = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_ads, container, false);
        view = v;


        // loadAdvertsInfo returns null only when the query gives no cursor, and the static list
        // then keeps its previous content.
        LinkedHashMap<Integer, AdvertInfo> ads = loadAdvertsInfo(NONE);

        if(ads != null) {
            advertInfos = new ArrayList<AdvertInfo>(loadAdvertsInfo(NONE).values());
        }

        VerticalViewPager vvp = (VerticalViewPager) v.findViewById(R.id.ads_vvp);
        this.vvp = vvp;

        vvp.setPageTransformer(true, new DepthPageTransformer());

        // The adapter gets the static list object itself, so a later reassignment of advertInfos
        // reaches the adapter only through updateData.
        adaptor = new AdsPagerAdapter(getChildFragmentManager(), advertInfos);

        vvp.setAdapter(adaptor);
        AdsFragment.isFirstPage = true;

        vvp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int pos)
            {
                Log.d(TAG, "onPageSelected: position = " + String.valueOf(pos));

                currentPos = pos;
                // Cancel then start restarts the full five-second count, so each page, whether
                // reached by swipe or by the timer, stays for one whole interval. This restart is
                // also what keeps automatic scrolling going after each page the timer turns.
                if (timerLong != null) {
                    timerLong.cancel();
                    timerLong.start();
                }

            }

            @Override
            public void onPageScrolled(int i, float v,int i2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                Log.d(TAG, "onPageScrollStateChanged");
                // Starts the page's animation only once scrolling has settled; instantiateItem
                // returns the fragment the adapter already holds for that position.
                if((state == ViewPager.SCROLL_STATE_IDLE) && (currentPos > -1)) {
                    AdsFragment fragment = (AdsFragment)adaptor.instantiateItem(vvp, currentPos);

                    fragment.startAnimation();
                }
            }
        });

        // With an empty list the adapter reports a single page, and getItem shows a NoAdsFragment
        // for it.
        if(advertInfos.size() == 0 || advertInfos == null)
        {
            try {
                AdvertInfo aiNoAds;
                aiNoAds = new AdvertInfo();
                aiNoAds.id = -1;
                advertInfos = new ArrayList<AdvertInfo>();
                ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);
            }catch (Exception ex){

            }
        }


        if (timerLong == null) {
            // Ticks only log. onFinish advances one page, and the onPageSelected that follows
            // restarts the count.
            timerLong = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (!scrollPaused)
                        Log.d(TAG, "timerLong... onTick: " + String.valueOf(millisUntilFinished / 1000));
                }

                public void onFinish() {
                    if (autoScroll && !scrollPaused) {
                        boolean canScroll = true;
                        if (!canScroll) {
                            timerLong.cancel();
                            timerLong.start();
                        } else {
                            // The timer is shared, so it scrolls the pager of the latest instance
                            // and view, not the one it was built with.
                            frag.vvp.setCurrentItem(frag.vvp.getCurrentItem() + 1, true);




                        }
                    }
                }
            };
        }
        // When frag is unset, this instance becomes it and the timer stays idle until
        // restartAnimation, startScroll or resumeScroll after a pause starts it; otherwise the
        // timer starts now.
        if (frag == null) {
            frag = this;

        } else {
            timerLong.start();
        }

        // Jumps to a shared advert and leaves automatic scrolling off; autoScroll is static, so
        // this also affects other instances.
        if(sharingId != 0) {
            vvp.setCurrentItem(goToAdsNum(sharingId), false);
            autoScroll = false;
        } else {

            // Starts in the middle so there are pages in both directions: 4 adverts give 400 pages
            // and item 200, and 200 % 4 = 0 shows the first advert.
            vvp.setCurrentItem((advertInfos.size() * 100)/2, false);

        }


        // Refresh ads button
        v.findViewById(R.id.refresh_ad_img_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancels any sync already running for the account on this authority, then
                // requests one immediate sync; the refreshing flag is set before the request.
                Account acc = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
                ContentResolver.cancelSync(acc, "com.honeyshare.data");

                HoneyShareApplication.isRefreshing = true;

                SyncRequest requestNow = new SyncRequest.Builder()
                        .syncOnce()
                        .setSyncAdapter(acc, "com.honeyshare.data")
                        .setExtras(new Bundle())
                        .build();

                ContentResolver.requestSync(requestNow);

                Toast.makeText(getActivity(), getString(R.string.ads_refreshing), Toast.LENGTH_SHORT).show();
            }

        });

        v.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves through the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Static like the timer: cleared by a jump to a shared advert and set again by
     * restartAnimation and resumeScroll. onFinish scrolls only when it is true and scrollPaused is
     * false.
     */
    private static boolean autoScroll = true;

    /**
     * Does not clear scrollPaused, so while paused the restarted timer still does not scroll.
     */
    public void restartAnimation() {
        autoScroll = true;
        if (timerLong != null) {
            timerLong.start();
        }
    }

    /**
     * Cancels the count and sets the flag, which only resumeScroll clears again.
     */
    public static void pauseScroll()
    {
        if(timerLong != null)
            timerLong.cancel();

        scrollPaused = true;

        if(frag != null && frag.view != null) {

        }
    }

    /**
     * Does nothing unless paused and a timer exists, so a normal onResume does not restart a count
     * that is already running.
     */
    public static void resumeScroll()
    {
        if(scrollPaused && timerLong != null) {
            autoScroll = true;
            timerLong.start();
            scrollPaused = false;

            if(frag != null && frag.view != null) {


            }
        }
    }

    /**
     * Starts the count without changing autoScroll or scrollPaused, so it scrolls only if both
     * already allow it.
     */
    public static void startScroll()
    {
        if(timerLong != null)
            timerLong.start();
    }


    private static boolean byTimer = false;

    /**
     * Reports 100 pages per advert and maps each page to an advert by remainder, so the list
     * appears to repeat.
     */
    class AdsPagerAdapter extends FragmentStatePagerAdapter {
        private List<AdvertInfo> advertInfos;

        /**
         * Replaces the list, and because getItemPosition returns POSITION_NONE, the pager rebuilds
         * every page.
         */
        public void updateData(List<AdvertInfo> adInfos) {
            this.advertInfos = adInfos;
            notifyDataSetChanged();
        }


        public AdsPagerAdapter(FragmentManager fm, List<AdvertInfo> advertInfos) {
            super(fm);
            this.advertInfos = advertInfos;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            // No data yet, so show the empty page
            if (advertInfos == null || advertInfos.size() == 0) {
                fragment = NoAdsFragment.newInstance();
            } else {
                // Maps a page to an advert: with 3 adverts, page 151 gives 151 % 3 = 1, the second
                // advert.
                int i = position % (advertInfos.size());
                // An advert with a negative id is shown as the empty page.
                if(advertInfos.get(i).id < 0)
                {
                    fragment = NoAdsFragment.newInstance();
                }
                else {
                    fragment = AdsFragment.newInstance(advertInfos.get(i).id, advertInfos.get(i).name, advertInfos.get(i).adsType, advertInfos.get(i).state, false);
                }
            }



            return fragment;
        }

        /**
         * POSITION_NONE tells the pager that no existing page keeps its place, so
         * notifyDataSetChanged drops and recreates them all.
         */
        @Override
        public int getItemPosition(Object object){
            //Force refresh
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // With more than one advert there are 100 copies, so 3 adverts give 300 pages; zero or
            // one advert gives a single page.
            if(advertInfos.size() > 1)
                return advertInfos.size() * 100;
            else
                return 1;
        }
    }

    /**
     * Returns true for every id, so the ready check in loadAdvertsInfo lets every row through.
     */
    private boolean advertIsReady(int id)
    {
        return true;
    }

    /**
     * Needs vvp to be set. A PREMIUM advert switches the list to PREMIUM adverts and a NORMAL one,
     * or one with no type, to NORMAL adverts. It then returns the advert's position in the middle
     * copy of the list. An id that is not stored keeps the list and gives page 0.
     */
    public int goToAdsNum(int id) {
        Log.e(TAG, "goToAdsNum()");

        int pos=0;

        // ALL finds the advert whatever its state or type.
        LinkedHashMap<Integer, AdvertInfo> allAdvertInfo = loadAdvertsInfo(ALL);

        if (allAdvertInfo == null || !allAdvertInfo.containsKey(id)) {
            return 0;
        }
        AdvertInfo advert = allAdvertInfo.get(id);

        String adsType = advert.adsType;
        if (adsType == null) {
            adsType = "NORMAL";
        }
        // Each branch points the pager at the middle before updateData swaps the list in. A type
        // that is neither PREMIUM nor NORMAL keeps the current list, and the search below runs on
        // it.
        if(adsType.equalsIgnoreCase("PREMIUM")) {
            advertInfos = new ArrayList<AdvertInfo>(loadAdvertsInfo(LockscreenAdsContainer.DEMO).values());
            vvp.setCurrentItem((advertInfos.size() * 100)/2, false);

            ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);

        } else if(adsType.equalsIgnoreCase("NORMAL")) {
            advertInfos = new ArrayList<AdvertInfo>(loadAdvertsInfo(LockscreenAdsContainer.OWN).values());
            vvp.setCurrentItem((advertInfos.size() * 100)/2, false);

            ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);

        }


        AdvertInfo ai;
        // pos grows only when the loop goes on, so after a break it is the match's index; with no
        // match it ends at the list size.
        for (Iterator<AdvertInfo> it = advertInfos.iterator(); it.hasNext(); pos++) {
            ai = it.next();
            Log.d(TAG, "looking for : " + String.valueOf(id) + " : " + String.valueOf(ai.id));
            if(ai.id == id) {
                Log.d(TAG, "found : " + String.valueOf(id));
                break;
            }
        }

        // Index in the middle copy: 4 adverts with the match at index 2 give 200 + 2 = 202, and
        // 202 % 4 = 2. With 5 adverts and no match, 250 + 5 = 255 maps to 255 % 5 = 0, the first
        // advert.
        return (advertInfos.size() * 50) + pos;
    }

    /**
     * Restarts the countdown and the animation of the page shown. currentPos is still -1 when no
     * page change has been reported yet, as with zero or one advert.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumeScroll();


        // instantiateItem returns the fragment the adapter already holds for the current page, so
        // that page's animation restarts.
        AdsFragment fragment = (AdsFragment)adaptor.instantiateItem(vvp, vvp.getCurrentItem());
        fragment.startAnimation();
    }

    /**
     * Clears the shared timer so the next onCreateView builds a new one.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
        if (timerLong !=null) {
            timerLong.cancel();
        }
        timerLong = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop()");

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Reads every row sorted by the viewed column and keys the rows by advert id in that order; a
     * repeated id keeps its first position but takes the later row's data. Returns null only when
     * the query gives no cursor, and otherwise a filtered map that may be empty.
     */
    public LinkedHashMap<Integer, AdvertInfo> loadAdvertsInfo(int type) {
        AdvertInfo ai;

        LinkedHashMap<Integer, AdvertInfo> adverts = null;

        LinkedHashMap<Integer, AdvertInfo> ads = new LinkedHashMap<Integer, AdvertInfo>();

        ContentResolver cr = HoneyShareApplication.getContext().getContentResolver();
        Cursor cursor = cr.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL, null, null, "viewed");

        if (cursor != null)
        {
            boolean gotMore = cursor.moveToFirst();
            while (gotMore)
            {
                ai = AdvertInfo.fillFromCursor(cursor);
                ads.put(ai.id, ai);
                gotMore = cursor.moveToNext();
            }

            cursor.close();

            adverts = ads;

            ads = new LinkedHashMap<Integer, AdvertInfo>();
            if (adverts == null) {
                Log.d(TAG, "No ads loaded adverts from file");
            } else {
                Log.d(TAG, "Loaded " + adverts.size() + " adverts from file");


                Iterator it = adverts.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, AdvertInfo> mapEntry = (Map.Entry) it.next();

                    if (advertIsReady(mapEntry.getValue().id))
                    {
                        switch (type)
                        {
                            case NONE:
                                // state is compared ignoring case, so "Published" also counts.
                                if (mapEntry.getValue().state.equalsIgnoreCase("published"))
                                    ads.put(mapEntry.getKey(), mapEntry.getValue());
                                break;
                            case OWN:
                                // An advert with no type counts as NORMAL, as in goToAdsNum.
                                if (mapEntry.getValue().adsType == null || mapEntry.getValue().adsType.equalsIgnoreCase("NORMAL"))
                                    ads.put(mapEntry.getKey(), mapEntry.getValue());
                                break;
                            case DEMO:
                                if ("PREMIUM".equalsIgnoreCase(mapEntry.getValue().adsType))
                                    ads.put(mapEntry.getKey(), mapEntry.getValue());
                                break;
                            default:
                                ads.put(mapEntry.getKey(), mapEntry.getValue());
                                break;
                        }
                    }
                }
            }
            adverts = ads;

        }

        if (adverts != null) {
            Log.d(TAG, "Loaded " + ads.size() + " useable adverts from file");
        }

        return adverts;


    }


    /**
     * Needs frag with its view built. Reloads published adverts into frag's adapter only and
     * leaves the static advertInfos list unchanged.
     */
    public static void refreshAdvertsData() {
        ((AdsPagerAdapter)frag.vvp.getAdapter()).advertInfos = new ArrayList<AdvertInfo>(frag.loadAdvertsInfo(NONE).values());
        frag.vvp.getAdapter().notifyDataSetChanged();
    }

    /**
     * Position 0 is the page in place, negative values the page leaving and positive values the
     * page entering; pages outside [-1, 1] are hidden with alpha 0.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer  {

        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) // [-Infinity,-1)
            {
                view.setAlpha(0);

            } else if (position <= 0) // [-1,0]
            {
                view.setAlpha(1);
                view.setTranslationY( 0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) // (0,1]
            {
                // The entering page fades in, slides and grows as position falls to 0: at 0.5,
                // alpha is 0.5, scale is 0.75 + 0.25 * 0.5 = 0.875 and translationY is minus half
                // the width.
                view.setAlpha(1 - position);
                view.setTranslationY( pageWidth * -position);
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else // (1,+Infinity]
            {
                view.setAlpha(0);
            }
        }

    }
}
