/*
 * Each test starts from Host.setUp and ends with Host.tearDown, then checks which activity or page
 * the screen under test starts. Started intents are read back through Host.nextStarted, so every
 * assertion is on the next intent the app started, in order.
 */
package com.quameria.honeyshare;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quameria.honeyshare.setup.IntroActivity;
import com.quameria.honeyshare.setup.RegisterActivity;
import com.quameria.honeyshare.utils.InternalWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install: the launcher routes to the intro, whose buttons and the register screen open their pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchIntroTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Host.setUp hands back the Application whose started-activity queue the tests read.
        app = Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void launchOnFreshInstallShowsIntro() {
        Host.launch(LauncherActivity.class);
        // The launcher only routes after its splash, which is why this wait is much longer than
        // the button tests' 1000.
        assertEquals(IntroActivity.class.getName(), Host.nextStarted(15000).getComponent().getClassName());
    }

    @Test
    public void launchKeepsTheMainThreadFreeDuringTheSplash() {
        Host.launch(LauncherActivity.class);
        // Idling runs every main-looper task already due; if routing held the main thread through
        // the splash, the intro would already be queued and the null check would fail.
        shadowOf(Looper.getMainLooper()).idle();
        // the routing ran on the main thread without holding it until the splash time is up
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(IntroActivity.class.getName(), Host.nextStarted(15000).getComponent().getClassName());
    }

    @Test
    public void launchAsksForLocationNotYetGranted() {
        // With both location permissions denied, launching must request them, under request code
        // 10, with fine location listed before coarse.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(Host.launch(LauncherActivity.class)).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[1]);
    }

    @Test
    public void introTutorialAndRegisterButtons() {
        IntroActivity intro = Host.launch(IntroActivity.class);
        intro.findViewById(R.id.tutorial_btn_intro).performClick();
        Intent tutorial = Host.nextStarted(1000);
        assertEquals(InternalWebActivity.class.getName(), tutorial.getComponent().getClassName());
        // The language comes from the default locale; with zh_HK the same link ends in
        // lang=ZH-RTW, as the next test checks.
        assertEquals("https://www.service-host.example/HoneyShare/m/tutorial?lang=EN", tutorial.getDataString());

        intro.findViewById(R.id.register_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void registerButtonsOpenTheirPages() {
        Locale before = Locale.getDefault();
        // The locale is changed only around the launch and restored before the clicks, so the
        // links prove the language is read when the screen is created, not at click time;
        // restoring it also keeps the locale from leaking into other tests.
        Locale.setDefault(new Locale("zh", "HK"));
        RegisterActivity register = Host.launch(RegisterActivity.class);
        Locale.setDefault(before);
        register.findViewById(R.id.register_mobile).performClick();
        Intent mobile = Host.nextStarted(1000);
        assertEquals(InternalWebActivity.class.getName(), mobile.getComponent().getClassName());
        assertEquals("https://www.service-host.example/HoneyShare/m/registrationWithMobile?lang=ZH-RTW", mobile.getDataString());

        register.findViewById(R.id.register_email).performClick();
        assertEquals("https://www.service-host.example/HoneyShare/m/registrationWithEmail?lang=ZH-RTW",
                Host.nextStarted(1000).getDataString());

        register.findViewById(R.id.register_tnc_btn).performClick();
        Intent terms = Host.nextStarted(1000);
        // The terms page is checked as an ACTION_VIEW of the terms URL, not as an
        // InternalWebActivity start like the two registration pages above.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.service-host.example/tnc/tnc.html", terms.getDataString());
    }
}
