/*
 * Serves the adverts, social and banners tables to other components through content URIs. Each
 * call passes its URI through one UriMatcher, which returns a list code for a table URI or an id
 * code for a table URI ending in a number. The code picks the table and, for id codes, adds an _id
 * condition taken from the last path segment. Writes notify observers on the changed URI unless
 * the calling thread is inside applyBatch, which runs all its operations in one transaction and
 * notifies once on the base URI.
 */
package com.quameria.honeyshare.data.content;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HSDataProvider extends ContentProvider {

	/**
	 * Match codes returned by URI_MATCHER; each CRUD method switches on them, and any other value
	 * reaches a default branch that throws IllegalArgumentException.
	 */
	private static final int ADVERT_LIST = 1;
	private static final int ADVERT_ID = 2;
    private static final int SOCIAL_LIST = 5;
    private static final int SOCIAL_ID = 6;
	private static final int BANNERS_LIST = 7;
	private static final int BANNERS_ID = 8;

	private static final UriMatcher URI_MATCHER;

	private HSDataOpenHelper mHelper = null;

	/**
	 * Per thread, so only provider calls made on the thread running applyBatch skip their own
	 * notifications; calls from other threads at the same time still notify.
	 */
	private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<Boolean>();

	static {
		// NO_MATCH makes any unregistered URI, including one with another authority, match as -1
		// and fall to the default branches.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		URI_MATCHER.addURI(HSDataContract.AUTHORITY, "adverts", ADVERT_LIST);
		// # matches only a numeric segment, so for id codes getLastPathSegment returns digits,
		// e.g. 12 for adverts/12.
		URI_MATCHER.addURI(HSDataContract.AUTHORITY, "adverts/#", ADVERT_ID);
        URI_MATCHER.addURI(HSDataContract.AUTHORITY, "social", SOCIAL_LIST);
        URI_MATCHER.addURI(HSDataContract.AUTHORITY, "social/#", SOCIAL_ID);
		URI_MATCHER.addURI(HSDataContract.AUTHORITY, "banners", BANNERS_LIST);
		URI_MATCHER.addURI(HSDataContract.AUTHORITY, "banners/#", BANNERS_ID);
	}

	@Override
	public boolean onCreate() {
		// The helper does not open the database here; the first getWritableDatabase or
		// getReadableDatabase call opens it and runs onCreate or onUpgrade if needed.
		mHelper = new HSDataOpenHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		doAnalytics(uri, "delete");

		SQLiteDatabase database = mHelper.getWritableDatabase();
		int delCount = 0;

		switch (URI_MATCHER.match(uri)) {
		case ADVERT_LIST:
			delCount = database.delete(DbSchema.TBL_ADVERTS, selection, selectionArgs);
			break;
		case ADVERT_ID:
			// The id goes into the SQL text while the caller's selection keeps its own
			// placeholders: adverts/12 with selection deleted = ? and args {N} deletes where _id =
			// 12 AND deleted = ?, binding N to the only placeholder.
			String idStr = uri.getLastPathSegment();
			String where = HSDataContract.Adverts._ID + " = " + idStr;
			if (!TextUtils.isEmpty(selection)) {
				where += " AND " + selection;
			}
			delCount = database.delete(DbSchema.TBL_ADVERTS, where, selectionArgs);
			break;
        case SOCIAL_LIST:
            delCount = database.delete(DbSchema.TBL_SOCIAL, selection, selectionArgs);
            break;
        case SOCIAL_ID:
            idStr = uri.getLastPathSegment();
            where = HSDataContract.Social._ID + " = " + idStr;
            if (!TextUtils.isEmpty(selection)) {
                where += " AND " + selection;
            }
            delCount = database.delete(DbSchema.TBL_SOCIAL, where, selectionArgs);
            break;
		case BANNERS_LIST:
			delCount = database.delete(DbSchema.TBL_BANNERS, selection, selectionArgs);
			break;
		case BANNERS_ID:
			idStr = uri.getLastPathSegment();
			where = HSDataContract.Banners._ID + " = " + idStr;
			if (!TextUtils.isEmpty(selection)) {
				where += " AND " + selection;
			}
			delCount = database.delete(DbSchema.TBL_BANNERS, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notify Observers of the change in data set
		if (delCount > 0 && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		// List codes yield the directory MIME type and id codes the single-item type; unknown URIs
		// throw instead of returning null.
		String mime = null;
		switch(URI_MATCHER.match(uri)) {
		case ADVERT_LIST:
			mime = HSDataContract.Adverts.CONTENT_TYPE;
			break;
		case ADVERT_ID:
			mime = HSDataContract.Adverts.CONTENT_ITEM_TYPE;
			break;
        case SOCIAL_LIST:
            mime = HSDataContract.Social.CONTENT_TYPE;
            break;
        case SOCIAL_ID:
            mime = HSDataContract.Social.CONTENT_ITEM_TYPE;
            break;
		case BANNERS_LIST:
			mime = HSDataContract.Banners.CONTENT_TYPE;
			break;
		case BANNERS_ID:
			mime = HSDataContract.Banners.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return mime;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		doAnalytics(uri, "insert");

		// Only table URIs accept inserts; an id URI such as adverts/12 throws here, before the
		// database is opened.
		if (URI_MATCHER.match(uri) != ADVERT_LIST && URI_MATCHER.match(uri) != SOCIAL_LIST && URI_MATCHER.match(uri) != BANNERS_LIST) {
			throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
		}

		SQLiteDatabase database = mHelper.getWritableDatabase();
		long id = 0;
		Uri retUri;
		switch (URI_MATCHER.match(uri)) {
		case ADVERT_LIST:
			// With CONFLICT_REPLACE, an advert whose advert_id is already stored deletes the old
			// row, and the new row gets a new _id, which goes into the returned URI.
			id = database.insertWithOnConflict(DbSchema.TBL_ADVERTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			retUri = getUriForId(id, uri);
			break;
        case SOCIAL_LIST:
            id = database.insertWithOnConflict(DbSchema.TBL_SOCIAL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            retUri = getUriForId(id, uri);
            break;
		case BANNERS_LIST:
			id = database.insertWithOnConflict(DbSchema.TBL_BANNERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			retUri = getUriForId(id, uri);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
		}

		return retUri;
	}

	private Uri getUriForId(long id, Uri uri) {
		if (id > 0) {
			Uri itemUri = ContentUris.withAppendedId(uri, id);
			if (!isInBatchMode()) {
				// notify all listeners of changes and return itemUri:
				getContext().getContentResolver().notifyChange(itemUri, null);
			}
			return itemUri;
		}
		// s.th. went wrong:
		throw new SQLException("Problem while inserting into uri: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		doAnalytics(uri, "query");

		SQLiteDatabase db = mHelper.getReadableDatabase();

		// Never set to true in this method, so each cursor watches the URI it was queried with.
		boolean useAuthorityUri = false;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {
		case ADVERT_LIST:
			qb.setTables(DbSchema.TBL_ADVERTS);
			// The default order is used only for table URIs and only when sortOrder is null or
			// empty; id queries pass the caller's order through, which may be null.
			if (TextUtils.isEmpty(sortOrder)) sortOrder = DbSchema.DEFAULT_TBL_ADVERTS_SORT_ORDER;
			break;
		case ADVERT_ID:
			qb.setTables(DbSchema.TBL_ADVERTS);
			// SQLiteQueryBuilder joins this text to the caller's selection with AND, so a
			// selection narrows the single-row lookup rather than replacing it.
			qb.appendWhere(HSDataContract.Adverts._ID + " = " + uri.getLastPathSegment());
			break;
        case SOCIAL_LIST:
            qb.setTables(DbSchema.TBL_SOCIAL);
            if (TextUtils.isEmpty(sortOrder)) sortOrder = DbSchema.DEFAULT_TBL_SOCIAL_SORT_ORDER;
            break;
        case SOCIAL_ID:
            qb.setTables(DbSchema.TBL_SOCIAL);
            qb.appendWhere(HSDataContract.Social._ID + " = " + uri.getLastPathSegment());
            break;
		case BANNERS_LIST:
			qb.setTables(DbSchema.TBL_BANNERS);
			if (TextUtils.isEmpty(sortOrder)) sortOrder = DbSchema.DEFAULT_TBL_BANNERS_SORT_ORDER;
			break;
		case BANNERS_ID:
			qb.setTables(DbSchema.TBL_BANNERS);
			qb.appendWhere(HSDataContract.Banners._ID + " = " + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			logQuery(qb, projection, selection, sortOrder);
		} else {
			logQueryDeprecated(qb, projection, selection, sortOrder);
		}

		// No GROUP BY or HAVING is used; the caller's selectionArgs bind only the placeholders in
		// its own selection.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (useAuthorityUri) {
			c.setNotificationUri(getContext().getContentResolver(), HSDataContract.CONTENT_URI);
		} else {
			// Registers the cursor for later notifyChange calls on this URI, so whoever holds it
			// can learn the data changed.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void logQuery(SQLiteQueryBuilder qb, String[] projection, String selection, String sortOrder) {
	}

	@SuppressWarnings("deprecation")
	private void logQueryDeprecated(SQLiteQueryBuilder qb, String[] projection, String selection, String sortOrder) {
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		doAnalytics(uri, "update");

		SQLiteDatabase database = mHelper.getWritableDatabase();

		// Table choice and id handling mirror delete; the returned count is the number of rows
		// changed, and 0 sends no notification.
		int updateCount = 0;
		switch (URI_MATCHER.match(uri)) {
		case ADVERT_LIST:
			updateCount = database.update(DbSchema.TBL_ADVERTS, values, selection, selectionArgs);
			break;
		case ADVERT_ID:
			String idStr = uri.getLastPathSegment();
			String where = HSDataContract.Adverts._ID + " = " + idStr;
			if (!TextUtils.isEmpty(selection)) {
				where += " AND " + selection;
			}
			updateCount = database.update(DbSchema.TBL_ADVERTS, values, where, selectionArgs);
			break;
        case SOCIAL_LIST:
            updateCount = database.update(DbSchema.TBL_SOCIAL, values, selection, selectionArgs);
            break;
        case SOCIAL_ID:
            idStr = uri.getLastPathSegment();
            where = HSDataContract.Social._ID + " = " + idStr;
            if (!TextUtils.isEmpty(selection)) {
                where += " AND " + selection;
            }
            updateCount = database.update(DbSchema.TBL_SOCIAL, values, where, selectionArgs);
            break;
		case BANNERS_LIST:
			updateCount = database.update(DbSchema.TBL_BANNERS, values, selection, selectionArgs);
			break;
		case BANNERS_ID:
			idStr = uri.getLastPathSegment();
			where = HSDataContract.Banners._ID + " = " + idStr;
			if (!TextUtils.isEmpty(selection)) {
				where += " AND " + selection;
			}
			updateCount = database.update(DbSchema.TBL_BANNERS, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notify Observers of the change in data set
		if (updateCount > 0 && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updateCount;
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		ContentProviderResult[] retResult;

		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Set before any operation runs, so the insert, update and delete calls that
		// super.applyBatch makes on this thread skip their per-row notifications.
		mIsInBatchMode.set(true);

		// run all operations in one transaction; observers are notified once at the end
		db.beginTransaction();
		try {
			// The operations reach this provider's own methods, which get the same database object
			// from the helper and so run inside this transaction. If any of them throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every change.
			retResult = super.applyBatch(operations);
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(HSDataContract.CONTENT_URI, null);
		} finally {
			// Cleared in finally so a failed batch does not leave this thread suppressing
			// notifications for later calls.
			mIsInBatchMode.remove();
			db.endTransaction();
		}

		return retResult;
	}

	private boolean isInBatchMode() {
		// get returns null on a thread that never entered applyBatch; checking for null first
		// keeps the unboxing from throwing.
		return mIsInBatchMode.get() != null && mIsInBatchMode.get();
	}

	private void doAnalytics(Uri uri, String event) {
	}

	private String detectCaller() {
		// Outside an incoming Binder call this is the provider's own process id.
		final int callingPid = Binder.getCallingPid();
		return getProcessNameFromPid(callingPid);
	}

	// Helper for detectCaller
	private String getProcessNameFromPid(int pid) {

		// Searches running app processes first and then running services, returning the first
		// process name whose pid matches, or null if neither list has it; Integer.MAX_VALUE asks
		// for no limit on the number of services.
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lstAppInfo = manager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo ai : lstAppInfo) {
			if (ai.pid == pid) {
				return ai.processName;
			}
		}

		List<ActivityManager.RunningServiceInfo> srvInfo = manager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo si : srvInfo) {
			if (si.pid == pid) {
				return si.process;
			}
		}

		return null;
	}
}
