/*
 * Walks the first-run setup that follows a first sign-in. setUp signs a user in, launches the
 * launcher, continues from WelcomeActivity and builds SetupActivity from the intent it starts; the
 * tests then step through the ViewPager with next, which presses continue and waits for the given
 * page index. The name, gender, birth date, photo and categories that setup sends to the server
 * are copied into saved first, then written back in tearDown under the server state's lock, and
 * the default locale is restored too. The gallery and crop screens are played by answering their
 * intents, and favourites rows are reached through row and toggle.
 */
package com.quameria.honeyshare;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quameria.honeyshare.data.types.Favorites;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.setup.SetupActivity;
import com.quameria.honeyshare.setup.WelcomeActivity;
import com.quameria.honeyshare.utils.CustomDialog;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import honeyshare.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run setup after a first login: WelcomeActivity, SetupActivity's seven pages, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Server ID of the user whose setup is walked.
     */
    private static final String CAROL = "HS10000003";
    /**
     * Kept so setup() always returns the controller's current activity, even after a language
     * change recreates it.
     */
    private ActivityController<SetupActivity> controller;
    /**
     * Holds only the copied fields that tearDown restores; it is not a full user.
     */
    private State.User saved;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        locale = Locale.getDefault();
        State.User carol = Host.server.state().users.get(CAROL);
        // A fresh User with a copied category list, so changes setup makes to the server's list do
        // not reach the backup.
        saved = new State.User();
        saved.fullname = carol.fullname;
        saved.gender = carol.gender;
        saved.dateOfBirth = carol.dateOfBirth;
        saved.photo = carol.photo;
        saved.activeCategories = new ArrayList<>(carol.activeCategories);
        Host.signIn("carol@honeyshare.example", "carolpass1");

        Host.launch(LauncherActivity.class);
        WelcomeActivity welcome = (WelcomeActivity) Host.follow(Host.nextStarted(15000));
        welcome.findViewById(R.id.welcome_continue_btn).performClick();
        Intent setup = Host.nextStarted(1000);
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Built with the started intent, so any extras it carries reach SetupActivity.
        controller = Robolectric.buildActivity(SetupActivity.class, setup).setup();
        Host.settle(300);
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Locale.setDefault(locale);
        // Restores while holding the state object's monitor, the same lock any server code that
        // synchronizes on it uses.
        synchronized (Host.server.state()) {
            State.User carol = Host.server.state().users.get(CAROL);
            carol.fullname = saved.fullname;
            carol.gender = saved.gender;
            carol.dateOfBirth = saved.dateOfBirth;
            carol.photo = saved.photo;
            carol.activeCategories = saved.activeCategories;
        }
    }

    @Test
    public void setupWalksSevenPagesToTheDashboard() throws Exception {
        // language: changes the app's locale
        setup().findViewById(R.id.cn_tra_lang).performClick();
        // The language page applies the choice at once: JVM default, app configuration and stored
        // code.
        Host.settle(300);
        assertEquals(new Locale("zh", "TW"), Locale.getDefault());
        assertEquals(new Locale("zh", "TW"), RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        assertEquals("CN_TRA", HoneyShareApplication.getLang());

        next(1);   // profile picture
        next(2);   // profile, unchanged
        next(3);   // favourites
        next(4);   // lockscreen
        next(5);   // data usage
        // Page 5 stores the data-usage choice right away.
        setup().findViewById(R.id.wifi_only_txt).performClick();
        assertTrue(HoneyShareApplication.getDataUsage());
        next(6);   // location
        setup().findViewById(R.id.loc_1hour_txt).performClick();
        // One hour is 3600000 ms.
        assertEquals(3600000L, HoneyShareApplication.locationUpdateFrequency());
        assertTrue(HoneyShareApplication.isAutoLocation());

        // Continue on the last page ends setup: it clears the first-time flag and starts
        // WelcomeActivity with setting_up set, which shows the done message.
        setup().findViewById(R.id.cont_setup_btn).performClick();
        assertFalse(HoneyShareApplication.getIsFirstTime());
        Intent done = Host.nextStarted(1000);
        assertTrue(done.getBooleanExtra("setting_up", false));
        WelcomeActivity welcome = (WelcomeActivity) Host.follow(done);
        assertEquals(welcome.getString(R.string.welcome_done_msg), ((TextView) welcome.findViewById(R.id.welcome_msg_txt)).getText().toString());
        welcome.findViewById(R.id.welcome_continue_btn).performClick();
        Intent dashboard = Host.nextStarted(1000);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts the dashboard in a fresh task, so back cannot
        // return to setup.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());
    }

    @Test
    public void profileChangesAreSentAndThePageAdvancesOnTheReply() throws Exception {
        next(1);
        next(2);
        ((EditText) setup().findViewById(R.id.setup_name)).setText("Carol Wong Mei");
        setup().findViewById(R.id.setup_male_rb).performClick();
        setup().findViewById(R.id.setup_dob_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1986, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);

        // Count taken before both taps; only the request that reached the server counts, so the
        // total rises by exactly one.
        int changes = LoginScreenTest.requests("changeProfile");
        ShadowLog.clear();
        // a reply that is not a profile (a captive portal's page) keeps the page
        PasswordOtpTest.portal(() -> setup().findViewById(R.id.cont_setup_btn).performClick());
        // The failed reply leaves the pager on the profile page.
        assertEquals(2, pager().getCurrentItem());
        setup().findViewById(R.id.cont_setup_btn).performClick();
        // Right after the tap the page has not moved; it only advances once the reply comes in.
        assertEquals(2, pager().getCurrentItem());   // waits for the reply
        Host.settle(() -> pager().getCurrentItem() == 3, 10000);
        assertEquals(changes + 1, LoginScreenTest.requests("changeProfile"));
        // The saves write nothing containing the auth token to the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains(HoneyShareApplication.mAuthToken)));
        State.User carol = Host.server.state().users.get(CAROL);
        assertEquals("Carol Wong Mei", carol.fullname);
        assertEquals("M", carol.gender);
        assertEquals("1986-01-05", carol.dateOfBirth);
        UserProfile profile = UserProfile.load(RuntimeEnvironment.getApplication());
        assertEquals("Carol Wong Mei", profile.fullname);
        assertEquals("1986-01-05", profile.dateOfBirth);
    }

    @Test
    public void continueTappedTwiceBeforeTheReplyAdvancesOnePage() {
        next(1);
        next(2);
        ((EditText) setup().findViewById(R.id.setup_name)).setText("Carol Wong Mei");
        // Two taps before any reply send two requests, yet the pager must move only one page.
        int changes = LoginScreenTest.requests("changeProfile");
        setup().findViewById(R.id.cont_setup_btn).performClick();
        setup().findViewById(R.id.cont_setup_btn).performClick();
        Host.settle(() -> LoginScreenTest.requests("changeProfile") == changes + 2 && pager().getCurrentItem() > 2, 10000);
        // An extra wait gives a second advance time to happen, so the check that follows can catch
        // one.
        Host.settle(500);
        assertEquals(3, pager().getCurrentItem());
    }

    /**
     * The gallery and android-crop's CropImageActivity are played: each started intent is answered
     * with the result it would give, the crop having written its square output file.
     */
    @Test
    public void profilePictureIsPickedCroppedSquareAndUploaded() throws Exception {
        next(1);
        setup().findViewById(R.id.setup_prof_pic_btn).performClick();
        // The profile picture button starts a gallery pick for a result.
        ShadowActivity.IntentForResult pick = shadowOf(setup()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = image(new File(setup().getCacheDir(), "gallery.png"), 300, 200);
        shadowOf(setup()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(setup()).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop is started with android-crop's request code, on the picked file, with a 1:1
        // aspect.
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the crop activity by writing a 200 by 200 output file where the app asked.
        image(new File(output.getPath()), 200, 200);
        // Robolectric's MediaStore decodes by name: it is told the sizes of both files
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(picked), 300, 200);
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 200, 200);
        int uploads = LoginScreenTest.requests("mobileUpdateProfileImage");
        shadowOf(setup()).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        Host.settle(() -> LoginScreenTest.requests("mobileUpdateProfileImage") == uploads + 1, 10000);
        String photo = Host.server.state().users.get(CAROL).photo;
        // Real PNG bytes are uploaded, so ImageIO can decode them on the JVM and confirm the
        // square size.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(Base64.decode(photo, Base64.DEFAULT)));
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // The stored profile ends up with the same photo string the server holds.
        Host.settle(() -> photo.equals(UserProfile.load(RuntimeEnvironment.getApplication()).photo), 10000);
    }

    private static File image(File file, int width, int height) throws Exception {
        // Writes a blank PNG of the given size to the file and returns the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void favouritesAreFetchedEachToggleSentAndFewerThanThreeStay() {
        next(1);
        next(2);
        next(3);
        ListView list = setup().findViewById(R.id.favorites_listview);
        // Category codes in list-row order, indexes 0 to 4.
        List<String> categories = Arrays.asList("FOOD", "FASHION", "BEAUTY", "ELECTRONICS", "TRAVEL");
        for (int i = 0; i < categories.size(); i++) {
            // Each row's checkbox starts in the state fetched from the server.
            assertEquals(saved.activeCategories.contains(categories.get(i)), row(list, i).isChecked());
        }
        // Carol has FOOD, ELECTRONICS, TRAVEL and ENTERTAINMENT: down to two
        toggle(list, 3);
        toggle(list, 4);
        Host.settle(() -> Host.server.state().users.get(CAROL).activeCategories.size() == 2, 10000);
        assertFalse(Host.server.state().users.get(CAROL).activeCategories.contains("TRAVEL"));
        // The local Favorites copy marks row 4 inactive.
        assertEquals("N", Favorites.load(RuntimeEnvironment.getApplication()).simpleAdsCategoryRestList[4].isActive);

        // Continue with fewer than three favourites shows a CustomDialog asking for three, and
        // closing it keeps the pager on page 3.
        setup().findViewById(R.id.cont_setup_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        assertEquals(setup().getString(R.string.fav_choose_3_alert_lbl), ((TextView) dialog.findViewById(R.id.diolog_info)).getText().toString());
        dialog.findViewById(R.id.pose_btn).performClick();
        Host.settle(300);
        assertEquals(3, pager().getCurrentItem());

        // Turning row 1 on brings the count back to three, so next can reach page 4.
        toggle(list, 1);
        Host.settle(() -> Host.server.state().users.get(CAROL).activeCategories.contains("FASHION"), 10000);
        next(4);
    }

    private static CheckBox row(ListView list, int position) {
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted from the list position.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favorite_cat_checkbox);
    }

    private static void toggle(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favorite_cat_all).performClick();
        // Short settle so the toggle's request is on its way before the next step.
        Host.settle(200);
    }

    private SetupActivity setup() {
        return controller.get();
    }

    private ViewPager pager() {
        return setup().findViewById(R.id.setup_viewPager);
    }

    /** Presses continue and waits for the page. */
    private void next(int page) {
        setup().findViewById(R.id.cont_setup_btn).performClick();
        // Waits for the pager index, then settles a little more so the page's views are ready.
        Host.settle(() -> pager().getCurrentItem() == page, 10000);
        Host.settle(200);
    }
}
