/*
 * Checks LoginHelper's two preference stores: the login store, which logout and clearPrefs empty,
 * and the common store, which keeps its values. The login and logout round trips go to AppServer.
 * Async server replies are waited for by polling the main looper.
 */
package com.jalnefen.mobile.pguidea.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.pguidea.activity.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginHelperTest {

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between checks so
     * replies from other threads get posted. On timeout it returns quietly and the next assertion
     * fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aLoginAnswerIsStoredAndLogoutEndsItOnTheServerKeepingTheCommonStore() throws Exception {
        AppServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the ID/password login as the login screen sends it
        JSONObject login = Screens.loginAnswer(activity, "patient01", "test1234!");
        // These flags become the stored ID_CHECK and AUTO_LOGIN values that are checked before and
        // after logout.
        login.put("LOGIN_TYPE", "D").put("ID_CHECK", true).put("AUTO_LOGIN", true);

        // Passes the answer the way a finished login screen would: RESULT_OK with the JSON as the
        // LOGIN_DATA string extra.
        LoginHelper.onLoginResult(activity, Activity.RESULT_OK, new Intent().putExtra("LOGIN_DATA", login.toString()));

        String token = LoginHelper.getPref(activity, "TOKEN_ID");
        assertEquals(32, token.length());
        assertEquals("김하늘", LoginHelper.getPref(activity, "USER_NM"));
        assertEquals("10000001", LoginHelper.getPref(activity, "PID"));
        assertTrue(LoginHelper.getBooleanPref(activity, "AUTO_LOGIN", false));

        LoginHelper.logout(activity);
        // Logout completes asynchronously, so the test waits until TOKEN_ID in the login store
        // reads empty.
        await(() -> LoginHelper.getPref(activity, "TOKEN_ID").isEmpty());

        assertEquals("", LoginHelper.getPref(activity, "USER_NM"));
        // The common store still holds the user ID and the old token after logout.
        assertEquals("patient01", LoginHelper.getCommonPref(activity, "USER_ID"));
        assertEquals(token, LoginHelper.getCommonPref(activity, "TOKEN_ID"));
        assertTrue(LoginHelper.getBooleanPref(activity, "ID_CHECK", false));
        // This reads false even with a default of true. So logout stores AUTO_LOGIN as false
        // rather than removing it.
        assertFalse(LoginHelper.getBooleanPref(activity, "AUTO_LOGIN", true));
        // the server ended that session: a second logout with the old token is refused
        LoginHelper.putPref(activity, "TOKEN_ID", token);
        // An array, so the anonymous listener can write to it. It stays null until either callback
        // fires, which is what await checks.
        Object[] refused = new Object[1];
        LoginHelper.logout(activity, new ValueListener() {
            @Override
            public void onError(String key, Object value) {
                refused[0] = value;
            }

            @Override
            public void onValue(String key, Object obj) {
                refused[0] = obj;
            }
        });
        await(() -> refused[0] != null);
        // Expects the server's refusal message with its code 3010 on the second line.
        assertEquals("사용자 토큰에 오류가 발생했습니다.\n(3010)", refused[0]);
    }

    @Test
    public void clearPrefsDropsTheLoginStoreAndKeepsTheCommonStoreWithItsBooleans() {
        Application context = RuntimeEnvironment.getApplication();
        LoginHelper.putPref(context, "PID", "10000001");
        LoginHelper.putCommonPref(context, "PUSH_PERMISSION", "Y");
        LoginHelper.putCommonBoolean(context, "FIRSTCHECK", true);

        LoginHelper.clearPrefs(context);

        assertEquals("", LoginHelper.getPref(context, "PID"));
        assertEquals("Y", LoginHelper.getCommonPref(context, "PUSH_PERMISSION"));
        // FIRSTCHECK was written with putCommonBoolean, so this expects getBooleanPref to read the
        // common store's booleans after the login store is cleared.
        assertTrue(LoginHelper.getBooleanPref(context, "FIRSTCHECK", false));
        assertTrue(LoginHelper.getBooleanPref(context, "FIRSTCHECK", false));
    }
}
