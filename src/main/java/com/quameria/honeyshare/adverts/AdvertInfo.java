/*
 * Holds one advert as public fields and moves it to and from the adverts table through the
 * application's content resolver. getAdvert queries one advert_id and passes the first row to
 * fillFromCursor, which copies each named column into its field. save puts the same columns into
 * ContentValues and inserts them, and deleteAdvert removes rows by advert_id. These methods reach
 * the resolver through HoneyShareApplication.getContext(), so that context must be available
 * first. Each column name appears in both fillFromCursor and save, so a renamed column must change
 * in both places.
 */
package com.quameria.honeyshare.adverts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.content.HSDataContract;

import java.io.Serializable;

/**
 * Serializable, and every field type it declares is a primitive or String, so an instance can be
 * written whole by Java serialization; no field is validated.
 */
public class AdvertInfo implements Serializable
{
    /**
     * Advert key, stored in the advert_id column; getAdvert and deleteAdvert both match on it.
     */
    public int id;
    public String name;
    public String address;
    public String emailAddress;
    public String phoneNumbers;
    public String contactPersonName;
    public String businessHours;
    public String gps;
    public String slogan;
    public String description;
    public String shortDescription;
    /**
     * Mapped to the company_logo_url column, and productLogoFile below to product_logo_url,
     * despite the File in their names.
     */
    public String companyLogoFile;
    public String productLogoFile;
    public String backgroundImage;
    public String backgroundImageURL;
    public String productImage;
    public String imageString;
    public String adsType;
    public String state;
    public String website;
    /**
     * Read back from the table, but save always writes "N" for this column and ignores this value.
     */
    public String viewed;
    /**
     * Kept as a long here but stored as decimal text: save writes String.valueOf(created) and
     * fillFromCursor parses it back, so 1234 is stored as "1234".
     */
    public long created;
    public String publishedDate;
    public String facebookURL;
    public String productInfoURL;
    public String buyNowURL;
    public String giftLink;
    public String pdfLink;
    public String reportLink;
    public String wechatURL;
    public String keywords;
    public String deleted;
    /**
     * These three composite fields are neither read by fillFromCursor nor written by save.
     */
    public String compositeBackground;
    public String compositeProduct;
    public String compositeCompanyLogo;


    @Override
    public String toString() {
        // Joins id and seven text fields with commas; the first separator has no space after it
        // and a null field prints as "null", so id 7 named Shop with no address gives "7,Shop,
        // null, ...".
        return String.valueOf(id) + "," + name + ", " + address + ", " + emailAddress + ", " + phoneNumbers + ", " + contactPersonName
                + ", " + slogan + ", " + shortDescription;
    }

    /**
     * Copies field values one by one; the String fields share the same immutable objects, so
     * assigning a field on the copy leaves the source unchanged.
     */
    public AdvertInfo(AdvertInfo ai)
    {
        id = ai.id;
        name = ai.name;
        address = ai.address;
        emailAddress = ai.emailAddress;
        phoneNumbers = ai.phoneNumbers;
        contactPersonName = ai.contactPersonName;
        businessHours = ai.businessHours;
        gps = ai.gps;
        slogan = ai.slogan;
        description = ai.description;
        shortDescription = ai.shortDescription;
        companyLogoFile = ai.companyLogoFile;
        productLogoFile = ai.productLogoFile;
        backgroundImage = ai.backgroundImage;
        backgroundImageURL = ai.backgroundImageURL;
        productImage = ai.productImage;
        imageString = ai.imageString;
        adsType = ai.adsType;
        state = ai.state;
        website = ai.website;
        viewed = ai.viewed;
        created = ai.created;
        publishedDate = ai.publishedDate;
        facebookURL = ai.facebookURL;
        productInfoURL = ai.productInfoURL;
        buyNowURL = ai.buyNowURL;
        giftLink = ai.giftLink;
        pdfLink = ai.pdfLink;
        reportLink = ai.reportLink;
        wechatURL = ai.wechatURL;
        keywords = ai.keywords;
        deleted = ai.deleted;

    }

    /**
     * Leaves every field at its default (null or 0) for callers such as fillFromCursor to fill in.
     */
    public AdvertInfo()
    {

    }

    /**
     * Returns null when the query gives no cursor or no rows; with several matching rows only the
     * first is used.
     */
    public static AdvertInfo getAdvert(int advertId) {
        AdvertInfo ai = null;

        Context c = HoneyShareApplication.getContext();
        ContentResolver cr = c.getContentResolver();
        // The id goes in as a selection argument for the placeholder rather than being joined into
        // the selection text.
        Cursor cursor = cr.query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL,
                "advert_id=?", new String[] {String.valueOf(advertId)}, null);
        if ((cursor != null) && (cursor.getCount() != 0)) {
            if (cursor.moveToFirst())
            {
                ai = fillFromCursor(cursor);
            }
        }
        // Closed on every path, including the empty result, so the cursor is not leaked.
        if (cursor != null) {
            cursor.close();
        }

