/*
 * Creates the schema for a new install and migrates older databases to version 8, mostly by
 * dropping and recreating tables, which discards their rows. An upgrade from before version 5 also
 * signs the user out: it removes the stored account, clears the auth token held in three places
 * and stores loggedIn as false.
 */
package com.quameria.honeyshare.data.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.sync.HSSyncService;

public class HSDataOpenHelper extends SQLiteOpenHelper {

	private static final String NAME = DbSchema.DB_NAME ;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static final int VERSION = 8;
	private Context mContext;
    private static int DONE = 0;
	public HSDataOpenHelper(Context context) {
		super(context, NAME, null, VERSION);
        mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbSchema.DDL_CREATE_TBL_ADVERTS);
        db.execSQL(DbSchema.DDL_CREATE_TBL_SOCIAL);
		db.execSQL(DbSchema.DDL_CREATE_TBL_BANNERS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
		Log.e("Honeydata", "old : " + old_version + " ; new : " + new_version);

        // Example, old 4 to new 8: the account is removed, adverts and social are rebuilt, banners
        // is created, and the 7-to-8 branch is skipped.
        if(old_version < 8) {
            if(old_version < 5 && new_version >= 5) {
                RemoveAccount();
            }

            if (old_version < 5 && new_version >= 5) {
                db.execSQL(DbSchema.DDL_DROP_TBL_ADVERTS);
                db.execSQL(DbSchema.DDL_DROP_TBL_SOCIAL);
                db.execSQL(DbSchema.DDL_CREATE_TBL_ADVERTS);
                db.execSQL(DbSchema.DDL_CREATE_TBL_SOCIAL);
            }
            // A version 5 database keeps its adverts and loses only its social rows; the block
            // below then gives it a banners table.
            if (old_version == 5 && new_version >= 6) {
                db.execSQL(DbSchema.DDL_DROP_TBL_SOCIAL);
                db.execSQL(DbSchema.DDL_CREATE_TBL_SOCIAL);
            }

            {
                if(old_version < 7 && new_version >= 7) {
                    db.execSQL(DbSchema.DDL_CREATE_TBL_BANNERS);
                }

                // Only an exact 7 to 8 step rebuilds banners; a database from 6 already got a
                // fresh banners table just above.
                if (old_version == 7 && new_version == 8) {
                    db.execSQL(DbSchema.DDL_DROP_TBL_BANNERS);
                    db.execSQL(DbSchema.DDL_CREATE_TBL_BANNERS);
                }
            }
        }
	}

	/**
	 * Removes only the first account of the app's type. removeAccount gets no callback, so the
	 * removal runs asynchronously while the token clearing below goes ahead.
	 */
	public void RemoveAccount() {
		AccountManager am = AccountManager.get(HoneyShareApplication.getContext());
		Account[] accounts = am.getAccountsByType(HSLoginActivity.ACCOUNT_TYPE);
		// Remove the first account of the honeyshare type, if one is present
		if(accounts != null && accounts.length > 0){
			Account account = accounts[0];
			am.removeAccount(account, null, null);
			Log.e("honeyData","account removed");
		}
		HSSyncService.isValidToken = false;
		HSData.setAuthToken(null);
		HoneyShareApplication.mAuthToken = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously, so the flag is stored before the upgrade continues.
        preferences.edit().putBoolean("loggedIn",false).commit();
	}

}
