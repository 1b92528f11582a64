/*
 * Tests the Mpcfzz01 settings screen against the AppServer. It covers the social-account row, the
 * simple-login toggle, the request-code result that ends a simple-login session, and the app
 * version label. Simple login is kept both in local preferences and on the server. The toggle
 * changes the local value at once and restores it when the server refuses the change.
 */
package com.jalnefen.mobile.pguidea.activity;

import static com.jalnefen.mobile.pguidea.activity.Screens.await;
import static com.jalnefen.mobile.pguidea.activity.Screens.dialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, signed in at the stand-in server as patient01 (simple login off). */
@RunWith(RobolectricTestRunner.class)
public class Mpcfzz01Test {

    @Test
    public void theSocialAccountRowOpensTheMembersSocialAccountPage() throws Exception {
        Screens.login("patient01", "test1234!");
        Mpcfzz01 settings = Robolectric.buildActivity(Mpcfzz01.class).setup().get();
        // Queued work is drained before the click so that the row's listener is in place.
        Screens.drain(settings);

        settings.findViewById(R.id.sCLayout).performClick();
        String page = Screens.next(settings);
        // Only the start of the started screen's description is fixed. The full string is the
        // failure message.
        assertTrue(page, page.startsWith("WebActivity 소셜 계정 관리,w,Mpcfsc01,"));
    }

    @Test
    public void theSimpleLoginToggleReachesTheServerAndIsRolledBackWhenItFails() throws Exception {
        Screens.login("patient01", "test1234!");
        Mpcfzz01 settings = Robolectric.buildActivity(Mpcfzz01.class).setup().get();
        assertTrue(settings.simpleLoginOffImg.isSelected());

        settings.simpleLoginOnImg.performClick();
        // The test waits until the dialog shown for the request closes, which means the server has
        // answered.
        await(() -> !dialog().isShowing());
        assertTrue(settings.simpleLoginOnImg.isSelected());
        assertTrue(LoginHelper.getBooleanPref(settings, "SIMPLE_LOGIN_YN", false));
        // the server keeps it: the next sign-in brings it back
        LoginHelper.putCommonBoolean(settings, "SIMPLE_LOGIN_YN", false);
        Screens.login("patient01", "test1234!");
        assertTrue(LoginHelper.getBooleanPref(settings, "SIMPLE_LOGIN_YN", false));

        // a session the server no longer knows: the change is refused and undone
        LoginHelper.putPref(settings, "TOKEN_ID", "0123456789abcdef0123456789abcdef");
        settings.simpleLoginOffImg.performClick();
        // The toggle flips at once, before the server answers, and the refusal then switches it
        // back to on.
        assertFalse(settings.simpleLoginOnImg.isSelected());
        await(() -> !dialog().isShowing());
        assertTrue(settings.simpleLoginOnImg.isSelected());
        assertTrue(LoginHelper.getBooleanPref(settings, "SIMPLE_LOGIN_YN", false));
    }

    @Test
    public void aSessionEndedUnderSimpleLoginClosesTheScreen() throws Exception {
        Screens.login("patient01", "test1234!");
        Mpcfzz01 settings = Robolectric.buildActivity(Mpcfzz01.class).setup().get();
        LoginHelper.putCommonBoolean(settings, "SIMPLE_LOGIN_YN", true);

        // With SIMPLE_LOGIN_YN true, a RESULT_OK for request code 1219 finishes the screen.
        settings.onActivityResult(1219, android.app.Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aServerVersionWithATwoDigitPartIsNewerThanTheInstalledOne() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The installed version is set to "1.9" and the server's to "1.10". Compared as whole
        // strings, "1.10" sorts before "1.9". Compared part by part as numbers, 10 > 9, so the
        // label asks for an update.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        LoginHelper.putCommonPref(app, "SVERSION", "1.10");
        Mpcfzz01 settings = Robolectric.buildActivity(Mpcfzz01.class).setup().get();
        org.junit.Assert.assertEquals("업데이트", settings.versionCheck.getText().toString());
    }
}
