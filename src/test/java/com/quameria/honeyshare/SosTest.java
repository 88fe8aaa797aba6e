/*
 * Exercises the SOS alert on LockscreenActivity and on the dashboard's AppSOSActivity. A long
 * press on the profile photo shows the alert. Its ring and SMS buttons each open a dialog that
 * counts down five seconds before acting; pose_btn acts at once, and nege_btn or back does
 * nothing. after() moves the main looper's clock, the players list holds media players in the
 * order they were made, and sent texts are read from HostSmsManager.SENT as number and body pairs.
 * SOS contacts come from the server user and the position from Host.location.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quameria.honeyshare.settings.AppSOSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SOS alert of the lockscreen: ring and SMS with their countdowns, and the dashboard's SOS screen. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    /**
     * Written to the app's "ringtone" preference. DEFAULT_TONE is set as the system ringtone and
     * is what plays when that preference is not set.
     */
    private static final String CHOSEN_TONE = "content://media/internal/audio/media/12";
    private static final String DEFAULT_TONE = "content://media/internal/audio/media/3";

    private Application app;
    /**
     * Filled by the create listener, so players.get(0) belongs to the first dialog opened in a
     * test and get(1) to the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // the device's ringtones, and its players, which refuse to start from a wrong state as Android's do
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // Sets the device ringtone that the ring dialog falls back to.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, DEFAULT_TONE);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void longPressShowsAlertTapHidesItAndAlertSwitchOffHidesButtons() {
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        View alert = lock.findViewById(R.id.sos_alert);
        assertEquals(View.GONE, alert.getVisibility());
        // The alert starts GONE. The long press shows it with both buttons, and a plain tap on the
        // photo hides it again.
        lock.findViewById(R.id.userProfilePhoto).performLongClick();
        assertTrue(alert.isShown());
        assertTrue(lock.findViewById(R.id.ring_btn).isShown());
        assertTrue(lock.findViewById(R.id.sms_btn).isShown());
        lock.findViewById(R.id.userProfilePhoto).performClick();
        assertEquals(View.GONE, alert.getVisibility());

        // commit writes before the relaunch reads "alert" as false. The buttons are then INVISIBLE
        // rather than GONE.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alert", false).commit();
        lock = Host.launch(LockscreenActivity.class);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.ring_btn).getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.sms_btn).getVisibility());
    }

    @Test
    public void ringCountsDownThenRingsChosenToneUntilStopped() {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("ringtone", CHOSEN_TONE).commit();
        // The dialog's player is created with the chosen tone before any time passes.
        Dialog dialog = press(Host.launch(LockscreenActivity.class), R.id.ring_btn);
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(CHOSEN_TONE), shadowOf(player).getDataSource());
        // After 1 s of the 5 s countdown, the text reads 4 and nothing plays yet.
        after(1000);
        assertEquals("Phone will ring in 4", text(dialog));
        assertFalse(player.isPlaying());

        // 1 s plus 4 s reaches the end of the countdown, and the tone starts and loops.
        after(4000);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals("Ringing…", text(dialog));
        // It is still playing 10 s later; the only way to end it is the Stop button.
        after(10000);
        assertTrue(player.isPlaying());
        Button stop = dialog.findViewById(R.id.pose_btn);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        // after(0) runs the work posted by the click. END means the player has been released.
        after(0);
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void ringNowRingsDefaultToneAtOnceAndCancelStopsTheCountdown() {
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        Dialog dialog = press(lock, R.id.ring_btn);
        // pose_btn rings at once without the countdown. With no "ringtone" preference, the system
        // default plays.
        dialog.findViewById(R.id.pose_btn).performClick();
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(DEFAULT_TONE), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // The same button now stops the ringing and releases the player.
        dialog.findViewById(R.id.pose_btn).performClick();
        after(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        dialog = press(lock, R.id.ring_btn);
        // Cancel dismisses the dialog. 6 s is past the countdown, and the second dialog's player
        // is found released.
        dialog.findViewById(R.id.nege_btn).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        after(6000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void smsCountsDownThenTextsPositionToEachContactWithNumber() {
        State.User alice = Host.server.state().users.get("HS10000001");
        String[] names = alice.sosNames, numbers = alice.sosNumbers;
        // Contacts are set on the server user only for the first start, which reads them. They are
        // restored in finally so later tests see the originals.
        alice.sosNames = new String[]{"Mum", "Dad", "Sis"};
        // The second contact has an empty number: all three names appear in the dialog, but only
        // two texts go out.
        alice.sosNumbers = new String[]{"+60129876543", "", "+60121112222"};
        try {
            Host.firstStart("alice@honeyshare.example", "alicepass1");
        } finally {
            alice.sosNames = names;
            alice.sosNumbers = numbers;
        }
        Host.receiverService();
        // Gives the app a position to put in the SOS text.
        Host.location(3.1412, 101.6865);
        Host.settle(() -> app.getFileStreamPath("Weather.obj").exists(), 10000);

        Dialog dialog = press(Host.launch(LockscreenActivity.class), R.id.sms_btn);
        after(1000);
        // After 1 s the countdown shows 4 seconds left and nothing has been sent.
        assertEquals("An SOS text with your location will be sent to: Mum, Dad, Sis\n\nSending in 4 seconds", text(dialog));
        assertTrue(HostSmsManager.SENT.isEmpty());

        after(4000);
        List<String[]> sent = HostSmsManager.SENT;
        assertEquals(2, sent.size());
        assertEquals("+60129876543", sent.get(0)[0]);
        assertEquals("+60121112222", sent.get(1)[0]);
        // The body ends with a line holding a map link with the position to four decimals, and
        // both contacts get the same body.
        assertTrue(sent.get(0)[1].endsWith("\ngoogle.cn/maps/?q=3.1412,101.6865"));
        assertEquals(sent.get(0)[1], sent.get(1)[1]);
        assertEquals("SOS message sent", text(dialog));
    }

    @Test
    public void smsPositionKeepsDecimalPointsInCommaDecimalLocale() {
        Host.firstStart("alice@honeyshare.example", "alicepass1");
        Host.receiverService();
        Host.location(3.1090, 101.6100);
        Host.settle(() -> app.getFileStreamPath("Weather.obj").exists(), 10000);
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        Locale device = Locale.getDefault();
        // The Indonesian locale writes decimals with a comma, yet the link must still read
        // 3.1090,101.6100.
        Locale.setDefault(new Locale("id", "ID"));
        try {
            // pose_btn sends at once, so only this press runs under the changed locale before
            // finally restores the device's.
            press(lock, R.id.sms_btn).findViewById(R.id.pose_btn).performClick();
        } finally {
            Locale.setDefault(device);
        }
        assertTrue(HostSmsManager.SENT.get(0)[1].endsWith("\ngoogle.cn/maps/?q=3.1090,101.6100"));
    }

    @Test
    public void smsSendNowSendsAtOnceAndCancelOrBackSendsNothing() {
        // No position is set in this test, so the body below has no map link.
        Host.firstStart("alice@honeyshare.example", "alicepass1");
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        Dialog dialog = press(lock, R.id.sms_btn);
        // Sends at once to the one contact with a number; a second press on the same button
        // dismisses the dialog.
        dialog.findViewById(R.id.pose_btn).performClick();
        List<String[]> sent = HostSmsManager.SENT;
        assertEquals(1, sent.size());
        assertEquals("+60129876543", sent.get(0)[0]);
        assertFalse(sent.get(0)[1].contains("maps"));
        dialog.findViewById(R.id.pose_btn).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());

        dialog = press(lock, R.id.sms_btn);
        // Cancel, and later back, dismiss the dialog, and 6 s past the countdown the sent list
        // still holds one text.
        dialog.findViewById(R.id.nege_btn).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        after(6000);
        assertEquals(1, sent.size());

        dialog = press(lock, R.id.sms_btn);
        dialog.onBackPressed();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        after(6000);
        assertEquals(1, sent.size());
    }

    @Test
    public void smsWithoutContactsOpensNothing() {
        // This user has no SOS contacts, so the SMS button opens no dialog and the alert stays
        // shown.
        Host.firstStart("carol@honeyshare.example", "carolpass1");
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        lock.findViewById(R.id.userProfilePhoto).performLongClick();
        lock.findViewById(R.id.sms_btn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(lock.findViewById(R.id.sos_alert).isShown());
    }

    @Test
    public void dashboardPhotoOpensSosScreenWithAlertAlwaysShown() throws Exception {
        DashboardActivity dashboard = (DashboardActivity) Host.follow(Host.returningUser("alice@honeyshare.example", "alicepass1"));
        // Clears the starts made during sign-in so that nextStarted returns the one from the photo
        // tap.
        shadowOf(app).clearNextStartedActivities();
        dashboard.findViewById(R.id.prof_pic_img).performClick();
        Intent sos = Host.nextStarted(1000);
        assertEquals(AppSOSActivity.class.getName(), sos.getComponent().getClassName());

        AppSOSActivity screen = (AppSOSActivity) Host.follow(sos);
        // Here the alert shows from the start, with the date and time INVISIBLE and the photo
        // disabled. Opening the SMS dialog leaves the alert shown, unlike on the lock screen.
        assertTrue(screen.findViewById(R.id.sos_alert).isShown());
        assertTrue(screen.findViewById(R.id.ring_btn).isShown());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.lockscreen_date_time).getVisibility());
        assertFalse(screen.findViewById(R.id.userProfilePhoto).isEnabled());
        screen.findViewById(R.id.sms_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.findViewById(R.id.sos_alert).isShown());
    }

    /** Shows the SOS alert with a long press on the photo and presses one of its buttons; returns the dialog that opens. */
    private static Dialog press(LockscreenActivity lock, int button) {
        lock.findViewById(R.id.userProfilePhoto).performLongClick();
        lock.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // On the lock screen, a button press hides the alert while its dialog shows.
        assertFalse(lock.findViewById(R.id.sos_alert).isShown());
        return dialog;
    }

    private static String text(Dialog dialog) {
        // The dialog's info line carries both the countdown text and the final status text.
        return ((TextView) dialog.findViewById(R.id.diolog_info)).getText().toString();
    }

    private static void after(int millis) {
        // Moves the main looper's clock forward by millis and runs tasks due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
