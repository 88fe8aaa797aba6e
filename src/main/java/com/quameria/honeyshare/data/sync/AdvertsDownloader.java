/*
 * Synchronises the local adverts table with the backend. Start stores the context and token in
 * static fields and, for a valid token, runs processDownload on a new instance. processDownload
 * sends the id and published date of the rows matching deleted != 'Y', plus a position, to the
 * synchronizeAds endpoint, then blocks in wait(). The reply arrives in processAdsResults, which
 * flags removed adverts, downloads and saves new ones, purges flagged rows with their image files,
 * then calls notify() to release the waiting thread. Both methods synchronise on the same
 * instance, so the wait/notify pair hands control between them.
 */
package com.quameria.honeyshare.data.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.content.HSDataContract.Adverts;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.data.weather.Weather;

import java.io.File;

public class AdvertsDownloader  {

    private static final String TAG = "AdvertsDownloader";

    /**
     * Static so that Start can pass the context and token to the instance it creates;
     * processAdsResults relies on mContentResolver having been set by processDownload first.
     */
    private static Context mContext;
    private static String mAuthToken;
    private static ContentResolver mContentResolver;

    /**
     * Runs an adverts synchronisation if the token is valid and
     * returns whether it completed.
     */
    public static boolean Start(Context context, String authToken) {

        mContext = context;
        mAuthToken = authToken;
        boolean result = false;

        // Each call gets its own instance and so its own monitor for the wait/notify handshake,
        // while the static fields are shared by every run.
        AdvertsDownloader me = new AdvertsDownloader();
        if (HoneyShareApplication.isValidToken(authToken))
            result = me.processDownload();

        return result;
    }

    /**
     * Performs the actual synchronisation operation, must be called
     * from a background thread
     */
    protected synchronized boolean processDownload() {

        try {

            mContentResolver = mContext.getContentResolver();

            // Rows come back in ascending advert_id order; the item array is sized from getCount()
            // and filled one row per loop pass.
            Cursor c = mContentResolver.query(Adverts.CONTENT_URI, Adverts.PROJECTION_ALL, "deleted != ?", new String[] { "Y" }, "advert_id ASC");
            // Stays empty when the query yields no cursor or no rows, so the request still goes
            // out with an empty list.
            SyncAdsItem[] items = {};

            if (c != null && c.moveToFirst()) {

                items = new SyncAdsItem[c.getCount()];

                int index = 0;
                while (true) {
                    SyncAdsItem item = new SyncAdsItem();
                    item.adsId = c.getInt(c.getColumnIndex("advert_id"));
                    item.publishedDate = c.getString(c.getColumnIndex("published_date"));
					c.getString(c.getColumnIndex("ads_type"));
                    items[index++] = item;
                    if (!c.moveToNext())
                        break;
                }

                c.close();
            }

            SyncAdsDataInput input = new SyncAdsDataInput();
            input.synchronizeAdsItemList = items;
            input.userToken = mAuthToken;

            Weather w = OpenWeatherMap.getWeather();
            if (w!=null) {
                String gps = String.valueOf(w.location.getLatitude()) + "," + String.valueOf(w.location.getLongitude());

                // A reading of latitude 0 and longitude -180 is treated as no position, the same
                // as a null weather result.
                if (w.location.getLatitude() == 0 && w.location.getLongitude() == -180)
                    input.gps="3.0991824, 101.5912052"; // if error then set default position
                else
                    input.gps = gps;
            } else input.gps="3.0991824, 101.5912052"; // if error then set default position

                Gson gson = new GsonBuilder().create();
            // Gson uses the field names of SyncAdsDataInput as JSON keys, giving for example
            // {"userToken":...,"gps":"lat,lon","synchronizeAdsItemList":[{"adsId":5,"publishedDate":...}]}.
            String inputData = gson.toJson(input);
            byte[] bytes;
            try {
                bytes = inputData.getBytes("UTF8");
            } catch (Exception ex) {
                return false;
            }

            try {
                Log.e(TAG, "AdvertsDownloader has started downloading adverts");
                // The callback enters processAdsResults, which is synchronized on this instance,
                // so it can only run once wait() below releases the monitor held here.
                DataHandler.SendRequestToBackend("synchronizeAds/", new String(bytes), new DataHandler.BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data) {
                        processAdsResults(data);
                    }

                });
            } catch (Exception ex) {
                Log.e(TAG, "Error reading from network: " + ex.toString());
                return false;
            }

