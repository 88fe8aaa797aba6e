/*
 * Shows stored adverts in a vertical pager that seems endless: the adapter reports a hundred pages
 * per advert and maps each page back with a modulo. Adverts come from the content provider through
 * loadAdvertsInfo, which filters by published state or advert type. They are loaded into the
 * adapter when the view is built, when a SyncComplete broadcast arrives, and when an advert id
 * comes in through the arguments. One static six-second CountDownTimer moves to the next page when
 * it finishes, unless scrolling is paused or the shown advert says it cannot scroll, and every
 * page change restarts it. The static pause, resume and refresh methods reach the pager through
 * frag, which newInstance and onCreateView set.
 */
package com.quameria.honeyshare.adverts;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncRequest;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.utils.VerticalViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdsContainerFragment extends android.support.v4.app.Fragment {
    /**
     * Argument key whose int value is the advert id to jump to; zero, which is also what getInt
     * returns when the key is absent, means no advert was asked for.
     */
    public static final String ARG_PARAM1 = "AdID";
    public static final String ARG_PARAM2 = "Action";
    private static final String TAG = "AdsContainerFragment";
    private VerticalViewPager vvp = null;
    /**
     * Index of the last page selected in the pager; -1 until a page is selected, which keeps the
     * idle-state handler from animating anything.
     */
    private int currentPos = -1;
    AdsPagerAdapter adaptor;
    /**
     * Filters for loadAdvertsInfo: NONE keeps published adverts, OWN keeps NORMAL or untyped ones,
     * DEMO keeps PREMIUM ones, and any other value, such as ALL, keeps every stored advert.
     */
    private static final int NONE = 0;
    private static final int OWN = 1;
    private static final int DEMO = 2;
    private static final int BOOKMARKED = 3;
    private static final int RANDOM = 4;
    private static final int ALL = 5;
    /**
     * While set, the timer's onFinish does not turn the page, and resumeScroll acts only when it
     * is set; pauseScroll and setArguments set it.
     */
    public static boolean scrollPaused = false;
    /**
     * Arguments from the latest setArguments call, held statically.
     */
    public static Bundle bundle = null;
    /**
     * Adverts last loaded for the pager, shared statically; the adapter keeps its own reference,
     * which updateData replaces.
     */
    private static List<AdvertInfo> advertInfos = new ArrayList<>();
    /**
     * Last instance created by newInstance or given a view by onCreateView; the static methods and
     * the timer callbacks act on this one.
     */
    private static AdsContainerFragment frag = null;

    /**
     * The timer turns the page only while this is true; asking for a specific advert or pausing
     * clears it, and restartAnimation and resumeScroll set it again.
     */
    private static boolean autoScroll = true;
    private static boolean byTimer = false;

    private int sharingId;
    private Context con;
    private BroadcastReceiver mAdsSynchedReceiver;

    public AdsContainerFragment() {
        Log.e(TAG, "AdsContainerFragment()");
    }

    /**
     * Shared by all instances and built only while null until onDestroy clears it; its callbacks
     * act on the pager of the last view created, stored in frag.
     */
    private static CountDownTimer timerLong;
    /**
     * Recording the instance in frag lets the static scroll methods reach it before its view
     * exists.
     */
    public static AdsContainerFragment newInstance() {
        Log.e(TAG, "newInstance()");
        frag = new AdsContainerFragment();
        return frag;
    }
    /**
     * Root view of the latest onCreateView, used by the static pause and resume methods to swap
     * the play and pause buttons.
     */
    private View view = null;

    /**
     * Stores the advert id and keeps the arguments in bundle; if super.setArguments throws
     * IllegalStateException, the id is read from a copy of args instead, so the jump below still
     * happens.
     */
    @Override
    public void setArguments(Bundle args) {
        Log.e(TAG, "setArguments()");
        try {
            super.setArguments(args);
            sharingId = getArguments().getInt(ARG_PARAM1);
            bundle = getArguments();
        }
        catch (IllegalStateException e) {
            bundle = new Bundle(args);
            sharingId = bundle.getInt(ARG_PARAM1);
        }

        // When the view already exists, jumps at once without animation and stops auto-scroll so
        // the requested advert stays on screen; before onCreateView vvp is null, and onCreateView
        // makes the jump instead.
        if(sharingId != 0 && vvp != null){
            vvp.setCurrentItem(goToAdsNum(sharingId),false);
            autoScroll = false;
            scrollPaused = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");
        final View v = inflater.inflate(R.layout.fragment_ads, container, false);
        view = v;
        con = getContext();
        // A null result happens only when the query returns no cursor; the previous static list is
        // then kept.
        LinkedHashMap<Integer, AdvertInfo> ads = loadAdvertsInfo(NONE);
        if (ads != null) {
            advertInfos = new ArrayList<>(loadAdvertsInfo(NONE).values());
        }

        vvp = (VerticalViewPager) v.findViewById(R.id.ads_vvp);
        vvp.setPageTransformer(true, new DepthPageTransformer());
        adaptor = new AdsPagerAdapter(getChildFragmentManager(), advertInfos);
        vvp.setAdapter(adaptor);
        AdsFragment.isFirstPage = true;

        vvp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                Log.d(TAG, "onPageSelected: position = " + String.valueOf(position));
                // Stored for the idle-state handler below and for the animation step in the
                // adapter's updateData.
                currentPos = position;
                // Restarting on every selection, whether it came from the timer or a swipe, gives
                // each new page a full six seconds.
                if (timerLong != null) {
                    //Stop and Start the timer
                    timerLong.cancel();
                    timerLong.start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged");
                // Once the pager is idle, instantiateItem returns the fragment already
                // built for that position, so only the settled page animates.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentPos > -1) {
                    AdsFragment fragment = (AdsFragment) adaptor.instantiateItem(vvp, currentPos);
                    fragment.startAnimation();
                }
            }
        });

        // With no adverts, the adapter gets an empty list, so getCount reports one page and
        // getItem fills it with NoAdsFragment.
        if(advertInfos.size() == 0 || advertInfos == null){
            try {
                AdvertInfo advertInfo = new AdvertInfo();
                advertInfo.id = -1;
                advertInfos = new ArrayList<>();
                ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);
            }
            catch (Exception e) {
            }
        }

        // The timer is built only once across instances and only when auto-scroll is allowed; it
        // runs 6000 ms, and its 1000 ms ticks only log.
        if (timerLong == null && HoneyShareApplication.canAdvertsAutoScroll()) {
            timerLong = new CountDownTimer(6000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (!scrollPaused) {
                        Log.d(TAG, "timerLong... onTick: " + String.valueOf(millisUntilFinished / 1000));
                    }
                }

                // Turning the page fires onPageSelected, which restarts the timer, so the
                // countdown repeats for each advert.
                public void onFinish() {
                    if (autoScroll) {
                        if (!scrollPaused) {
                            // Stays true when no shown AdsFragment is found, for example on a
                            // NoAdsFragment page, so the pager still moves on.
                            boolean canScroll = true;
                            List<Fragment> fragments = frag.getChildFragmentManager().getFragments();
                            if (fragments != null) {
                                //go through the ads in the view pager
                                for (Fragment f : fragments) {
                                    // The pager also holds its neighbour pages; the shown page
                                    // is the one it marks visible to the user.
                                    if (f instanceof AdsFragment && f.getUserVisibleHint()) {
                                        AdsFragment fr = (AdsFragment) f;
                                        canScroll = fr.getScrollable();
                                        Log.d(TAG, "onFinish: is the shown AdsFragment");
                                        break;
                                    } else {
                                        Log.d(TAG, "onFinish: not the shown AdsFragment");
                                    }
                                }
                            }
                            Log.d(TAG, "onFinish: canScroll: " + String.valueOf(canScroll));
                            // The shown advert asked not to be left yet, so it gets another full
                            // countdown instead of a page turn.
                            if (canScroll == false) {
                                timerLong.cancel();
                                timerLong.start();
                            } else {
                                // Goes through frag rather than this because the timer outlives
                                // the instance that built it.
                                frag.vvp.setCurrentItem(frag.vvp.getCurrentItem() + 1, true);
                            }
                        }
                    }
                }
            };
        }
        // Set after the timer exists; its callbacks read frag only when they fire, so they act on
        // this newest view.
        frag = this;

        // Starts even while scrollPaused is set; onFinish then does nothing.
        if (timerLong != null) {
            timerLong.start();
        }

        // With an advert id, jumps to it and leaves auto-scroll off; otherwise starts mid-loop,
        // e.g. 4 adverts give page 4*100/2 = 200, which shows advert 0 and leaves 200 pages to
        // scroll back.
        if(sharingId != 0) {
            vvp.setCurrentItem(goToAdsNum(sharingId), true);
            autoScroll = false;
        }
        else {
            vvp.setCurrentItem(advertInfos.size()*100/2, true);
        }

        v.findViewById(R.id.refresh_ad_img_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wifiFlag = HoneyShareApplication.getDataUsage();
                // if trying to update but not enabled for wifi
                if (wifiFlag && DataHandler.OnlineAndUsingMobileData()){
                    // OK syncs over mobile data anyway; Cancel only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

                    builder.setMessage(R.string.ads_refreshing_wifi);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            sync();
                            Toast.makeText(getContext(), getString(R.string.ads_refreshing), Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    sync();
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    Toast.makeText(getContext(), getString(R.string.ads_refreshing), Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                // resumeScroll acts only if scrolling was paused, but the buttons are swapped here
                // either way.
                resumeScroll();
                v.findViewById(R.id.pause_btn).setVisibility(View.VISIBLE);
                v.findViewById(R.id.play_btn).setVisibility(View.INVISIBLE);
            }
        });

        v.findViewById(R.id.pause_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                pauseScroll();
                v.findViewById(R.id.pause_btn).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            }
        });

        // The play and pause buttons are shown only when auto-scroll is allowed; otherwise they
        // are removed from the layout.
        if (HoneyShareApplication.canAdvertsAutoScroll()) {
            v.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            v.findViewById(R.id.pause_btn).setVisibility(View.VISIBLE);
        }
        else {
            v.findViewById(R.id.play_btn).setVisibility(View.GONE);
            v.findViewById(R.id.pause_btn).setVisibility(View.GONE);
        }

        v.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Refreshes the location, cancels any running sync for the account on the com.honeyshare.data
     * authority, then requests one immediate sync with empty extras; when a SyncComplete broadcast
     * arrives, the receiver registered in onResume reloads the pager.
     */
    void sync() {
        ReceiverService.DoRefreshLocation();
        Account acc = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        ContentResolver.cancelSync(acc, "com.honeyshare.data");
        HoneyShareApplication.isRefreshing = true;
        final SyncRequest requestNow = new SyncRequest.Builder()
                .syncOnce()
                .setSyncAdapter(acc, "com.honeyshare.data")
                .setExtras(new Bundle())
                .build();
        ContentResolver.requestSync(requestNow);
    }

    /**
     * Turns auto-scroll back on and restarts the countdown, but leaves scrollPaused as it is, so a
     * paused pager still does not move.
     */
    public static void restartAnimation() {
        autoScroll = true;
        if (timerLong != null) {
            timerLong.cancel();
            timerLong.start();
        }
    }

    /**
     * Does nothing when there is no timer; otherwise it stops the countdown, sets both flags and
     * shows the play button.
     */
    public static void pauseScroll() {
        if (timerLong != null) {
            autoScroll = false;
            timerLong.cancel();
            scrollPaused = true;
            if (frag != null) {
                if (frag.view != null) {
                    frag.view.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    frag.view.findViewById(R.id.pause_btn).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Acts only when paused and a timer exists; it clears the pause and starts a full new
     * countdown.
     */
    public static void resumeScroll() {
        if (scrollPaused) {
            if (timerLong != null) {
                autoScroll = true;
                timerLong.cancel();
                timerLong.start();
                scrollPaused = false;
                if (frag != null) {
                    if (frag.view != null) {
                        frag.view.findViewById(R.id.pause_btn).setVisibility(View.VISIBLE);
                        frag.view.findViewById(R.id.play_btn).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Starts the countdown without touching the flags, so onFinish still obeys any pause.
     */
    public static void startScroll() {
        if (timerLong != null) {
            timerLong.start();
        }
    }

    /**
     * Loads the published adverts straight into the adapter's list, skipping updateData and
     * leaving the static advertInfos as it was, then rebuilds the pages and moves one page on.
     */
    public static void refreshAdvertsData() {
        if (frag != null) {
            ((AdsPagerAdapter) frag.vvp.getAdapter()).advertInfos = new ArrayList<>(frag.loadAdvertsInfo(NONE).values());
            frag.vvp.getAdapter().notifyDataSetChanged();
            frag.vvp.setCurrentItem(frag.vvp.getCurrentItem() + 1);
        }
    }

    /**
     * Switches the pager to adverts of the same type as the one asked for, then returns its page
     * near the middle of the loop. An id that is not stored keeps the list and gives page 0.
     */
    public int goToAdsNum(int id){
        Log.e(TAG, "goToAdsNum()");
        LinkedHashMap<Integer, AdvertInfo> allAdvertInfo = loadAdvertsInfo(ALL);
        // Index of the requested advert in the new list; if the id is missing it ends at the list
        // size.
        int loop = 0;
        if(allAdvertInfo != null && allAdvertInfo.containsKey(id)){
            String adsType = allAdvertInfo.get(id).adsType;
            if (adsType == null) {
                adsType = "NORMAL";
            }
            // PREMIUM adverts switch the pager to the DEMO filter and NORMAL ones to OWN; any
            // other type keeps the current list.
            if(adsType.equalsIgnoreCase("PREMIUM")) {
                advertInfos = new ArrayList<>(loadAdvertsInfo(DEMO).values());
                vvp.setCurrentItem(advertInfos.size()*100/2, true);
                ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);
            }
            else if(adsType.equalsIgnoreCase("NORMAL")){
                advertInfos = new ArrayList<>(loadAdvertsInfo(OWN).values());
                vvp.setCurrentItem(advertInfos.size()*100/2, true);
                ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);
            }
            for (AdvertInfo ai: advertInfos) {
                Log.d(TAG, "looking for : "+String.valueOf(id) +" : "+String.valueOf(ai.id));
                if(ai.id == id){
                    Log.d(TAG, "found : "+String.valueOf(id));
                    break;
                }
                loop++;
            }
            // With 6 adverts and the id at index 2 this gives 6*50+2 = 302, and getItem maps it
            // back to 302 % 6 = 2; a missing id gives 306, which shows index 0.
            return (advertInfos.size()*50 + loop);
        }
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeScroll();
        // Register a receiver to signal when the sync is complete
        mAdsSynchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(vvp != null) {
                    if(vvp.getAdapter() != null){
                        LinkedHashMap<Integer, AdvertInfo> ads = loadAdvertsInfo(NONE);
                        if (ads != null) {
                            advertInfos = new ArrayList<>(loadAdvertsInfo(NONE).values());
                            ((AdsPagerAdapter) vvp.getAdapter()).updateData(advertInfos);
                            pauseScroll();
                            resumeScroll();
                        }
                    }
                }
            }
        };
        HoneyShareApplication.registerOwnReceiver(getActivity(), mAdsSynchedReceiver, new IntentFilter("com.quameria.honeyshare.SyncComplete"));
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
        if(timerLong != null){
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
        // Broadcast receiver no longer required.
        getActivity().unregisterReceiver(mAdsSynchedReceiver);
        pauseScroll();
    }

    /**
     * Queries adverts not marked deleted, sorted by the viewed column, and keys them by id in that
     * order; a repeated id keeps its first position but the last row's data. Returns null when no
     * cursor comes back, and otherwise a map holding only the adverts that pass the filter. When
     * nothing is stored, it also requests the same one-off sync as sync(), but without refreshing
     * the location.
     */
    public LinkedHashMap<Integer, AdvertInfo> loadAdvertsInfo(int type){
        LinkedHashMap<Integer, AdvertInfo> adverts = new LinkedHashMap<>();

        LinkedHashMap<Integer, AdvertInfo> useableAdverts = null;

        ContentResolver cr = HoneyShareApplication.getContext().getContentResolver();
        final Cursor cursor = cr.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL, "deleted != ?", new String[]{"Y"}, "viewed");
        if (cursor == null) {
            return null;
        }
        else {
            boolean gotMore = cursor.moveToFirst();
            while (gotMore) {
                AdvertInfo advert = AdvertInfo.fillFromCursor(cursor);
                adverts.put(advert.id, advert);
                gotMore = cursor.moveToNext();
            }
            cursor.close();

            useableAdverts = new LinkedHashMap<>();
            if (adverts == null) {
                Log.d(TAG, "No ads loaded adverts from file");
            }
            else if(adverts.size() == 0) {
                Account acc = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
                ContentResolver.cancelSync(acc, "com.honeyshare.data");
                HoneyShareApplication.isRefreshing = true;
                final SyncRequest requestNow = new SyncRequest.Builder()
                        .syncOnce()
                        .setSyncAdapter(acc, "com.honeyshare.data")
                        .setExtras(new Bundle())
                        .build();
                ContentResolver.requestSync(requestNow);
            }
            else {
                Log.d(TAG, "Loaded "+adverts.size()+" adverts from file");
                for (Map.Entry<Integer, AdvertInfo> entry : adverts.entrySet()) {
                    if (advertIsReady(entry.getValue().id)) {
                        switch (type) {
                            case NONE:
                                if(entry.getValue().state.equalsIgnoreCase("published")) {
                                    useableAdverts.put(entry.getKey(), entry.getValue());
                                }
                                break;
                            case OWN:
                                // An advert with no type counts as NORMAL, as in goToAdsNum.
                                if(entry.getValue().adsType == null || entry.getValue().adsType.equalsIgnoreCase("NORMAL")) {
                                    useableAdverts.put(entry.getKey(), entry.getValue());
                                }
                                break;
                            case DEMO:
                                // Putting the constant first means an advert with no type simply
                                // fails this test.
                                if("PREMIUM".equalsIgnoreCase(entry.getValue().adsType)) {
                                    useableAdverts.put(entry.getKey(), entry.getValue());
                                }
                                break;
                            default:
                                useableAdverts.put(entry.getKey(), entry.getValue());
                                break;
                        }//switch(type)
                    }//if
                }//for
            }

            if (useableAdverts != null) {
                Log.d(TAG, "Loaded "+useableAdverts.size()+" useable adverts from file");
            }
        }

        return useableAdverts;
    }

    private boolean advertIsReady(int id) {
        // TODO : check advert files exist
        return true;
    }

    /**
     * The page leaving the screen keeps its full size and opacity. The page coming in fades in, is
     * offset along Y by the page width times its position, and grows from 75% scale as it arrives.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1f) { // [-Infinity,-1)
                view.setAlpha(0f);

            } else if (position <= 0f) { // [-1,0]
                view.setAlpha(1f);
                view.setTranslationY(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1f) { // (0,1]

                view.setAlpha(1f - position);

                view.setTranslationY(pageWidth * -position);

                // At position 0.5 this gives 0.75 + 0.25 * 0.5 = 0.875, with the alpha set to 0.5
                // above.
                float scaleFactor = MIN_SCALE
                        + (1f - MIN_SCALE) * (1f - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * Builds each page's fragment from its own list reference; because getItemPosition returns
     * POSITION_NONE, every notifyDataSetChanged throws away the pages and builds them again.
     */
    class AdsPagerAdapter extends FragmentStatePagerAdapter {
        private List<AdvertInfo> advertInfos;
        /**
         * The animation step runs only when a page past 0 has been selected and adaptor was
         * already assigned before this constructor ran.
         */
        public AdsPagerAdapter(FragmentManager fm, List<AdvertInfo> advertInfos) {

            super(fm);
            if (advertInfos != null) {
                this.advertInfos = advertInfos;
                notifyDataSetChanged();
                if (frag != null) {
                    if (currentPos > 0) {
                        if (adaptor != null) {
                            AdsFragment fragment = (AdsFragment) instantiateItem(vvp, currentPos);
                            fragment.startAnimation();
                        }
                    }
                }
            }
        }

        /**
         * Replaces the list, rebuilds the pages, and restarts the animation of the current page
         * when currentPos is above 0.
         */
        public void updateData(List<AdvertInfo> adInfos) {
            this.advertInfos = adInfos;
            notifyDataSetChanged();
            if (frag != null) {
                if (currentPos > 0) {
                    if (adaptor != null) {
                        AdsFragment fragment = (AdsFragment) instantiateItem(vvp, currentPos);
                        fragment.startAnimation();
                    }
                }
            }
        }

        /**
         * Maps the page onto the list with a modulo, e.g. page 151 with 3 adverts shows index 1; a
         * negative id or an empty list gives NoAdsFragment.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (advertInfos != null && advertInfos.size() != 0) {
                position = position % advertInfos.size(); //infinite looping
                if(advertInfos.get(position).id < 0) {
                    fragment = NoAdsFragment.newInstance();
                }
                else {
                    fragment = AdsFragment.newInstance(
                            advertInfos.get(position).id,
                            advertInfos.get(position).name,
                            advertInfos.get(position).adsType,
                            advertInfos.get(position).state, false);
                }
            }
            else {
                fragment = NoAdsFragment.newInstance();
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // With zero or one advert there is a single page and no looping; with more, there are
            // size*100 pages, e.g. 400 for 4 adverts.
            return advertInfos.size() > 1 ? advertInfos.size() * 100 : 1;
        }
    }
}
