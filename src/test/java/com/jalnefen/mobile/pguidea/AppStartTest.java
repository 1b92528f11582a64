/*
 * Launches the app through Phone, which plays a first-time user on a 360×640 dp screen with the
 * pass service present, then checks the screens it recorded, their texts, what the app stored and
 * what it handed to the system.
 */
package com.jalnefen.mobile.pguidea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.PhoneNumberUtils;
import android.widget.EditText;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.UserMainActivity;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.AppServer;

/** The app's start from its launcher, played by Phone (the runner PhoneRun uses), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.WithPassService.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /**
     * Prints to standard output, saves no pictures and has no stop screen, so it plays on until a
     * screen stays still.
     */
    private Phone phone = new Phone(null, null, System.out);

    /** A launch starts a new process: statics that earlier tests' activities left set start over. */
    @Before
    public void newProcess() {
        MainActivity.introShown = false;
        LoginHelper.forceUpdate = false;
    }

    @After
    public void closeTheAppAndAnnounceTheDataFilesVersion() {
        // Closing destroys every activity still up; clearing server.version keeps the
        // newer-version test from reaching the others.
        phone.close();
        System.clearProperty("server.version");
    }

    @Test
    public void firstRunShowsIntroConsentsAndTutorialThenHomeWithTheServersDataAndTheSecondRunGoesStraightHome() {
        AppServer.start();
        // On the first run Phone's taps answer every consent, permission and tutorial screen, and
        // the run ends on the home screen.
        Activity home = phone.launch();

        assertTrue(home instanceof MainActivity);
        // The first seven screens are checked in order: each permission prompt follows a dialog on
        // IntroActivity.
        assertEquals(List.of("MainActivity", "IntroActivity", "MainPopupActivity", "IntroActivity + dialog",
                "IntroActivity + permission android.permission.READ_PHONE_STATE", "IntroActivity + dialog",
                "IntroActivity + permission android.permission.ACCESS_FINE_LOCATION"), phone.shown.subList(0, 7));
        assertTrue(phone.shown.contains("GuideActivity"));
        // The texts of the last screen shown, the home screen, must include a notice from the
        // server's data.
        List<String> homeTexts = phone.texts.get(phone.texts.size() - 1);
        assertTrue(homeTexts.toString(), homeTexts.contains("외래 진료시간 변경 안내"));
        assertEquals("Y", LoginHelper.getCommonPref(home, "BEACON"));
        assertTrue(LoginHelper.getBooleanPref(home, "FIRSTCHECK", false));
        phone.close();

        phone = new Phone(null, null, System.out);
        assertTrue(phone.launch() instanceof MainActivity);
        // On the second run only MainActivity and IntroActivity may appear: no consent, popup or
        // tutorial.
        assertTrue(phone.shown.toString(), phone.shown.stream().allMatch(name -> name.matches("MainActivity|IntroActivity")));
    }

    @Test
    public void aReturningAutoLoginUserSignsInAtTheLoginTheIntroOpensAndHomeHoldsTheNewSession() {
        AppServer.start();
        phone.launch();
        phone.close();
        // Seeds auto login and an old session token, as a returning user's preferences would hold.
        LoginHelper.putCommonBoolean(RuntimeEnvironment.getApplication(), "AUTO_LOGIN", true);
        LoginHelper.putCommonPref(RuntimeEnvironment.getApplication(), "TOKEN_ID", "old-session");

        // Stops at the login screen so the test can type into it; goOn then plays to the next
        // still screen.
        phone = new Phone(null, "NewMBILoginActivity", System.out);
        Activity login = phone.launch();
        assertTrue(String.valueOf(login), login instanceof NewMBILoginActivity);
        assertFalse(BaseApplication.passUnsupported); // the phone's pass service is offered
        ((EditText) login.findViewById(R.id.et_id)).setText("patient01");
        ((EditText) login.findViewById(R.id.et_pw)).setText("test1234!");
        login.findViewById(R.id.btn_login).performClick();
        Activity top = phone.goOn();

        // home takes the answer: the new session is stored, home shows the user's number and opens the user's timeline
        int home = phone.shown.lastIndexOf("MainActivity");
        assertTrue(phone.shown.toString(), home > phone.shown.indexOf("NewMBILoginActivity"));
        String token = LoginHelper.getCommonPref(top, "TOKEN_ID");
        // The common TOKEN_ID must be a new, non-empty token, and the per-user TOKEN_ID must equal
        // it.
        assertFalse(token, token.isEmpty() || token.equals("old-session"));
        assertEquals(token, LoginHelper.getPref(top, "TOKEN_ID"));
        assertTrue(phone.texts.get(home).contains(PhoneNumberUtils.formatNumber("01012345678")));
        assertTrue(top instanceof UserMainActivity);
    }

    @Test
    public void aNewerServerVersionShowsTheForcedUpdateAndConfirmingItOpensTheStoreAndEndsTheApp() {
        AppServer.start();
        System.setProperty("server.version", "1.1");

        // A null from launch means the process ended; the last screen recorded is the update
        // dialog on IntroActivity.
        assertNull(phone.launch());
        assertEquals("IntroActivity + dialog", phone.shown.get(phone.shown.size() - 1));
        assertTrue(phone.texts.get(phone.texts.size() - 1).get(0).startsWith("새로운 버전이 있습니다."));
        // Confirming opened the store page outside the app, recorded as the first outside intent.
        assertEquals("market://details?id=com.jalnefen.mobile.pguidea", phone.outside.get(0).getDataString());
        assertFalse(LoginHelper.forceUpdate);
    }
}
