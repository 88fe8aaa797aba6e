package com.quameria.honeyshare.sharing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.content.HSDataContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Records shares in the Social table, keyed by a "yyyy.MM.dd" day string. The resolver is static
 * and set only by the constructor, so an instance must exist before any query runs.
 */
public final class ShareTracking {
    private static ContentResolver mContentResolver = null;
    private static Context mContext = null;
    private static String TAG ="ShareTracking";


    //Initialization - clears unused data from previous days
    public ShareTracking() {
        mContext = HoneyShareApplication.getContext();
        mContentResolver = mContext.getContentResolver();
        // Zero-padded, year-first fields make string order match day order, so "shared_on < today"
        // picks exactly the earlier days.
        String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance(
                ).getTime());
        // Only rows from earlier days are removed. Today's rows stay, so the daily checks below
        // keep working.
        int deletedRows = mContentResolver.delete(HSDataContract.Social.CONTENT_URI,"shared_on< ?", new String[]{formattedDate});
        Log.e(TAG,"Deleted " + String.valueOf( deletedRows ) + " shared records from the Social table");
    }

    /**
     * See if a set of shared platforms contains the target platform
     *
     * @param platform_id      = the desired share to check
     * @param sharedPlatforms = an array of platform shared with the relevant advert
     * @return true if found, false if not
     */
    public boolean platformsContains(int platform_id, int[] sharedPlatforms) {
        // Linear scan. An empty array gives false.
        boolean retval = false;
        for (int platform : sharedPlatforms) {
            if (platform == platform_id) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * See if an advertisement has been shared to a particular platform today
     *
     * @param advert_id       = the advert to check
     * @param platform_id      = the desired platform
     * @return true if found, false if not
     */
    public boolean platformsContains(int platform_id, int advert_id) {

        //Get all platforms shared to a given advert
        int[] sharedPlatforms = getPlatformsShared(advert_id);

        //return if the share is found
        return platformsContains(platform_id, sharedPlatforms);
    }

    /**
     * Gets all of the platforms that we've shared too
     *
     * @param advertId = the relevant advertisement
     * @return an integer array of the platforms shared to
     */
    public int[] getPlatformsShared(int advertId) {
        Cursor c;
        int[] shares;
        //Get todays date
        String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance()
                                                                                 .getTime());

        // Get any shares of this advert from the database which were created today.
        c = mContentResolver.query(
                HSDataContract.Social.CONTENT_URI,
                HSDataContract.Social.PROJECTION_ALL,
                "shared_on = ? AND advert_id = ?",
                new String[]{
                        formattedDate,
                        String.valueOf(advertId)
                },
                null
        );
        // Both a null cursor and zero rows fall through to the empty array, so callers never get
        // null.
        if (c != null && c.getCount() != 0) {
            shares = new int[c.getCount()];
            for (int i = 0; i < c.getCount(); i++) {
                // If the cursor runs short, the slot gets -1 so the array length still equals the
                // row count.
                if (!c.moveToNext()) {
                    shares[i] = -1;
                } else {
                    shares[i] = c.getInt(c.getColumnIndex("platform"));
                }
            }

        } else {
            shares = new int[0];
        }
        if (c != null)
            c.close();

        String str =" ";
        for (int i : shares) {
            str += "[" +String.valueOf(i) +"]";
        }
        Log.i(TAG,"Shared ADiD:"+advertId+" platform -> "+str);
        return shares;
    }


    /**
     * Checks to see whether an advert is sharable or not - returns false if we have shared
     * MaxSharesTotalPerDay or given platform has already received a share for the given advertId
     * @param advertId - the relevant advertisement
     * @param platform - the platform to share to
     * @param maxSharesPerDay - the maximum bumber of shares available per day
     * @return whether the advert is sharable
     */
    public boolean isAdvertSharable(int advertId, int platform, int maxSharesPerDay) {

        boolean retval = false;
        String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance(
        ).getTime());
        // Stays null when the daily limit is already reached, because the platform query is then
        // skipped.
        Cursor cursor = null;
        //make sure we haven't shared too much
        if (getTotalSharesToday() < maxSharesPerDay){
            //If we can share
            // make sure we haven't shared to this platform
            cursor = mContentResolver.query(
                    HSDataContract.Social.CONTENT_URI,
                    HSDataContract.Social.PROJECTION_ALL,
                    "shared_on = ? AND advert_id = ? AND platform = ? ",
                    new String[]{
                            formattedDate,
                            String.valueOf(advertId),
                            String.valueOf(platform)
                    },
                    null
            );
            //If we can share
            if ( cursor == null || cursor.getCount() == 0)
                retval = true;
        }

        //Release the cursor
        if(cursor!=null)
            cursor.close();
        Log.i(TAG,"Sharable -> "+ retval);
        return retval;
    }

    /**
     *
     * @return - the total number of shares since the start of the day
     */
    public int getTotalSharesToday(){
        int retval = 0;
        Cursor cursor = null;

        String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance(
        ).getTime());
        // Counts every row dated today, across all adverts and platforms.
        cursor = mContentResolver.query(
                HSDataContract.Social.CONTENT_URI,
                HSDataContract.Social.PROJECTION_ALL,
                "shared_on = ?",
                new String[]{
                        formattedDate
                },
                null
        );
        // A null cursor counts as zero shares.
        if ( cursor != null) {
            retval = cursor.getCount();
            cursor.close();
        }
        else
            retval = 0;
        return retval;
    }

    /**
     * Checks whether the share coin can still be shown for an advert
     *
     * @param advertId        - the relevant advertisement
     * @param channelCount    - the number of platforms available to share to
     * @param maxSharesPerDay - the maximum number of shares allowed per day
     * @return true if the daily limit isn't reached and not every platform has been shared to
     */
    public boolean canShowCoin(int advertId,int channelCount,int maxSharesPerDay) {
        boolean retvalue = false;

        if (getTotalSharesToday() < maxSharesPerDay) {
            int[] shares = getPlatformsShared(advertId);
            // This compares row count, not distinct platforms. For example, channelCount 3 with
            // shares [1, 2] gives true, and a third row gives false.
            retvalue = shares.length < channelCount;
        }
        return retvalue;
    }


    /**
     * Attempts to register a new social share with the social table
     *
     * @param advert_id       = The advert being shared
     * @param platform        = the platform to share through
     * @param maxSharesPerDay - the maximum number of shares allowed
     * @return true if successful, false if the advert isn't sharable.
     */
    public boolean addShare(int advert_id, int platform, int maxSharesPerDay) {
        boolean retval = false;
        // The row is written only when both the daily limit and the per-platform check pass.
        // Otherwise nothing is inserted and false is returned.
        if (isAdvertSharable(advert_id,platform,maxSharesPerDay)){
            ContentValues cv = new ContentValues();
            //Write the row
            String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance(
                    ).getTime());
            cv.put("advert_id", advert_id);
            cv.put("platform", platform);
            cv.put("shared_on", formattedDate);
            mContentResolver.insert(HSDataContract.Social.CONTENT_URI, cv);
            retval = true;

            Log.i(TAG,"Share Added -> adID: "+advert_id+" | platform: "+platform+" | Shared On: "+formattedDate);
        }
        return retval;
    }


    /**
     * Cancels a share from the database.
     *
     * @param advert_id  = the advert which was being shared
     * @param platform = the platform that was being shared to
     */
    public void cancelShare(int advert_id,int platform) {
        // The where clause has no date, so matching rows from any day are removed.
        mContentResolver.delete(
                HSDataContract.Social.CONTENT_URI,
                "advert_id =? AND platform =? ",
                new String[]{
                    String.valueOf(advert_id),
                    String.valueOf(platform)
                });

        Log.i(TAG,"Share Deleted -> adID: "+advert_id+" | platform: "+platform);
    }
}