            // released by notify() at the end of processAdsResults
            wait();

        } catch (InterruptedException ex) {
        }

        // An InterruptedException from wait() is caught with no action, so this line and the true
        // result are reached in that case as well.
        Log.e(TAG, "AdvertsDownloader has finished downloading adverts");
        return true;
    }

    private synchronized void processAdsResults(String json) {

        // Convert JSON to Data Objects
        Gson gson = new GsonBuilder().create();
        // A reply that is not JSON leaves adsData null, so the steps below are skipped and notify()
        // still wakes processDownload.
        SyncAdsDataOutput adsData = null;
        try {
            adsData = gson.fromJson(json, SyncAdsDataOutput.class);
        } catch (JsonParseException ex) {
            Log.e(TAG, "Sync Error: " + ex.getMessage());
        }
        boolean changed = false;

        try {
            ContentValues mrcv = new ContentValues();
            mrcv.put("deleted", "Y");
            // Each removed id only gets deleted set to Y here; the row and its files go in the
            // tidy-up step. A null adsData or removeAds throws inside this try and skips the whole
            // step without logging.
            for (int x = 0; x < adsData.removeAds.length; x++) {
                try {
                    mContentResolver.update(Adverts.CONTENT_URI, mrcv, "advert_id=?", new String[]{adsData.removeAds[x]});
                    changed = true;
                } catch (Exception ex) {
                }
            }

        } catch (Exception e) {
        }


        // -----------------------------------------------------------
        // Create new ads
        // -----------------------------------------------------------

        try {

            Cursor cur = mContentResolver.query(Adverts.CONTENT_URI, Adverts.PROJECTION_ALL, null, null, null);

            if (cur != null) {
                cur.getCount();
            }
            cur.close();

            for (int x = 0; x < adsData.newAds.length; x++) {

                // For id 42 with a backgroundImage ending in .JPG, the lowercase check gives
                // fnAdvert img_42-advert.jpg; the logo extension is chosen on its own, so a PNG
                // logo gives img_42-logo.png.
                String fnBase = "img_" + String.valueOf(adsData.newAds[x].id) + "-";
                String fnAdvert, fnLogo;

                String ext = ".png"; // default is png
                if (adsData.newAds[x].backgroundImage.toLowerCase().contains("jpg"))
                    ext = ".jpg";

                fnAdvert = fnBase + "advert" + ext;
                boolean thisOneOk = DataHandler.DownloadImage(adsData.newAds[x].backgroundImage, fnAdvert);

                if (adsData.newAds[x].companyLogoFile.toLowerCase().contains("jpg"))
                    ext = ".jpg";
                else
                    ext = ".png";

                fnLogo = fnBase + "logo" + ext;
                // The logo is fetched only if the background image downloaded, and the advert is
                // saved only when both succeeded, so a partly downloaded advert is not stored.
                if (thisOneOk)
                    thisOneOk = DataHandler.DownloadImage(adsData.newAds[x].companyLogoFile, fnLogo);

                if (thisOneOk) {

                    adsData.newAds[x].companyLogoFile = fnLogo;
                    // The remote URL is copied to backgroundImageURL before backgroundImage is
                    // overwritten with the local file name.
                    adsData.newAds[x].backgroundImageURL = adsData.newAds[x].backgroundImage;
                    adsData.newAds[x].backgroundImage = fnAdvert;
                    adsData.newAds[x].viewed = "N";
                    adsData.newAds[x].save();

                    changed = true;

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Sync Error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // -----------------------------
        // Delete and tidy up file system
        // -----------------------------
        try {

            String path = (HoneyShareApplication.getContext().getFilesDir().getPath());

            // Matches rows flagged in this run as well as any flagged by earlier runs.
            Cursor delCursor = mContentResolver.query(Adverts.CONTENT_URI, Adverts.PROJECTION_ALL, "deleted = ?", new String[]{"Y"}, null);

            if (delCursor != null && delCursor.getCount()>0) {
                delCursor.moveToFirst();
                for (int x=0; x<delCursor.getCount(); x++) {

                    try {
                        // Any exception for one row, including a missing advert, is logged and the
                        // loop still advances to the next row.
                        AdvertInfo ai = AdvertInfo.getAdvert(delCursor.getInt(delCursor.getColumnIndex("advert_id")));

                        // remove from table
                        mContentResolver.delete(Adverts.CONTENT_URI, "advert_id=?", new String[]{String.valueOf(ai.id)});

                        // remove advert image (if any)
                        File f = new File(path, ai.backgroundImage);
                        // Image names are resolved against the app's files directory; a missing
                        // file is skipped.
                        if (f != null && f.exists())
                            f.delete();

                        // remove logo image (if any)
                        f = new File(path, ai.companyLogoFile);
                        if (f != null && f.exists())
                            f.delete();

                        changed = true;

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                    delCursor.moveToNext();
                }
                delCursor.close();
            }
        } catch (Exception ex) {
        }

        // notify() wakes processDownload, but it can only resume after this synchronized method
        // returns, so the broadcast below is sent first.
        notify();

        // The broadcast goes out only if some advert was flagged, saved or purged in this run.
        if (changed)
            HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.SyncComplete"));
    }

    /**
     * Serialised by Gson into the request body, so renaming a field changes the JSON key the
     * backend receives.
     */
    static class SyncAdsDataInput {
        public String userToken;
        public String gps;
        public SyncAdsItem[] synchronizeAdsItemList;
    }

    /**
     * Filled by Gson from the reply; a field stays null when its key is absent, and each newAds
     * entry is an AdvertInfo that is saved directly after its images download.
     */
    static class SyncAdsDataOutput {
        AdvertInfo[] newAds;
        String[] removeAds;
    }

    static class SyncAdsItem {
        public int adsId;
        public String publishedDate;
    }


}
