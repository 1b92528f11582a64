/*
 * Drives the login screen under Robolectric against AppServer: each test opens NewMBILoginActivity
 * from a caller (MainActivity or a bare Activity), types or taps through it, then checks the
 * dialog it shows, the intent it starts, or the result it returns and what LoginHelper stored.
 * Main-thread work runs only when a test idles the main looper, so the helpers idle before reading
 * dialogs and after clicks, and await polls for asynchronous outcomes such as server replies.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.MenuActivity;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ipc.pass.RemotePassService;
import standin.AppServer;
import standin.DevicePassService;

/** The login screen against the stand-in server; the biometric prompt's outcome comes from Robolectric's host shadow. */
@RunWith(RobolectricTestRunner.class)
public class NewMBILoginActivityTest {

    @Before
    public void setUp() {
        AppServer.start();
        // Set true so MainActivity treats the intro as done; AppStartTest sets it back to false
        // for its launches.
        MainActivity.introShown = true;
    }

    @After
    public void tearDown() {
        // Removes the io scheduler handler the pass test installs, so later tests run Rx work on
        // background threads again.
        RxJavaPlugins.reset();
        CustomDialog.dismissCurrent(); // a static: it would outlive this test's activities
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper and sleeping 50 ms per round so background
        // threads can post their results; the final assertion fails with "timed out" if done never
        // turns true.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on top. */
    private static void clickInDialog(int id) {
        // Idling first lets a dialog posted to the looper appear; idling after runs what the click
        // posted.
        idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static String dialogMessage() {
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    /** Opens the login screen the way the caller started it; the started intent is what comes back. */
    private static NewMBILoginActivity open(Activity caller) {
        idle();
        // Takes the caller's next started intent, checks that it targets the login screen, and
        // builds the screen from that very intent, so the extras the caller put in reach it.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(NewMBILoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NewMBILoginActivity.class, started).setup().get();
    }

    private static NewMBILoginActivity openFrom(Activity caller) {
        // Starts login the way the app's callers do, through LoginHelper, rather than by building
        // an intent here.
        LoginHelper.startLogin(caller);
        return open(caller);
    }

    private static void typeAndLogin(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pw)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Hands the finished login screen's answer back to its caller. */
    private static JSONObject answer(Activity caller, NewMBILoginActivity login) throws Exception {
        // The screen finishes only after the server answers, so wait until it is finishing before
        // reading its result.
        await(login::isFinishing);
        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Hands the result to the caller as the framework would, which runs the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(login.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        if (!(caller instanceof MainActivity)) // as the app's callers do with a result 1119
            LoginHelper.onLoginResult(caller, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        // LOGIN_DATA holds the login answer as JSON text.
        return new JSONObject(shadow.getResultIntent().getStringExtra("LOGIN_DATA"));
    }

    private static Activity caller() {
        // A bare Activity as caller, so only LoginHelper's handling of the result runs, not one of
        // the app's screens.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loginFromTheMainScreenStoresTheLoginTheMenuShowsTheNameAndLogoutClearsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the home data has come
        main.findViewById(R.id.nb03).performClick(); // reservations: login needed
        // Confirming the dialog that asks to log in makes MainActivity start the login screen.
        clickInDialog(R.id.confirmBut);
        NewMBILoginActivity login = open(main);
        typeAndLogin(login, "patient01", "test1234!");
        JSONObject data = answer(main, login);

        // An id and password login answers with LOGIN_TYPE "D"; the biometric test expects "G"
        // instead.
        assertEquals("D", data.getString("LOGIN_TYPE"));
        assertEquals(data.getString("TOKEN_ID"), LoginHelper.getPref(main, "TOKEN_ID"));
        assertEquals(32, LoginHelper.getPref(main, "TOKEN_ID").length());
        assertEquals("10000001", LoginHelper.getPref(main, "PID"));
        assertEquals("01012345678", LoginHelper.getPref(main, "HAND_NO"));
        assertEquals("Y", LoginHelper.pwdModifyYn);
        assertEquals("N", LoginHelper.getCommonPref(main, "LAST_LOGIN_SPASS"));

        main.findViewById(R.id.menuBut).performClick();
        // The menu is built from the intent main started, so it reads the stored login as the app
        // would.
        Intent menuIntent = shadowOf(main).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        TextView userName = menu.findViewById(R.id.userName);
        assertEquals("김하늘", userName.getText().toString());

        userName.performClick(); // logged in: asks to log out
        clickInDialog(R.id.confirmBut);
        // Logout clears the stored login asynchronously, so wait for TOKEN_ID to become empty
        // before checking USER_NM.
        await(() -> LoginHelper.getPref(main, "TOKEN_ID").isEmpty());
        assertEquals("", LoginHelper.getPref(main, "USER_NM"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        Activity caller = caller();
        NewMBILoginActivity login = openFrom(caller);
        typeAndLogin(login, "patient02", "wrong-password");
        // The rejection arrives asynchronously; the dialog text only has to start with the
        // expected message.
        await(() -> ShadowDialog.getLatestDialog() != null
                && dialogMessage().startsWith("아이디 또는 비밀번호가 일치하지 않습니다."));
        // A failed login keeps the screen open and stores no token.
        assertTrue(!login.isFinishing());
        assertEquals("", LoginHelper.getPref(caller, "TOKEN_ID"));
    }

    @Test
    public void anEmptyIdShowsTheScreensOwnMessage() {
        NewMBILoginActivity login = openFrom(caller());
        typeAndLogin(login, "", "test1234!");
        // Checked after one idle with no wait for the server: the screen rejects an empty id
        // itself, with a message from its own resources.
        assertEquals(login.getString(R.string.login_id_message), dialogMessage());
    }

    @Test
    public void biometricLoginTakesIdAndPasswordOnceThenTheStoredToken() throws Exception {
        Activity caller = caller();
        NewMBILoginActivity login = openFrom(caller);
        login.findViewById(R.id.auth_bio_layout).performClick(); // "F": no biometric login stored yet
        // With no biometric login stored, tapping the biometric tab starts AuthBioPopupActivity,
        // which asks once for id and password.
        Intent popupIntent = shadowOf(login).getNextStartedActivity();
        AuthBioPopupActivity popup = Robolectric.buildActivity(AuthBioPopupActivity.class, popupIntent).setup().get();
        typeAndLogin(popup, "patient02", "pass5678");
        assertTrue(popup.isFinishing());
        // The popup's result is handed back to the login screen by hand; nothing else here
        // delivers results between activities.
        shadowOf(login).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        idle();
        // Succeeds the biometric prompt the login screen opened, which completes the login.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject first = answer(caller, login);
        assertEquals("G", first.getString("LOGIN_TYPE"));
        // After this login the app remembers "G" as its login type, which turns later logins into
        // token logins.
        assertEquals("G", LoginHelper.getCommonPref(caller, "LOGIN_TYPE"));

        // "G", opened as WebAUTHActivity opens it: no BUNDLE; the prompt starts by itself
        LoginHelper.clearSession(caller);
        Intent again = new Intent(caller, NewMBILoginActivity.class).putExtra("FINGER", true)
                .putExtra("FINGER_ID", LoginHelper.getCommonPref(caller, "USER_ID"))
                .putExtra("TOKEN_ID", LoginHelper.getCommonPref(caller, "TOKEN_ID"));
        caller.startActivityForResult(again, 1119);
        NewMBILoginActivity second = open(caller);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject data = answer(caller, second);
        assertEquals("이바다", data.getJSONObject("userInfo").getString("USER_NM"));
        assertEquals("이바다", LoginHelper.getPref(caller, "USER_NM"));
        // The token after the biometric login differs from the one the first login returned.
        assertTrue(!first.getString("TOKEN_ID").equals(LoginHelper.getPref(caller, "TOKEN_ID")));
    }

    @Test
    public void releasingBiometricLoginReturnsToTheIdTab() {
        Activity caller = caller();
        // Seeding LOGIN_TYPE "G" and a USER_ID makes the screen open on the biometric tab (index
        // 1) and start its prompt.
        LoginHelper.putCommonPref(caller, "LOGIN_TYPE", "G");
        LoginHelper.putCommonPref(caller, "USER_ID", "patient01");
        NewMBILoginActivity login = openFrom(caller);
        idle();
        assertEquals(1, login.viewPager.getCurrentItem());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled"); // the user closes the prompt
        idle();
        View release = login.findViewById(R.id.auth_release_layout);
        release.performClick();
        // Releasing first asks for confirmation with the screen's own text.
        assertEquals(login.getString(R.string.finger_logout_check), dialogMessage());
        clickInDialog(R.id.confirmBut);

        // Once confirmed, the screen goes back to the id tab, hides the release button and stores
        // "D" as the login type.
        assertEquals(0, login.viewPager.getCurrentItem());
        assertEquals(View.GONE, release.getVisibility());
        assertEquals("D", LoginHelper.getCommonPref(caller, "LOGIN_TYPE"));
    }

    /** BaseApplication would find no pass service (it is registered after the application starts): plain Application. */
    @Test
    @Config(application = Application.class)
    public void passLoginSendsTheCiOfThePassAccount() throws Exception {
        // Runs io-scheduled Rx work on the calling thread, so the pass exchange finishes within
        // the looper idles the helpers do.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        BaseApplication.passUnsupported = false; // a static an earlier test's BaseApplication may have set
        // The pass service is registered before the screen opens, so the screen finds it when it
        // looks it up.
        ShadowServiceManager.addBinderService("com.samsung.android.pass.IPassService", RemotePassService.class, new DevicePassService());
        Activity caller = caller();
        shadowOf(caller.getPackageManager()).getInternalMutablePackageInfo(caller.getPackageName()).versionName = "1.0";
        NewMBILoginActivity login = openFrom(caller);
        login.findViewById(R.id.auth_spass_layout).performClick();
        clickInDialog(R.id.confirmBut); // use pass?
        JSONObject data = answer(caller, login);
        assertEquals("patient01", data.getString("userId"));
        // A pass login is remembered as LAST_LOGIN_SPASS "Y"; the id login test expects "N".
        assertEquals("Y", LoginHelper.getCommonPref(caller, "LAST_LOGIN_SPASS"));
        assertEquals("김하늘", LoginHelper.getPref(caller, "USER_NM"));
    }

    @Test
    public void aDormantAccountGetsTheSelfCheckPageInsteadOfALogin() throws Exception {
        NewMBILoginActivity login = openFrom(caller());
        typeAndLogin(login, "sleeper03", "zzz00000");
        // For a dormant account the screen starts the self-check page instead of finishing, so
        // wait for that start.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(SocialWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.medical-center.example/m/member/selfChk.do", page.getStringExtra("SOCIAL"));
        // HEADER carries JSON with the user id and a 32-character token for the page.
        JSONObject header = new JSONObject(page.getStringExtra("HEADER"));
        assertEquals("sleeper03", header.getString("userId"));
        assertEquals(32, header.getString("TOKEN_ID").length());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void findIdAndTermsOpenTheirPages() {
        NewMBILoginActivity login = openFrom(caller());
        login.findViewById(R.id.btn_find_id).performClick();
        Intent findId = shadowOf(login).getNextStartedActivity();
        assertEquals(SocialWebActivity.class.getName(), findId.getComponent().getClassName());
        // The expected address is read from the same bundle the screen uses, so the test does not
        // depend on its value.
        assertEquals(LoginHelper.buildLoginBundle(login).getString("ID_SEARCH"), findId.getStringExtra("SOCIAL"));
        assertEquals("WEB_LOGIN", findId.getStringExtra("TYPE"));
        login.findViewById(R.id.btn_member_terms).performClick();
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("pizzzz0201", terms.getStringExtra("HClass"));
    }

    @Test
    public void aTwoCharacterPasswordShowsTheScreensOwnMessage() {
        NewMBILoginActivity login = openFrom(caller());
        typeAndLogin(login, "patient01", "ab");
        // Two characters fail the screen's own check, which shows its password message.
        assertEquals(login.getString(R.string.login_pw_message), dialogMessage());
    }
}
