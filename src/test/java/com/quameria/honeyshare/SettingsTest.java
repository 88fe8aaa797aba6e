/*
 * Drives the settings screen under Robolectric against a test server whose State the tests read
 * and change directly. Each test signs a user in through signedIn, builds SettingsActivity with
 * settings(), and moves through it with open for rows that start activities and shown for rows
 * that swap in a fragment. The checks cover every row's screen, and show that profile, currency,
 * favourite, lockscreen, SOS and other choices reach both the server's user record and the locally
 * stored copies. pickImage and answerCrop play the gallery and crop screens by answering the
 * intents the app starts, and the nested Contacts provider answers contact lookups. Tests that
 * change a server user put the changed fields back in finally, so later tests start from known
 * values.
 */
package com.quameria.honeyshare;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.data.types.Favorites;
import com.quameria.honeyshare.data.types.SOS;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;
import com.quameria.honeyshare.settings.AdvertsSettingsActivity;
import com.quameria.honeyshare.settings.CurrencyFragment;
import com.quameria.honeyshare.settings.DataUsageActivity;
import com.quameria.honeyshare.settings.FavoritesFragment;
import com.quameria.honeyshare.settings.GenerateOTPActivity;
import com.quameria.honeyshare.settings.LocationSettingsActivity;
import com.quameria.honeyshare.settings.LockscreenSettingsFragment;
import com.quameria.honeyshare.settings.PasswordChangeActivity;
import com.quameria.honeyshare.settings.ProfileActivity;
import com.quameria.honeyshare.settings.SettingsActivity;
import com.quameria.honeyshare.settings.SupportActivity;
import com.quameria.honeyshare.settings.WechatFollowActivity;
import com.quameria.honeyshare.settings.languageFragment;
import com.quameria.honeyshare.setup.IntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import honeyshare.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the dashboard, each of its parts, and logging out, against the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application returned by Host.setUp; the tests load stored data types and shared preferences
     * through it.
     */
    private Application app;
    /**
     * The test server's state: users, categories and rates are read from it, and user fields are
     * written back in finally blocks.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = Host.server.state();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void everyRowOpensItsPart() throws Exception {
        // Rows that start an activity: each click must start exactly that class, checked through
        // the component of the next started intent.
        ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
        Object[][] screens = {{R.id.settings_profile_row, ProfileActivity.class}, {R.id.settings_data_usage_row, DataUsageActivity.class},
                {R.id.settings_location_row, LocationSettingsActivity.class}, {R.id.settings_adverts_row, AdvertsSettingsActivity.class},
                {R.id.settings_password_row, PasswordChangeActivity.class}, {R.id.settings_otp_row, GenerateOTPActivity.class},
                {R.id.settings_support_row, SupportActivity.class}};
        for (Object[] row : screens) {
            settings.get().findViewById((int) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), Host.nextStarted(1000).getComponent().getClassName());
        }
        // Rows that show a fragment in settings_container instead: the row list is hidden while
        // the fragment is shown, and back removes the fragment and shows the rows again.
        Object[][] parts = {{R.id.settings_language_row, languageFragment.class}, {R.id.settings_currency_row, CurrencyFragment.class},
                {R.id.settings_favorites_row, FavoritesFragment.class}, {R.id.settings_lockscreen_row, LockscreenSettingsFragment.class}};
        for (Object[] row : parts) {
            settings.get().findViewById((int) row[0]).performClick();
            Host.settle(300);
            assertTrue(((Class<?>) row[1]).isInstance(shown(settings)));
            assertEquals(View.GONE, settings.get().findViewById(R.id.settings_rows).getVisibility());
            settings.get().onBackPressed();
            Host.settle(300);
            assertNull(shown(settings));
            assertEquals(View.VISIBLE, settings.get().findViewById(R.id.settings_rows).getVisibility());
        }
        // After all this navigation the activity itself must still be open, so back from a
        // fragment only removes the fragment.
        assertFalse(settings.get().isFinishing());
    }

    @Test
    public void profileChangesAreSentAndSavedFromTheReply() throws Exception {
        // The server's record for this user, which the app's requests change; the finally block
        // resets the three fields this test touches.
        State.User carol = server.users.get("HS10000003");
        try {
            ActivityController<SettingsActivity> settings = settings("carol@honeyshare.example", "carolpass1");
            ProfileActivity profile = (ProfileActivity) open(settings, R.id.settings_profile_row);
            assertEquals("Carol Wong", ((EditText) profile.findViewById(R.id.name_edit_txt)).getText().toString());

            // Clearing the log here means the token check at the end only sees entries written by
            // these saves.
            ShadowLog.clear();
            profile.findViewById(R.id.male_rb).performClick();
            // Both the server record and the locally loaded UserProfile must change, which shows
            // the reply is saved and not just the request sent.
            Host.settle(() -> "M".equals(carol.gender) && "M".equals(UserProfile.load(app).gender), 10000);

            profile.findViewById(R.id.dob_layout).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based, so month index 0 must reach the server and the
            // local copy as month 01 in a yyyy-MM-dd string.
            picker.updateDate(2001, 0, 5);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Host.settle(() -> "2001-01-05".equals(carol.dateOfBirth) && "2001-01-05".equals(UserProfile.load(app).dateOfBirth), 10000);

            // a reply that is not a profile (a captive portal's page) leaves the saved one as it is
            PasswordOtpTest.portal(() -> profile.findViewById(R.id.female_rb).performClick());
            // The female tap went out but its reply was not a profile, so the stored gender keeps
            // the earlier M.
            assertEquals("M", UserProfile.load(app).gender);

            // leaving the screen sends the name typed
            ((EditText) profile.findViewById(R.id.name_edit_txt)).setText("Carol Ng");
            // Back, not a save button, is what sends the typed name.
            profile.onBackPressed();
            Host.settle(() -> "Carol Ng".equals(carol.fullname) && "Carol Ng".equals(UserProfile.load(app).fullname), 10000);
            // no save writes the user's token to the log
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains(HoneyShareApplication.mAuthToken)));
        } finally {
            // Restores the server record so other tests see the original profile.
            carol.fullname = "Carol Wong";
            carol.gender = "F";
            carol.dateOfBirth = "1985-11-30";
        }
    }

    @Test
    public void unreadableBirthDateOpensThePickerOnItsDefault() throws Exception {
        State.User carol = server.users.get("HS10000003");
        // A birth date that is not in yyyy-MM-dd form, to test the fallback.
        carol.dateOfBirth = "30/11/1985";
        try {
            ProfileActivity profile = (ProfileActivity) open(settings("carol@honeyshare.example", "carolpass1"), R.id.settings_profile_row);
            // The unreadable value is shown as an empty date field, not as raw text.
            assertEquals("", ((TextView) profile.findViewById(R.id.dob_txt)).getText().toString());
            profile.findViewById(R.id.dob_layout).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The picker opens on the default year and on the first month, not on anything taken
            // from the stored value.
            assertEquals(1999, picker.getDatePicker().getYear());
            assertEquals(0, picker.getDatePicker().getMonth());
        } finally {
            carol.dateOfBirth = "1985-11-30";
        }
    }

    @Test
    public void profilePhotoIsPickedCroppedSquareAndSent() throws Exception {
        State.User carol = server.users.get("HS10000003");
        try {
            ActivityController<SettingsActivity> settings = settings("carol@honeyshare.example", "carolpass1");
            ProfileActivity profile = (ProfileActivity) open(settings, R.id.settings_profile_row);
            profile.findViewById(R.id.change_pic_btn).performClick();
            // Answers the gallery pick; the returned intent is the crop the app starts next.
            Intent crop = pickImage(profile);
            // Aspect extras of 1 and 1 ask the crop screen for a square result.
            assertEquals(1, crop.getIntExtra("aspect_x", 0));
            assertEquals(1, crop.getIntExtra("aspect_y", 0));
            answerCrop(profile, crop, 64);

            // the picture read back from the crop is sent (Robolectric's MediaStore reads files as a stand-in bitmap)
            Host.settle(() -> carol.photo.length() > 20, 10000);
            // The server holds the photo as Base64; it must decode back into bytes that
            // BitmapFactory can read.
            byte[] sent = Base64.decode(carol.photo, Base64.DEFAULT);
            assertNotNull(BitmapFactory.decodeByteArray(sent, 0, sent.length));
            // The local profile must end up with the same string as the server, so it is saved
            // from the reply.
            Host.settle(() -> carol.photo.equals(UserProfile.load(app).photo), 10000);
        } finally {
            carol.photo = "";
        }
    }

    @Test
    public void languageChoicesAreStoredAndAppliedAndEndTheScreen() throws Exception {
        // Applying a language changes the JVM default locale, so it is saved here and restored in
        // finally.
        Locale before = Locale.getDefault();
        try {
            ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
            // Kept to check that the language fragment opening does not recreate the activity.
            SettingsActivity opened = settings.get();
            settings.get().findViewById(R.id.settings_language_row).performClick();
            Host.settle(300);
            // showing the stored language does not apply it again
            assertSame(opened, settings.get());
            // Each row holds the radio id, the code getLang must return, and the locale expected
            // in both the JVM default and the app's configuration; DEFAULT maps to the system
            // configuration's locale.
            Object[][] choices = {{R.id.en_lang, "EN", new Locale("en")}, {R.id.cn_sc_lang, "CN_SC", new Locale("zh", "CN")},
                    {R.id.default_lang, "DEFAULT", Resources.getSystem().getConfiguration().locale},
                    {R.id.cn_tra_lang, "CN_TRA", new Locale("zh", "TW")}};
            for (Object[] choice : choices) {
                // shown is fetched again on each pass because the controller's activity can be
                // recreated by a language change.
                shown(settings).getView().findViewById((int) choice[0]).performClick();
                Host.settle(300);
                assertEquals(choice[1], HoneyShareApplication.getLang());
                assertEquals(choice[2], Locale.getDefault());
                // The application's resources must carry the locale as well, not only
                // Locale.getDefault.
                assertEquals(choice[2], app.getResources().getConfiguration().getLocales().get(0));
            }
            // back at the rows with another language: the dashboard is told to restart the app
            settings.get().onBackPressed();
            Host.settle(300);
            // Finishing with RESULT_OK is what the dashboard reads as a language change that needs
            // a restart.
            assertTrue(settings.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void currencyIsStoredAndTheWalletFetchedConverted() throws Exception {
        State.User alice = server.users.get("HS10000001");
        try {
            ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
            settings.get().findViewById(R.id.settings_currency_row).performClick();
            Host.settle(300);
            shown(settings).getView().findViewById(R.id.myr_label).performClick();
            // The choice is already stored when back returns, as the next assertion runs with no
            // wait.
            settings.get().onBackPressed();
            assertEquals("myr", HoneyShareApplication.getCurrency());
            // Expected wallet figure: cash times the server's myr rate, with two decimals; for
            // cash 10 and rate 4.2 it gives 42.00, and Locale.ROOT keeps a dot as the decimal
            // sign.
            String converted = String.format(Locale.ROOT, "%.2f", alice.cash * server.rates.get("myr"));
            // The wallet is fetched again after the change, so both the currency and the converted
            // amount must appear in the stored Wallet.
            Host.settle(() -> "myr".equals(Wallet.load(app).currency) && converted.equals(Wallet.load(app).cashWallet), 10000);
        } finally {
            // The server stores the currency on the user, so it is set back here.
            alice.currency = "usd";
        }
    }

    @Test
    public void favouriteTogglesAndSelectAllOrNoneAreSavedAndSent() throws Exception {
        State.User alice = server.users.get("HS10000001");
        // A copy of the active categories, restored in finally, because the test changes the
        // server's list in place.
        List<String> active = new ArrayList<>(alice.activeCategories);
        // Code of the first server category, which matches row 0 of the list.
        String first = server.categories.get(0).code;
        try {
            ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
            settings.get().findViewById(R.id.settings_favorites_row).performClick();
            Host.settle(300);
            View page = shown(settings).getView();
            ListView list = page.findViewById(R.id.favorites_listview);
            // The list shows one row per entry of the favorites string array.
            assertEquals(app.getResources().getStringArray(R.array.favorites).length, list.getCount());

            // The tap flips whatever state the first category had: the server list must flip, and
            // the local isActive must become the opposite of was.
            boolean was = active.contains(first);
            list.getChildAt(0).findViewById(R.id.favorite_cat_all).performClick();
            Host.settle(() -> alice.activeCategories.contains(first) != was, 10000);
            assertEquals(was ? "N" : "Y", Favorites.load(app).simpleAdsCategoryRestList[0].isActive);

            page.findViewById(R.id.select_all_rb).performClick();
            // Select all must make every server category active.
            Host.settle(() -> alice.activeCategories.size() == server.categories.size(), 10000);
            assertTrue(((RadioButton) page.findViewById(R.id.select_all_rb)).isChecked());

            page.findViewById(R.id.deselect_all_rb).performClick();
            Host.settle(() -> alice.activeCategories.isEmpty(), 10000);
            // After deselect all, even the last row is stored as N.
            assertEquals("N", Favorites.load(app).simpleAdsCategoryRestList[server.categories.size() - 1].isActive);
        } finally {
            // Cleared and refilled rather than replaced, so the server keeps the same list object.
            alice.activeCategories.clear();
            alice.activeCategories.addAll(active);
        }
    }

    @Test
    public void lockscreenSwitchesRingtoneAndWallpaperAreStored() throws Exception {
        ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
        settings.get().findViewById(R.id.settings_lockscreen_row).performClick();
        Host.settle(300);
        View page = shown(settings).getView();
        // Preference file named after the package, which is where the lockscreen settings are
        // expected.
        SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

        page.findViewById(R.id.lockscreen_switch).performClick();
        // The getBoolean defaults are the opposite of the expected values, so a missing key fails
        // the check.
        assertFalse(stored.getBoolean("lockscreen", true));
        // Turning the lock screen off hides its other controls.
        assertEquals(View.GONE, page.findViewById(R.id.lockscreen_control_layout).getVisibility());
        page.findViewById(R.id.alert_switch).performClick();
        assertFalse(stored.getBoolean("alert", true));
        page.findViewById(R.id.alert_switch).performClick();
        assertTrue(stored.getBoolean("alert", false));

        page.findViewById(R.id.change_tone).performClick();
        Intent tone = Host.nextStarted(1000);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, tone.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult feeds the picker's answer to the activity as if the picker had returned
        // it.
        shadowOf(settings.get()).receiveResult(tone, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), stored.getString("ringtone", ""));
        // the silent choice picks no tone: the default ringtone is stored
        page.findViewById(R.id.change_tone).performClick();
        // An answer with no picked-URI extra: the stored value must be an empty string, and the
        // null default makes a missing key fail.
        shadowOf(settings.get()).receiveResult(Host.nextStarted(1000), Activity.RESULT_OK, new Intent());
        assertEquals("", stored.getString("ringtone", null));

        page.findViewById(R.id.change_wall).performClick();
        // A 90 by 90 crop for the wallpaper; the app must copy those exact bytes into bg.png in
        // its files directory.
        byte[] cropped = answerCrop(settings.get(), pickImage(settings.get()), 90);
        assertArrayEquals(cropped, Files.readAllBytes(app.getFileStreamPath("bg.png").toPath()));
    }

    @Test
    public void sosContactsArePickedRemovedStoredAndSent() throws Exception {
        // Registers the Contacts class under the contacts authority, so the app's contact and
        // phone queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        State.User carol = server.users.get("HS10000003");
        try {
            ActivityController<SettingsActivity> settings = settings("carol@honeyshare.example", "carolpass1");
            settings.get().findViewById(R.id.settings_lockscreen_row).performClick();
            Host.settle(300);
            View page = shown(settings).getView();
            // Each slot's chooser must start a pick on the contacts URI; the answer is that URI
            // with the slot number appended, which is also the contact's ID in Contacts.
            for (int slot = 1; slot <= 3; slot++) {
                page.findViewById(new int[]{R.id.choose_1, R.id.choose_2, R.id.choose_3}[slot - 1]).performClick();
                Intent pick = Host.nextStarted(1000);
                assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
                shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK,
                        new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(slot))));
            }
            // Slot 2 shows the name of contact 2, and its contact view is visible.
            assertEquals("Nurse", ((TextView) page.findViewById(R.id.contact_2_name)).getText().toString());
            assertEquals(View.VISIBLE, page.findViewById(R.id.contact_2).getVisibility());
            // Names reach the server in slot order, and the numbers come from the phone query.
            Host.settle(() -> Arrays.equals(new String[]{"Dad", "Nurse", "Ben"}, carol.sosNames), 10000);
            assertArrayEquals(new String[]{"+60111111111", "+60122222222", "+60133333333"}, carol.sosNumbers);

            // Deleting slot 2 shows its chooser again and blanks only that slot on the server and
            // in the stored SOS, leaving slot 3 as it was.
            page.findViewById(R.id.delete_contact_2_btn).performClick();
            assertEquals(View.VISIBLE, page.findViewById(R.id.contact_2_chooser).getVisibility());
            Host.settle(() -> Arrays.equals(new String[]{"Dad", "", "Ben"}, carol.sosNames), 10000);
            SOS sos = SOS.load(app);
            // An empty concatenation means both the name and the number of slot 2 are empty.
            assertEquals("", sos.sosName2 + sos.sosNumber2);
            assertEquals("Ben+60133333333", sos.sosName3 + sos.sosNumber3);
        } finally {
            // Empties all three server slots so other tests start with no SOS contacts.
            carol.sosNames = new String[]{"", "", ""};
            carol.sosNumbers = new String[]{"", "", ""};
        }
    }

    @Test
    public void dataUsageLocationAndAdvertChoicesAreStored() throws Exception {
        ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
        Activity data = open(settings, R.id.settings_data_usage_row);
        // Wi-Fi only sets getDataUsage to true, and Wi-Fi plus mobile data sets it back to false.
        data.findViewById(R.id.wifi_only_txt).performClick();
        assertTrue(HoneyShareApplication.getDataUsage());
        data.findViewById(R.id.wifi_data_txt).performClick();
        assertFalse(HoneyShareApplication.getDataUsage());

        Activity location = open(settings, R.id.settings_location_row);
        location.findViewById(R.id.loc_10min_txt).performClick();
        // Frequencies are in milliseconds: 10 × 60 × 1000 = 600000, and 12 × 3600000 = 43200000.
        assertEquals(600000, HoneyShareApplication.locationUpdateFrequency());
        assertTrue(HoneyShareApplication.isAutoLocation());
        location.findViewById(R.id.loc_12hour_txt).performClick();
        assertEquals(43200000, HoneyShareApplication.locationUpdateFrequency());
        // Manual turns automatic location off.
        location.findViewById(R.id.manual_txt).performClick();
        assertFalse(HoneyShareApplication.isAutoLocation());

        Activity adverts = open(settings, R.id.settings_adverts_row);
        // Each tap on the switch flips the auto-scroll setting.
        adverts.findViewById(R.id.auto_scroll_switch).performClick();
        assertTrue(HoneyShareApplication.canAdvertsAutoScroll());
        adverts.findViewById(R.id.auto_scroll_switch).performClick();
        assertFalse(HoneyShareApplication.canAdvertsAutoScroll());
    }

    @Test
    public void supportRowsOpenTheirPages() throws Exception {
        ActivityController<SettingsActivity> settings = settings("alice@honeyshare.example", "alicepass1");
        Activity support = open(settings, R.id.settings_support_row);
        support.findViewById(R.id.homepage_txt_btn).performClick();
        Intent home = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://www.app-homepage.example", home.getDataString());

        support.findViewById(R.id.email_feedback_txt_btn).performClick();
        // The mail intent comes wrapped in a chooser, so the actual send intent is read from
        // EXTRA_INTENT.
        Intent mail = Host.nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"enquiry@support-mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback - HoneyShare", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        support.findViewById(R.id.wechat_follow_txt_btn).performClick();
        assertEquals(WechatFollowActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());

        support.findViewById(R.id.like_fb_txt_btn).performClick();
        assertEquals("https://www.social-page.example/app-page/", Host.nextStarted(1000).getDataString());

        // Four taps on hidden_one show no dialog; the fifth shows one titled with the app name and
        // its version text. The check at the end shows that neither the advertise row nor these
        // taps started an activity.
        support.findViewById(R.id.advertise_txt_btn).performClick();
        for (int tap = 0; tap < 4; tap++) {
            support.findViewById(R.id.hidden_one).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        support.findViewById(R.id.hidden_one).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(support.getString(R.string.app_name) + " Version: 2.0.20", title.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logOutRemovesAccountAndDataAndTheDashboardRestartsToIntro() throws Exception {
        // The full path from the launcher, so the dashboard that handles the settings result is a
        // real one.
        signedIn("alice@honeyshare.example", "alicepass1");
        Host.launch(LauncherActivity.class);
        DashboardActivity dashboard = (DashboardActivity) Host.follow(Host.nextStarted(15000));
        dashboard.findViewById(R.id.settings_txt_btn).performClick();
        Intent open = Host.nextStarted(1000);
        // Following the started intent gives the settings activity that the dashboard asked a
        // result from.
        SettingsActivity settings = (SettingsActivity) Host.follow(open);

        settings.findViewById(R.id.settings_logout_btn).performClick();
        // Log out finishes the screen with RESULT_OK, the code the dashboard acts on.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The account is removed off the main thread, so the test waits for it before checking the
        // rest.
        Host.settle(() -> HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE) == null, 5000);
        assertFalse(HoneyShareApplication.isLoggedIn());
        assertNull(HoneyShareApplication.mAuthToken);
        // Every stored data type must be gone after logout.
        assertNull(UserProfile.load(app));
        assertNull(Wallet.load(app));
        assertNull(Favorites.load(app));
        assertNull(Downlines.load(app));
        assertNull(SOS.load(app));

        // Hands the settings result to the dashboard using the same intent that opened settings,
        // so it matches the request; the dashboard then starts the launcher and finishes.
        shadowOf(dashboard).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent restart = Host.nextStarted(1000);
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        Host.follow(restart);
        // With no account left, the launcher goes to the intro.
        assertEquals(IntroActivity.class.getName(), Host.nextStarted(15000).getComponent().getClassName());
    }

    /** A returning user signed in: the first launch's welcome passed, its data saved and the setup done. */
    private void signedIn(String email, String password) {
        // firstStart signs the user in, and clearing the first-time flag makes the app treat them
        // as a user who has already done setup.
        Host.firstStart(email, password);
        HoneyShareApplication.setIsFirstTime(false);
    }

    /** That user's settings screen, as the dashboard opens it; kept by its controller, as it is recreated on a language change. */
    private ActivityController<SettingsActivity> settings(String email, String password) {
        signedIn(email, password);
        // setup() takes the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static Activity open(ActivityController<SettingsActivity> settings, int row) throws Exception {
        // Clicks the row and follows the intent it starts, returning the activity that was opened.
        settings.get().findViewById(row).performClick();
        return Host.follow(Host.nextStarted(1000));
    }

    private static Fragment shown(ActivityController<SettingsActivity> settings) {
        // The fragment in settings_container, or null while the rows are shown.
        return settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Answers the image picker the app started with a picture of the device; returns the crop it then starts. */
    private Intent pickImage(Activity screen) throws IOException {
        Intent pick = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 120 by 90 picture, not square, written to the cache directory and returned as the
        // picked image's Uri.
        File picture = new File(app.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = Host.nextStarted(1000);
        // The crop must work on the exact file that was picked.
        assertEquals(Uri.fromFile(picture), crop.getData());
        return crop;
    }

    /** Answers the crop screen as it does: a square picture of that size written where asked, OK. Returns its bytes. */
    private static byte[] answerCrop(Activity screen, Intent crop, int size) throws IOException {
        // The crop writes to the location the app passed in EXTRA_OUTPUT, and the result carries
        // the same Uri back.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        return Files.readAllBytes(new File(output.getPath()).toPath());
    }

    /** The device's contacts provider, answering the two queries the app makes: a contact's name, and its phones. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is an ID, a display name and a mobile number; IDs 1 to 3 match the slots the
         * SOS test picks.
         */
        private static final String[][] PEOPLE = {{"1", "Dad", "+60111111111"}, {"2", "Nurse", "+60122222222"}, {"3", "Ben", "+60133333333"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A first path segment of contacts means a lookup by contact ID in the URI; any other
            // URI is the phone query, which is matched on args[0] as the contact ID.
            boolean contact = uri.getPathSegments().get(0).equals("contacts");
            MatrixCursor cursor = new MatrixCursor(contact
                    ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}
                    : new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] person : PEOPLE) {
                if (contact && person[0].equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{person[0], person[1]});
                } else if (!contact && person[0].equals(args[0])) {
                    // Each phone is reported as a mobile number.
                    cursor.addRow(new Object[]{person[0], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, person[2]});
                }
            }
            // When no row matches, the cursor is returned empty.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