        return ai;
    }

    /**
     * Precondition: the cursor sits on a row and its projection holds every column named below.
     * The cursor is neither moved nor closed here, so a loop such as loadAdvertsInfo can keep
     * stepping it.
     */
    public static AdvertInfo fillFromCursor(Cursor cursor)
    {
        AdvertInfo ai = new AdvertInfo();
        ai.id = cursor.getInt(cursor.getColumnIndex("advert_id"));
        ai.name = cursor.getString(cursor.getColumnIndex("name"));
        ai.address = cursor.getString(cursor.getColumnIndex("address"));
        ai.emailAddress = cursor.getString(cursor.getColumnIndex("email_address"));
        ai.phoneNumbers = cursor.getString(cursor.getColumnIndex("phone_numbers"));
        ai.contactPersonName = cursor.getString(cursor.getColumnIndex("contact_person"));
        ai.businessHours = cursor.getString(cursor.getColumnIndex("business_hours"));
        ai.gps = cursor.getString(cursor.getColumnIndex("gps"));
        ai.slogan = cursor.getString(cursor.getColumnIndex("slogan"));
        ai.description = cursor.getString(cursor.getColumnIndex("description"));
        ai.shortDescription = cursor.getString(cursor.getColumnIndex("short_description"));
        ai.companyLogoFile = cursor.getString(cursor.getColumnIndex("company_logo_url"));
        ai.productLogoFile = cursor.getString(cursor.getColumnIndex("product_logo_url"));
        ai.backgroundImage = cursor.getString(cursor.getColumnIndex("background_image"));
        ai.backgroundImageURL = cursor.getString(cursor.getColumnIndex("background_image_url"));
        ai.productImage = cursor.getString(cursor.getColumnIndex("product_image"));
        ai.imageString = cursor.getString(cursor.getColumnIndex("image_string"));
        ai.adsType = cursor.getString(cursor.getColumnIndex("ads_type"));
        ai.state = cursor.getString(cursor.getColumnIndex("state"));
        ai.website = cursor.getString(cursor.getColumnIndex("website"));
        ai.viewed = cursor.getString(cursor.getColumnIndex("viewed"));
        // Long.valueOf throws NumberFormatException when the stored text is null or not a whole
        // number, so one bad created value stops the whole read.
        ai.created = Long.valueOf(cursor.getString(cursor.getColumnIndex("created")));
        ai.publishedDate = cursor.getString(cursor.getColumnIndex("published_date"));
        ai.facebookURL = cursor.getString(cursor.getColumnIndex("facebook_url"));
        ai.productInfoURL = cursor.getString(cursor.getColumnIndex("product_info_url"));
        ai.buyNowURL = cursor.getString(cursor.getColumnIndex("buy_now_url"));
        ai.giftLink = cursor.getString(cursor.getColumnIndex("gift_link"));
        ai.pdfLink = cursor.getString(cursor.getColumnIndex("pdf_link"));
        ai.reportLink = cursor.getString(cursor.getColumnIndex("report_link"));
        ai.wechatURL = cursor.getString(cursor.getColumnIndex("wechat_url"));
        ai.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
        ai.deleted = cursor.getString(cursor.getColumnIndex("deleted"));

        return ai;
    }

    /**
     * Removes the rows whose advert_id matches, using the same placeholder selection as getAdvert.
     */
    public static void deleteAdvert(int advertId) {
        ContentResolver cr = HoneyShareApplication.getContext().getContentResolver();
        cr.delete(HSDataContract.Adverts.CONTENT_URI, "advert_id=?", new String[] {String.valueOf(advertId)});
    }


    /**
     * Builds one ContentValues entry for each column that fillFromCursor reads and inserts them as
     * a row through the content resolver.
     */
    public void save() {
        ContentValues cv = new ContentValues();

        cv.put("advert_id", id);
        cv.put("name", name);
        cv.put("address", address);
        cv.put("email_address", emailAddress);
        cv.put("phone_numbers", phoneNumbers);
        cv.put("contact_person", contactPersonName);
        cv.put("business_hours", businessHours);
        cv.put("gps", gps);
        cv.put("slogan", slogan);
        cv.put("description", description);
        cv.put("short_description", shortDescription);
        cv.put("company_logo_url", companyLogoFile);
        cv.put("product_logo_url", productLogoFile);
        cv.put("background_image", backgroundImage);
        cv.put("background_image_url", backgroundImageURL);
        cv.put("product_image", productImage);
        cv.put("image_string", imageString);
        cv.put("created", String.valueOf(created));
        cv.put("ads_type", adsType);
        cv.put("published_date", publishedDate);
        cv.put("viewed", "N");
        cv.put("website", website);
        cv.put("state", state);
        cv.put("facebook_url", facebookURL);
        cv.put("gift_link", giftLink);
        cv.put("buy_now_url", buyNowURL);
        cv.put("product_info_url", productInfoURL);
        cv.put("wechat_url", wechatURL);
        cv.put("keywords", keywords);
        cv.put("pdf_link", pdfLink);
        cv.put("report_link", reportLink);
        cv.put("deleted", deleted);

        ContentResolver cr = HoneyShareApplication.getContext().getContentResolver();
        cr.insert(HSDataContract.Adverts.CONTENT_URI, cv);
    }

}
