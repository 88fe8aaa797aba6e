package com.quameria.honeyshare.adverts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.sharing.SharePlatformActivity;
import com.quameria.honeyshare.sharing.ShareTracking;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * One advert page of the vertical pager: the advert's background image and company logo (files
 * the sync stored under getFilesDir), its name and slogan, a button for the details page and a
 * share button. A coin shows when sharing this advert can still earn points today.
 */
public class AdsFragment extends Fragment {

    private static final String ARG_ID = "AdID";
    private static final String ARG_NAME = "AdName";
    private static final String ARG_STATE = "AdState";

    /**
     * The share link, the same one HoneyShareApplication.shareAdvert builds; the advert id is
     * appended.
     */
    private static final String ADVERT_LINK = "https://www.app-host.example/HoneyShare/m/mobileAdsInfoLiveView/";

    /**
     * Set by the pager before it builds its pages. The first page that resumes animates once by
     * itself and clears it; later pages animate when the pager settles on them.
     */
    public static boolean isFirstPage = false;

    private int adsId;
    private String adsName;
    private String adsState;
    private Bitmap background;
    private View coin;

    /**
     * The view startAnimation animates; NoAdsFragment sets its own.
     */
    View content;

    /**
     * False while an activity opened from this page is showing, so the auto-scroll waits.
     */
    private boolean scrollable = true;

    public AdsFragment() {
        // Required empty public constructor
    }

    /**
     * adsType and the last flag are not needed by the page.
     */
    public static AdsFragment newInstance(int id, String name, String adsType, String state, boolean b) {
        AdsFragment fragment = new AdsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_NAME, name);
        args.putString(ARG_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_advert, container, false);
        if (getArguments() != null) {
            adsId = getArguments().getInt(ARG_ID);
            adsName = getArguments().getString(ARG_NAME);
            adsState = getArguments().getString(ARG_STATE);
        }
        content = v.findViewById(R.id.advert_content);
        coin = v.findViewById(R.id.advert_coin_txt);

        ((TextView) v.findViewById(R.id.advert_name_txt)).setText(adsName);
        AdvertInfo ai = AdvertInfo.getAdvert(adsId);
        if (ai != null) {
            ((TextView) v.findViewById(R.id.advert_slogan_txt)).setText(ai.slogan);
            // The sync stores the local file names of the downloaded images in these fields.
            File dir = getContext().getFilesDir();
            if (ai.backgroundImage != null) {
                background = BitmapFactory.decodeFile(new File(dir, ai.backgroundImage).getPath());
                ((ImageView) v.findViewById(R.id.advert_bg_img)).setImageBitmap(background);
            }
            if (ai.companyLogoFile != null) {
                Bitmap logo = BitmapFactory.decodeFile(new File(dir, ai.companyLogoFile).getPath());
                ((ImageView) v.findViewById(R.id.advert_logo_img)).setImageBitmap(logo);
            }
        }

        v.findViewById(R.id.advert_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AdsInfoWebActivity.class);
                intent.putExtra("AdID", adsId);
                intent.putExtra("AdName", adsName);
                intent.putExtra("AdState", adsState);
                intent.putExtra("AdImage", imageBytes());
                scrollable = false;
                startActivity(intent);
            }
        });

        v.findViewById(R.id.advert_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestShareData(true);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an activity opened here, so the auto-scroll may go on.
        scrollable = true;
        // Pages without a coin (NoAdsFragment) have no advert to ask about.
        if (coin != null) {
            requestShareData(false);
        }
        if (isFirstPage) {
            isFirstPage = false;
            startAnimation();
        }
    }

    /**
     * Fades the page's content in while it slides up from below.
     */
    public void startAnimation() {
        if (content != null) {
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new AlphaAnimation(0f, 1f));
            set.addAnimation(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f));
            set.setDuration(800);
            content.startAnimation(set);
        }
    }

    public boolean getScrollable() {
        return scrollable;
    }

    /**
     * Asks the backend for this advert's share data (getAdsShareData). The reply sets the coin,
     * and with share true opens SharePlatformActivity when canShare is "Y". An empty reply (a
     * failed request), or a page that has left its activity, changes nothing; offline nothing is
     * sent.
     */
    private void requestShareData(final boolean share) {
        final Gson gson = new GsonBuilder().create();
        DataHandler.SendRequestToBackend("getAdsShareData", gson.toJson(new ShareDataInput(String.valueOf(adsId))), new DataHandler.BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
                if (data.length() == 0 || getActivity() == null) {
                    return;
                }
                AdShareData shareData = gson.fromJson(data, AdShareData.class);
                if (shareData == null || shareData.shareablePlatform == null) {
                    return;
                }
                boolean canShare = "Y".equalsIgnoreCase(shareData.canShare);
                // Points are earned while today's limit is not reached and a platform is left.
                boolean forPoint = new ShareTracking().canShowCoin(adsId, shareData.shareablePlatform.length, 5);
                coin.setVisibility(canShare && forPoint ? View.VISIBLE : View.GONE);
                if (share && canShare) {
                    byte[] img = imageBytes();
                    Intent intent = new Intent(getActivity(), SharePlatformActivity.class);
                    intent.putExtra(Intent.EXTRA_SUBJECT, adsName);
                    intent.putExtra(Intent.EXTRA_TEXT, ADVERT_LINK + adsId);
                    intent.putExtra(Intent.EXTRA_STREAM, img);
                    intent.putExtra("weiboImg", img);
                    intent.putExtra("adsId", adsId);
                    intent.putExtra("ShareForPoint", forPoint ? 1 : 0);
                    intent.putExtra("SharePlatform", shareData.shareablePlatform);
                    scrollable = false;
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The background image as JPEG bytes, scaled down to at most 640 pixels wide so the extras
     * stay small; an empty array when there is no image.
     */
    private byte[] imageBytes() {
        if (background == null) {
            return new byte[0];
        }
        Bitmap bitmap = background;
        if (bitmap.getWidth() > 640) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 640, bitmap.getHeight() * 640 / bitmap.getWidth(), true);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    /**
     * Request body for getAdsShareData, serialised by Gson from the public fields.
     */
    private class ShareDataInput {
        public String userToken;
        public String adsId;

        public ShareDataInput(String adsId) {
            this.userToken = HoneyShareApplication.mAuthToken;
            this.adsId = adsId;
        }
    }
}
