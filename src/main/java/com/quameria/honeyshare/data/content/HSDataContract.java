/*
 * Defines the public contract of the content provider: one base URI under a single authority and,
 * for each of the three tables, its content URI, directory and single-item MIME types, column
 * names, default sort order and a full projection. Clients build URIs and projections from these
 * constants, HSDataProvider matches the same paths and returns the same MIME types, and DbSchema
 * builds its tables from these column names, so renaming a constant here also changes the stored
 * schema.
 */
package com.quameria.honeyshare.data.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class HSDataContract {
	/**
	 * HSDataProvider registers every path under this authority, so a URI built with any other
	 * authority matches nothing and is rejected.
	 */
	public static final String AUTHORITY = "com.honeyshare.data";
	/**
	 * applyBatch notifies observers on this base URI once per batch instead of once per row.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * BaseColumns supplies _ID, the autoincrement key of the adverts table.
	 */
	public static final class Adverts implements BaseColumns {
		/**
		 * Appending a numeric id, as in adverts/12, addresses a single row by _id instead of the
		 * whole table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(HSDataContract.CONTENT_URI, "adverts");
		/**
		 * With the platform's directory prefix this reads
		 * vnd.android.cursor.dir/vnd.com.honeyshare.data.adverts_items; the item type below
		 * differs only in using the item prefix.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + ".adverts_items";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".adverts_items";
		
		public static final String ADID = "advert_id";
		public static final String DESCRIPTION = "description";
		public static final String NAME = "name";
		public static final String ADDRESS = "address";
		public static final String EMAIL = "email_address";
		public static final String PHONE = "phone_numbers";
		public static final String CONTACT = "contact_person";
		public static final String HOURS = "business_hours";
		public static final String GPS = "gps";
		public static final String SLOGAN = "slogan";
		public static final String SHORT_DESCRIPTION = "short_description";
		public static final String COMPANY_LOGO = "company_logo_url";
		public static final String PRODUCT_LOGO = "product_logo_url";
		public static final String BACKGROUND_IMAGE = "background_image";
		public static final String BACKGROUND_IMAGE_URL = "background_image_url";
		public static final String PRODUCT_IMAGE = "product_image";
		public static final String IMAGE_STRING = "image_string";
		public static final String ADS_TYPE = "ads_type";
		public static final String PUBLISHED_DATE = "published_date";
		public static final String CREATED = "created";
		public static final String VIEWED = "viewed";
		public static final String WEBSITE = "website";
		public static final String STATE = "state";
		public static final String KEYWORDS = "keywords";
		public static final String PRODUCT_INFO = "product_info_url";
		public static final String BUY_NOW_URL = "buy_now_url";
		public static final String FB_URL = "facebook_url";
		public static final String GIFT_URL = "gift_link";
		public static final String PDF_URL = "pdf_link";
		public static final String REPORT_URL = "report_link";
		public static final String WECHAT_URL = "wechat_url";
		public static final String DELETED = "deleted";
		
		public static final String SORT_ORDER_DEFAULT = ADID + " ASC";
		/**
		 * Lists the columns in the same order as the CREATE statement, so a cursor fetched with it
		 * has _id at index 0 and deleted at index 32.
		 */
		public static final String[] PROJECTION_ALL = { _ID, ADID, DESCRIPTION, NAME, ADDRESS, EMAIL, PHONE,
			CONTACT, HOURS, GPS, SLOGAN, SHORT_DESCRIPTION, COMPANY_LOGO, PRODUCT_LOGO, BACKGROUND_IMAGE, BACKGROUND_IMAGE_URL,
			PRODUCT_IMAGE, IMAGE_STRING, ADS_TYPE, PUBLISHED_DATE, CREATED, VIEWED, WEBSITE, STATE,
			KEYWORDS, PRODUCT_INFO, BUY_NOW_URL, FB_URL, GIFT_URL, PDF_URL, REPORT_URL, WECHAT_URL,
			DELETED };
	}
    public static final class Social implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(HSDataContract.CONTENT_URI, "social");
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + ".social_items";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".social_items";

        /**
         * Same column name as Adverts.ADID; a share row points to an advert only by this value,
         * because the table declares no foreign key.
         */
        public static final String ADID = "advert_id";
        public static final String PLATFORM_ID = "platform";
        public static final String SHARED_ON = "shared_on";
        public static final String SORT_ORDER_DEFAULT = SHARED_ON + ", " + PLATFORM_ID + " ASC";
        /**
         * Unlike the table, this projection puts platform before shared_on and advert_id last, so
         * cursor indexes do not follow the CREATE order.
         */
        public static final String[] PROJECTION_ALL = { _ID, PLATFORM_ID, SHARED_ON, ADID };
    }
	public static final class Banners implements  BaseColumns {
			public static final Uri CONTENT_URI = Uri.withAppendedPath(HSDataContract.CONTENT_URI, "banners");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + ".banners_items";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".banners_items";

		/**
		 * Same string as the inherited _ID, so both name the banners key column.
		 */
		public static final String ID = "_id";
		public static final String FILENAME = "filename";
		public static final String URL = "url";
		public static final String DELETED = "deleted";

	public static final String SORT_ORDER_DEFAULT = ID + " ASC";
	public static final String[] PROJECTION_ALL = { _ID, FILENAME, URL, DELETED };
		}
}
