/*
 * Runs the app's background synchronisation. Each run starts a banner refresh in the background.
 * The advert sync proceeds on the first run in the process, after 43200 seconds since the last
 * sync, or when a refresh is forced. It then gets an account token, sends the held adverts and a
 * position to the server, and applies the reply: flagging removed adverts, downloading and saving
 * new ones, then deleting flagged rows and their image files. The sync thread polls the volatile
 * locked flag until the token callback or the network task clears it. Cancellation sets
 * cancelSync, which result processing checks between items.
 */
package com.quameria.honeyshare.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.data.weather.Weather;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Built once per process by HSSyncService; the framework calls onPerformSync on its own sync
 * thread.
 */
public class HSSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = "HSSyncAdapter";
    private final ContentResolver mContentResolver;
    private SyncResult mSyncResult;

    /**
     * Other Globals
     */

    private static long lastSync = -1;
    /**
     * Cleared on the main thread (in onPostExecute or the account manager callback) while the sync
     * thread polls it, hence volatile.
     */
    private volatile boolean locked = false;
    /**
     * Set by onSyncCanceled and consumed by processAdsResults, which resets it to false when it
     * stops early; nothing clears it at the start of a run.
     */
    private boolean cancelSync = false;
    /**
     * Static, so every instance shares the context of the most recently constructed adapter.
     */
    private static Context mContext;
    /**
     * Holds the last result of getAuthToken; it is set to null after an exception or when the
     * account manager returns an intent instead of a token.
     */
    private static String mAuthToken;

    public HSSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Returns only after the network sync has ended or been skipped, so the framework treats the
     * whole span as one running sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, final SyncResult syncResult) {
        mSyncResult = syncResult;

        // The banner refresh is not waited for, so it runs even when the throttle below skips the
        // advert sync.
        doAlwaysSync(syncResult);

        // The first call in a process always proceeds and only records the time.
        if (lastSync == -1) {
            lastSync = System.currentTimeMillis();
        } else {
            long ms = System.currentTimeMillis() - lastSync;
            Log.e(TAG, "Last sync was " + String.valueOf(ms/1000) + " seconds ago!!!!!!");
            // Example: a last sync 3600 seconds ago is below 43200, so the run is skipped unless
            // isRefreshing forces it.
            if (((ms / 1000) >= 43200) || HoneyShareApplication.isRefreshing) {
                lastSync = System.currentTimeMillis();
            } else {
                Log.e(TAG, "Not ready to sync yet: " + String.valueOf(ms/1000) + " => " + String.valueOf(43200));
                // Clearing the result reports the skipped run to the framework with no errors or
                // changes.
                syncResult.clear();
                return;
            }
        }

        /** Do the wifi check. */

        if (!HoneyShareApplication.isRefreshing && HoneyShareApplication.getDataUsage()) {
            // getDataUsage acts here as the wifi-only setting; a forced refresh bypasses this
            // check entirely.
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.getActiveNetworkInfo();
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A connecting wifi network counts as available; otherwise the run ends before the
            // token request, leaving isRefreshing and locked unchanged.
            if (!wifi.isConnectedOrConnecting()) {
                Log.e(TAG, "Cancelling Sync because Wifi only is selected and there is no Wifi connection!");
                return;
            }
        }

        // The force flag is consumed here, so the next run is throttled again.
        HoneyShareApplication.isRefreshing = false;

        final long startMillis = System.currentTimeMillis();
        Log.e(TAG, "Synchronisation started... ");

        // Must be set before getAuthToken, because its callback may clear the flag before the wait
        // loop begins.
        locked = true;
        getAuthToken(new AuthDone() {
            @Override
            public void authDone(final String authToken) {
                Log.i(TAG, "Beginning network synchronization");

                if (authToken != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // When isValidToken rejects the token, the task still completes and
                            // releases the lock without contacting the server.
                            if (HoneyShareApplication.isValidToken(authToken))
                                DoSync(authToken, syncResult);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            Log.i(TAG, "Network synchronization complete");
                            locked = false;
                            // Refreshing lastSync here makes the 43200-second window count from
                            // the end of the network sync.
                            lastSync = System.currentTimeMillis();
                        }

                    }.execute();
                } else {
                    Log.i(TAG, "Network synchronization failed because of an invalid authentication token");
                    locked = false;
                }
            }
        });

        // Block the sync thread until the asynchronous network sync has finished
        while (locked) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restoring the interrupt status lets the framework see the interruption; the
                // total-time log is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        }

        long totalTime = System.currentTimeMillis() - startMillis;
        Log.e(TAG, "Synchronisation complete after " + String.valueOf(totalTime/1000));
    }

    /**
     * Mirrors the server's banner list into the Banners table. An empty list deletes every row.
     * Otherwise, rows whose url matches no listed entry (compared case-insensitively) are deleted,
     * and each listed url without a row is downloaded and inserted.
     */
    private void doAlwaysSync(final SyncResult syncResult) {
        final Gson gson = new GsonBuilder().create();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.e(TAG, "doAlways synchronization has started...");

                Cursor c = null;
                String[] banners;

                String ret = DataHandler.HttpGETRequest("https://banners.example/HoneyShare/getBanner/");
                Log.e(TAG, "BANNERS: " + ret);

                // A null or empty reply leaves the table untouched; only a parsed JSON array, even
                // an empty one, changes it.
                if (ret != null && ret.length() > 0) {
                    banners = gson.fromJson(ret, String[].class);

                    if (banners != null) {
                        try {
                            /** Delete any extraneous banners. */
                            if (banners.length == 0) {
                                // The selection _id>0 matches every row with a positive id.
                                int numDeleted = mContentResolver.delete(HSDataContract.Banners.CONTENT_URI, "_id>0", null);
                                syncResult.stats.numDeletes += numDeleted;
                            } else {
                                c = mContentResolver.query(HSDataContract.Banners.CONTENT_URI, HSDataContract.Banners.PROJECTION_ALL, null, null, null);
                                if (c != null && c.getCount() > 0) {
                                    while (c.moveToNext()) {
                                        boolean found = false;
                                        String url = c.getString(c.getColumnIndex("url"));
                                        for (int i = 0; i < banners.length; i++) {
                                            if (banners[i].equalsIgnoreCase(url)) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            mContentResolver.delete(HSDataContract.Banners.CONTENT_URI, "url=?", new String[]{url});
                                            syncResult.stats.numDeletes += 1;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception occurred whilst processing banners for deletion... " + e.getMessage());
                        }

                        /** Process banners. */
                        if (banners.length > 0) {
                            for (int i = 0; i < banners.length; i++) {
                                try {
                                    c = mContentResolver.query(HSDataContract.Banners.CONTENT_URI, HSDataContract.Banners.PROJECTION_ALL, "url=?", new String[]{banners[i]}, null);
                                    // Only urls without a row are downloaded, so banners already
                                    // stored are not fetched again.
                                    if (c == null || (c != null && c.getCount() == 0)) {
                                        // Example: a url ending in /top.png gives the file name
                                        // top.png; a url with no slash gives lastIndexOf -1 and
                                        // keeps its whole text.
                                        int sIndex = banners[i].lastIndexOf('/');
                                        String filename = banners[i].substring(sIndex + 1);

                                        // The row is inserted only after the download succeeds, so
                                        // a failed download leaves no row and is attempted again
                                        // on the next run.
                                        if (DataHandler.DownloadImage(banners[i], filename)) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("url", banners[i]);
                                            cv.put("filename", filename);
                                            mContentResolver.insert(HSDataContract.Banners.CONTENT_URI, cv);
                                            syncResult.stats.numInserts = syncResult.stats.numInserts + 1;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception encountered processing banners... " + e.getMessage());
                                }

                                // Each per-url cursor is closed here, including after an exception
                                // in the try.
                                if (c != null)
                                    c.close();
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.i(TAG, "doAlways synchronization complete");
            }
        }.execute();
    }

    /**
     * Resets every advert flagged Y back to N, so rows that processAdsResults flagged but had not
     * yet deleted are kept, then broadcasts SyncComplete so listeners can reload.
     */
    @Override
    public void onSyncCanceled() {
        cancelSync = true;

        ContentValues mrcv = new ContentValues();
        mrcv.put("deleted", "N");
        mContentResolver.update(HSDataContract.Adverts.CONTENT_URI, mrcv, "deleted=?", new String[]{"Y"});

        HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.SyncComplete"));
    }

    /**
     * Builds the request from every advert not flagged deleted, ordered by advert_id, adds the
     * token and a position, posts it to synchronizeAds/ and hands the reply to processAdsResults;
     * any exception from either is counted as an I/O error.
     */
    private void DoSync(String authToken, SyncResult syncResult) {
        Cursor c = mContentResolver.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL, "deleted != ?", new String[]{"Y"}, "advert_id ASC");

        SyncAdsItem[] sai = new SyncAdsItem[0];
        int idx = 0;

        if (c != null && c.moveToFirst()) {
            // The array is sized from the row count so each row fills one slot; with no rows an
            // empty array is sent.
            sai = new SyncAdsItem[c.getCount()];

            do {
                SyncAdsItem s = new SyncAdsItem();

                s.adsId = c.getInt(c.getColumnIndex("advert_id"));
                s.publishedDate = c.getString(c.getColumnIndex("published_date"));
                c.getString(c.getColumnIndex("ads_type"));

                sai[idx++] = s;
            } while (c.moveToNext());

            c.close();
        }

        SyncAdsDataInput sdi = new SyncAdsDataInput();
        sdi.synchronizeAdsItemList = sai;
        sdi.userToken = authToken;

        // The position comes from the last weather result; with no result, the same fixed position
        // as the error case below is sent.
        Weather w = OpenWeatherMap.getWeather();

        if (w != null) {
            // Example: latitude 51.5 and longitude -0.12 give "51.5,-0.12", with no space after
            // the comma.
            String gps = String.valueOf(w.location.getLatitude()) + "," + String.valueOf(w.location.getLongitude());

            // If the weather location is the error position 0,-180, a fixed fallback position is
            // sent instead.
            if (w.location.getLatitude() == 0 && w.location.getLongitude() == -180)
                sdi.gps = "3.0991824, 101.5912052";
            else
                sdi.gps = gps;
        } else {
            sdi.gps = "3.0991824, 101.5912052";
        }

        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(sdi);

        byte[] output;
        try {
            // An encoding failure ends the run without recording any stat.
            output = json.getBytes("UTF8");
        } catch (Exception e) {
            return;
        }

        // The body carries the user's token, so only the position and the advert count are logged.
        Log.d(TAG, "gps: " + sdi.gps + ", adverts held: " + sai.length);

        try {
            String result = DataHandler.HttpRequest("synchronizeAds/", output);
            processAdsResults(result, syncResult);
        } catch (Exception e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Applies the reply in three phases. First it flags each removeAds id as deleted. Then it
     * downloads and saves each of newAds. Finally it deletes every flagged row along with its
     * image files. cancelSync is checked before each item and ends processing at once, and
     * SyncComplete is broadcast at the end if anything changed.
     */
    private void processAdsResults(String json, SyncResult syncResult) {
        if (cancelSync) {
            cancelSync = false;
            return;
        }

        boolean changed = false;

        Gson gson = new GsonBuilder().create();
        // A null reply gives a null sa, whose failures each phase's catch absorbs so the later
        // phases still run; malformed JSON throws out to DoSync's catch instead.
        SyncAdsDataOutput sa = gson.fromJson(json, SyncAdsDataOutput.class);

        /** Mark the no longer required advert records as deleted. */

        try {
            ContentValues mrcv = new ContentValues();
            // Rows are only flagged here; the third phase removes them, and onSyncCanceled can
            // restore them in between.
            mrcv.put("deleted", "Y");

            for (int i = 0; i < sa.removeAds.length; i++) {
                if (cancelSync) {
                    cancelSync = false;
                    return;
                }

                try {
                    mContentResolver.update(HSDataContract.Adverts.CONTENT_URI, mrcv, "advert_id=?", new String[]{sa.removeAds[i]});
                    syncResult.stats.numUpdates += 1;
                    changed = true;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        /** Process any new adverts and download the images. */

        try {
            int rows = 0;
            // The count includes flagged rows; zero rows marks a first load.
            Cursor cur = mContentResolver.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL, null, null, null);
            if (cur != null)
                rows = cur.getCount();
            cur.close();

            int loaded = 0;
            // Example: an empty table and 12 new adverts give loaded = 5, so an early SyncComplete
            // goes out after the advert at index 5 is handled. With 5 or fewer new adverts, loaded
            // stays 0 and no early broadcast is sent.
            if (rows == 0 && sa.newAds.length > 5)
                loaded = 5;

            for (int i = 0; i < sa.newAds.length; i++) {
                if (cancelSync) {
                    cancelSync = false;
                    return;
                }

                // Example: id 42 with a background url containing jpg gives img_42-advert.jpg; any
                // other url gives img_42-advert.png.
                String fnBase = "img_" + String.valueOf(sa.newAds[i].id) + "-";
                String ext = ".png";

                if (sa.newAds[i].backgroundImage.toLowerCase().contains("jpg")) ext = ".jpg";
                String fnAdvert = fnBase + "advert" + ext;
                boolean thisOneOk = DataHandler.DownloadImage(sa.newAds[i].backgroundImage, fnAdvert);

                if (sa.newAds[i].companyLogoFile.toLowerCase().contains("jpg"))
                    ext = ".jpg";
                else
                    ext = ".png";
                String fnLogo = fnBase + "logo" + ext;
                // The logo is fetched only if the background image succeeded, and the advert is
                // saved only if both succeeded.
                if (thisOneOk)
                    thisOneOk = DataHandler.DownloadImage(sa.newAds[i].companyLogoFile, fnLogo);

                if (thisOneOk) {
                    // Before saving, the file fields switch to the local names, the remote
                    // background url moves to backgroundImageURL, and viewed starts as N.
                    sa.newAds[i].companyLogoFile = fnLogo;
                    sa.newAds[i].backgroundImageURL = sa.newAds[i].backgroundImage;
                    sa.newAds[i].backgroundImage = fnAdvert;
                    sa.newAds[i].viewed = "N";
                    sa.newAds[i].save();

                    changed = true;
                    syncResult.stats.numInserts = syncResult.stats.numInserts + 1;
                }

                // On a first load, let the UI show the first adverts early
                if (loaded > 0 && i == loaded) {
                    HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.SyncComplete"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Sync Error: " + e.getMessage());
        }

        /** Delete the no longer required advert records and images. */

        try {
            // Files are removed from the app's files directory using the local names saved in the
            // second phase.
            String path = getContext().getFilesDir().getPath();
            Cursor auxCur = mContentResolver.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL, "deleted = ?", new String[]{"Y"}, null);

            if (auxCur != null && auxCur.getCount() > 0) {
                auxCur.moveToFirst();

                // Rows are walked by index with an explicit moveToNext, so a row that throws is
                // logged and skipped rather than ending the loop.
                for (int i = 0; i < auxCur.getCount(); i++) {
                    if (cancelSync) {
                        cancelSync = false;
                        return;
                    }

                    try {
                        AdvertInfo ai = AdvertInfo.getAdvert(auxCur.getInt(auxCur.getColumnIndex("advert_id")));
                        mContentResolver.delete(HSDataContract.Adverts.CONTENT_URI, "advert_id=?", new String[]{String.valueOf(ai.id)});
                        syncResult.stats.numDeletes += 1;

                        File file = new File(path, ai.backgroundImage);
                        if (file != null && file.exists())
                            file.delete();
                        file = new File(path, ai.companyLogoFile);
                        if (file != null && file.exists())
                            file.delete();

                        changed = true;
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }

                    auxCur.moveToNext();
                }

                auxCur.close();
            }
        } catch (Exception e) {
        }

        // Sent only if a row was flagged, saved or deleted; a run stopped by cancelSync returns
        // before reaching this.
        if (changed) {
            HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.SyncComplete"));
        }
    }

    /**
     * Example: adId 7 and prefix logo give img_7_logo.png; that name is returned even when writing
     * throws.
     */
    private String saveBitmapAsPNG(int adId, String prefix, Bitmap img) {
        String fileName = "img_" + String.valueOf(adId) + "_" + prefix + ".png";

        try {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(fileName));
            img.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Passes the callback null when there is no account, when the future throws, or when the
     * result holds an intent for user input; otherwise it passes KEY_AUTHTOKEN. The handler
     * argument is null, so the callback runs on the main thread, which is why onPerformSync polls
     * locked instead of blocking.
     */
    private void getAuthToken(final AuthDone authDoneCallback) {
        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        if (account == null) {
            authDoneCallback.authDone(null);
        } else {
            AccountManager.get(mContext).getAuthToken(account, HSLoginActivity.ACCOUNT_TYPE, null, true, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    Bundle bnd = null;
                    try {
                        bnd = future.getResult();
                    } catch (Exception ex) {
                        mAuthToken = null;
                        authDoneCallback.authDone(mAuthToken);
                        return;
                    }

                    // If the future is not done or was cancelled, the previously stored mAuthToken
                    // is passed on unchanged.
                    if (future.isDone() && !future.isCancelled()) {
                        if (bnd.containsKey(AccountManager.KEY_INTENT)) {
                            mAuthToken = null;
                            authDoneCallback.authDone(mAuthToken);
                            return;
                        } else {
                            mAuthToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                        }
                    }

                    authDoneCallback.authDone(mAuthToken);
                }
            },
            null);
        }
    }

    public interface AuthDone {
        public void authDone(String authToken);
    }

    /**
     * Serialized by Gson as the synchronizeAds request body; the field names become the JSON keys.
     */
    class SyncAdsDataInput {
        public String userToken;
        public String gps;
        public SyncAdsItem[] synchronizeAdsItemList;
    }

    /**
     * One held advert as reported to the server: its id and published date.
     */
    class SyncAdsItem {
        public int adsId;
        public String publishedDate;
    }

    /**
     * Filled from the reply: adverts to add, and advert ids as strings to flag for removal.
     */
    class SyncAdsDataOutput {
        AdvertInfo[] newAds;
        String[] removeAds;
    }

}
