/*
 * Holds the SQLite names and SQL text for the local store: the database file name, the three table
 * names, their CREATE and DROP statements, and the default sort orders. HSDataOpenHelper runs the
 * CREATE and DROP strings when it builds or upgrades the database. HSDataProvider uses the table
 * names and sort orders when it serves queries and writes. Every column name comes from
 * HSDataContract, so the stored tables and the names clients use in projections and selections are
 * the same strings.
 */
package com.quameria.honeyshare.data.content;

/*package*/ interface DbSchema {
	
	/**
	 * File name handed to SQLiteOpenHelper; a different name opens a different, new database
	 * rather than upgrading this one.
	 */
	public static final String DB_NAME = "honeyshare.db";
	
	public static final String TBL_ADVERTS = "adverts";
    public static final String TBL_SOCIAL = "social";
	public static final String TBL_BANNERS = "banners";

	/**
	 * The provider uses this only when a list query passes no sort order; advert rows then come
	 * back by ascending advert_id.
	 */
	public static final String DEFAULT_TBL_ADVERTS_SORT_ORDER = HSDataContract.Adverts.ADID + " ASC";
    /**
     * ASC binds only to the platform term, but SQLite sorts ascending by default, so rows order by
     * shared_on and then by platform, both ascending.
     */
    public static final String DEFAULT_TBL_SOCIAL_SORT_ORDER = HSDataContract.Social.SHARED_ON + ", " + HSDataContract.Social.PLATFORM_ID + " ASC";
    public static final String DEFAULT_TBL_BANNERS_SORT_ORDER = HSDataContract.Banners._ID + " ASC";
	
	/**
	 * The UNIQUE advert_id works with the provider's CONFLICT_REPLACE inserts: inserting a second
	 * row with advert_id 42 removes the first and stores the new one under a fresh _id. Dates,
	 * URLs and flags are all TEXT, and deleted becomes 'N' when an insert leaves it out.
	 */
	public static final String DDL_CREATE_TBL_ADVERTS = 
			"CREATE TABLE " + TBL_ADVERTS + " ("
			+ HSDataContract.Adverts._ID + "                    INTEGER  PRIMARY KEY AUTOINCREMENT, \n"
			+ HSDataContract.Adverts.ADID + "              INTEGER  NOT NULL  UNIQUE,\n"
			+ HSDataContract.Adverts.DESCRIPTION + "            TEXT, \n"
			+ HSDataContract.Adverts.NAME + "                   TEXT, \n"
			+ HSDataContract.Adverts.ADDRESS + "                TEXT, \n"
			+ HSDataContract.Adverts.EMAIL + "          TEXT, \n"
			+ HSDataContract.Adverts.PHONE + "          TEXT, \n"
			+ HSDataContract.Adverts.CONTACT + "         TEXT, \n"
			+ HSDataContract.Adverts.HOURS + "         TEXT, \n"
			+ HSDataContract.Adverts.GPS + "                    TEXT, \n"
			+ HSDataContract.Adverts.SLOGAN + "                 TEXT, \n"
			+ HSDataContract.Adverts.SHORT_DESCRIPTION + "      TEXT, \n"
			+ HSDataContract.Adverts.COMPANY_LOGO + "       TEXT, \n"
			+ HSDataContract.Adverts.PRODUCT_LOGO + "       TEXT, \n"
			+ HSDataContract.Adverts.BACKGROUND_IMAGE + "       TEXT, \n"
			+ HSDataContract.Adverts.BACKGROUND_IMAGE_URL + "   TEXT, \n"
			+ HSDataContract.Adverts.PRODUCT_IMAGE + "          TEXT, \n"
			+ HSDataContract.Adverts.IMAGE_STRING + "           TEXT, \n"
			+ HSDataContract.Adverts.ADS_TYPE + "               TEXT, \n"
			+ HSDataContract.Adverts.PUBLISHED_DATE + "         TEXT, \n"
			+ HSDataContract.Adverts.CREATED + "                TEXT, \n"
			+ HSDataContract.Adverts.VIEWED + "                 TEXT, \n"
			+ HSDataContract.Adverts.WEBSITE + "                TEXT, \n"
			+ HSDataContract.Adverts.STATE + "                  TEXT, \n"
			+ HSDataContract.Adverts.KEYWORDS + "               TEXT, \n"
			+ HSDataContract.Adverts.PRODUCT_INFO + "           TEXT, \n"
			+ HSDataContract.Adverts.BUY_NOW_URL + "            TEXT, \n"
			+ HSDataContract.Adverts.FB_URL + "           TEXT, \n"
			+ HSDataContract.Adverts.GIFT_URL + "              TEXT, \n"
			+ HSDataContract.Adverts.PDF_URL + "               TEXT, \n"
			+ HSDataContract.Adverts.REPORT_URL + "            TEXT, \n"
			+ HSDataContract.Adverts.WECHAT_URL + "             TEXT, \n"
			+ HSDataContract.Adverts.DELETED + "                TEXT NOT NULL DEFAULT 'N')";

    /**
     * Only _id is unique here, so the same advert and platform pair can be recorded any number of
     * times.
     */
    public static final String DDL_CREATE_TBL_SOCIAL =
            "CREATE TABLE " + TBL_SOCIAL + " ("
                    + HSDataContract.Social._ID + "                INTEGER  PRIMARY KEY AUTOINCREMENT, \n"
                    + HSDataContract.Social.ADID + "          INTEGER  NOT NULL,\n"
                    + HSDataContract.Social.PLATFORM_ID + "           INTEGER  NOT NULL,\n"
                    + HSDataContract.Social.SHARED_ON + "          TEXT     NOT NULL \n"
                    + ")";
    /**
     * filename and url are NOT NULL, so an insert missing either fails and the provider turns the
     * failed row id into an SQLException.
     */
    public static final String DDL_CREATE_TBL_BANNERS =
            "CREATE TABLE " + TBL_BANNERS + " ("
                    + HSDataContract.Banners._ID + "                INTEGER  PRIMARY KEY AUTOINCREMENT, \n"
                    + HSDataContract.Banners.FILENAME + "           TEXT     NOT NULL, \n"
                    + HSDataContract.Banners.URL + "                TEXT     NOT NULL, \n"
                    + HSDataContract.Banners.DELETED + "            TEXT NOT NULL DEFAULT 'N')";
	/**
	 * IF EXISTS lets the upgrade path drop a table that an older database never had without
	 * failing.
	 */
	public static final String DDL_DROP_TBL_ADVERTS = "DROP TABLE IF EXISTS " + TBL_ADVERTS;
    public static final String DDL_DROP_TBL_SOCIAL = "DROP TABLE IF EXISTS " + TBL_SOCIAL;
    public static final String DDL_DROP_TBL_BANNERS = "DROP TABLE IF EXISTS " + TBL_BANNERS;

    public static final String DML_WHERE_ID_CLAUSE = HSDataContract.Adverts._ID + " = ?";
}
