/*
 * Exercises PassAuthHelper's login, sign-up and self-verification flows under Robolectric, with a
 * DevicePassService answering as the pass binder and AppServer answering the server calls. Every
 * AuthCallback method appends one short line to said, so each test asserts the exact order and
 * text of what the helper reported. setUp makes RxJava io work run synchronously. confirm() clicks
 * the dialog's confirm button and then idles the main looper until a new report arrives.
 */
package com.jalnefen.mobile.pguidea.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.ProgressDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ipc.pass.RemotePassService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AppServer;
import standin.DevicePassService;

/** The pass flows against the stand-in pass service (DevicePassService) and server (PassHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassAuthHelperTest {
    /** The CI of hong.gildong@pass.example, the stand-in pass account (stubs/standin/data/pass-users.json). */
    private static final String CI = "CI-PATIENT01";

    /**
     * Holds the reports in arrival order. JUnit builds a new test instance per method, so the list
     * starts empty in every test.
     */
    private final List<String> said = new ArrayList<>();
    private final AuthCallback callback = new AuthCallback() {
        @Override
        public void onCiMatched(String tag) {
            said.add("matched " + tag);
        }

        @Override
        public void onPassUnavailable(String message, String tag) {
            said.add("unavailable " + message);
        }

        @Override
        public void onMessage(String message) {
            said.add("error " + message);
        }

        @Override
        public void onDataReceived(String tag, String ci) {
            said.add("ci " + ci);
        }

        @Override
        public void onAuthResult(boolean joined, boolean prefill, String prefillJson, String ci, String request, boolean inActive) {
            said.add("joined " + joined + " prefill " + prefill + " " + prefillJson + " ci " + ci);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        AppServer.start();
        // Trampoline runs io-scheduled work on the subscribing thread. Results are then posted
        // while the looper is idled, instead of arriving later from a real thread after confirm()
        // has stopped waiting.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Makes a ServiceManager lookup of that interface name return a DevicePassService binder,
        // so the helper finds a pass service.
        ShadowServiceManager.addBinderService("com.samsung.android.pass.IPassService", RemotePassService.class, new DevicePassService());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a test run before under BaseApplication (no pass service on this host) leaves the flag set
        if (!(activity.getApplication() instanceof BaseApplication))
            BaseApplication.passUnsupported = false;
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // The flag is static, so it is cleared here to keep the BaseApplication test from
        // affecting tests that run after it in the same JVM.
        BaseApplication.passUnsupported = false;
    }

    /** Confirms the "use pass?" dialog, then lets the flow run until the callback has been told one more thing. */
    private void confirm() {
        // The count before the click lets the loop below tell when the callback has reported
        // something new.
        int before = said.size();
        // Idles first so the dialog posted by start*Auth is showing before getLatestDialog is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBut).performClick();
        // Allows at most 20 extra idle passes and stops as soon as said grows. If nothing arrives,
        // it just returns and the caller's assertion fails.
        for (int i = 0; i < 20 && said.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void passLoginGivesTheCiOfThePassAccount() {
        new PassAuthHelper(activity, callback).startLoginAuth();
        confirm();
        // Login expects the CI through onDataReceived and no other report.
        assertEquals(Collections.singletonList("ci " + CI), said);
    }

    @Test
    public void signUpGetsThePrefillOfThePassAccount() {
        new PassAuthHelper(activity, callback).startJoinAuth();
        confirm();
        assertEquals(1, said.size());
        // Checks only the prefix: a key "1" whose "first" field holds a URL-encoded value. The
        // rest of the prefill JSON is not compared.
        assertTrue(said.get(0), said.get(0).startsWith("joined true prefill true {\"1\":{\"first\":\"%ED%95%98%EB%8A%98\""));
        assertTrue(said.get(0), said.get(0).endsWith(" ci " + CI));
    }

    @Test
    public void selfVerificationMatchesOnlyTheLoggedInUser() {
        LoginHelper.putPref(activity, "USER_ID", "patient01");
        // The tag given here comes back in onCiMatched, which is how the expected "matched
        // newpage0301" is formed.
        new PassAuthHelper(activity, "newpage0301", callback).startDefaultAuth();
        confirm();
        // The second run uses a different USER_ID for the same pass account. It is expected to
        // report through onMessage, not onCiMatched.
        LoginHelper.putPref(activity, "USER_ID", "kim02");
        new PassAuthHelper(activity, "newpage0301", callback).startDefaultAuth();
        confirm();
        assertEquals(Arrays.asList("matched newpage0301",
                "error 휴대전화에 등록된 삼성 계정과 로그인한 계정의 정보가 일치하지 않습니다."), said);
    }

    /** BaseApplication starts the pass SDK; on a device without the pass service it marks pass unsupported. */
    @Test
    @Config(application = BaseApplication.class)
    public void withoutThePassServiceTheFlowsSayUnsupported() {
        // The application is created before setUp registers the binder. BaseApplication therefore
        // finds no pass service and sets the flag, and setUp keeps it because the application is a
        // BaseApplication.
        assertTrue(BaseApplication.passUnsupported);
        PassAuthHelper helper = new PassAuthHelper(activity, "tag", callback);
        helper.startLoginAuth();
        helper.checkPassAvailable();
        // Both calls report unavailable straight away, with no dialog to confirm.
        assertEquals(Arrays.asList("unavailable 삼성패스 사용 불가", "unavailable 삼성패스 사용 불가"), said);
    }

    @Test
    public void aSecondLoadingDialogLeavesNoneOpenOnceDismissed() {
        // Shows twice on the singleton. The loop passes only if one dismiss closes every dialog
        // that was shown, not just the latest.
        ProgressDialog.getInstance().show(activity);
        ProgressDialog.getInstance().show(activity);
        ProgressDialog.getInstance().dismiss();
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown.isShowing());
    }
}
