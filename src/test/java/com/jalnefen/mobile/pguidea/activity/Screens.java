/*
 * Shared helpers for the Robolectric screen tests: signing a user in through the login library's
 * coroutine against AppServer, pumping the main looper until a condition holds, reading and
 * confirming the latest dialog, and reading the screens an activity started. login builds a bare
 * activity, gets the server answer from loginAnswer and hands it to LoginHelper.onLoginResult as a
 * result intent. All waiting goes through await, which idles the main looper so posted callbacks
 * run between polls. The dialog helpers read Robolectric's global latest dialog, and drain and
 * next consume the activity's queue of started intents in order.
 */
package com.jalnefen.mobile.pguidea.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMbiLoginCoroutine;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.AppServer;

/** What the screen tests share: signing in at the stand-in server, waiting, dialogs and started screens. */
public final class Screens {
    /**
     * Only static helpers; never instantiated.
     */
    private Screens() {
    }

    /**
     * Polls done for at most 10 s, idling the main looper and sleeping 20 ms between polls so
     * background work can post its result; it returns silently on timeout, so callers must check
     * the condition again themselves.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final poll's success posted, so callers see a settled main
        // thread even when done was already true on entry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the login screen does (ID and password, Base64) and stores the answer as the app does. */
    static void login(String userId, String password) throws InterruptedException {
        // A plain Activity is enough as the context the result handler needs; setup() takes it
        // through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RESULT_OK with the answer's JSON text under LOGIN_DATA is the shape of result the
        // handler reads, so LoginHelper stores the session from it.
        LoginHelper.onLoginResult(activity, Activity.RESULT_OK,
                new Intent().putExtra("LOGIN_DATA", loginAnswer(activity, userId, password).toString()));
    }

    /** The stand-in server's answer to the login screen's ID/password call (sso_lgn_001, password in Base64). */
    public static JSONObject loginAnswer(Activity activity, String userId, String password) throws InterruptedException {
        // Started before the call so the coroutine has a server to reach.
        AppServer.start();
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("LOGIN_GB", "D");
        HashMap<String, Object> params = new HashMap<>();
        params.put("USER_ID", userId);
        // NO_WRAP keeps the encoded password on one line, with no trailing line break in the
        // parameter.
        params.put("USER_PW", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        params.put("ENCO", "Y");
        // A one-element array lets the anonymous listener hand the answer back, since captured
        // locals must be effectively final.
        JSONObject[] login = new JSONObject[1];
        new NewMbiLoginCoroutine("sso_lgn_001", new ValueListener() {
            @Override
            public void onError(String key, Object value) {
                // An error answer becomes an AssertionError carrying the error value.
                throw new AssertionError(value);
            }

            @Override
            public void onValue(String key, Object obj) {
                // The answer is cast to JSONObject; any other type throws ClassCastException.
                login[0] = (JSONObject) obj;
            }
        }, activity).execute(headers, params);
        // The coroutine answers asynchronously; idling the looper while waiting lets its callback
        // run.
        await(() -> login[0] != null);
        // await also returns on timeout, so a missing answer is reported here rather than as a
        // null later.
        if (login[0] == null)
            throw new AssertionError("no login answer");
        return login[0];
    }

    static Dialog dialog() {
        // The most recent dialog Robolectric saw, which may already be dismissed; null when none
        // was shown.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Assumes the dialog's layout has a messageText TextView; without one findViewById yields
        // null and this throws.
        return ((TextView) dialog().findViewById(R.id.messageText)).getText().toString();
    }

    /** Taps the confirm button of the dialog on screen (one-button or two-button footer). */
    static void confirm() {
        // Both ids are looked up; the ok button is tapped when it is shown, otherwise the confirm
        // button.
        View ok = dialog().findViewById(R.id.okBut);
        View confirm = dialog().findViewById(R.id.confirmBut);
        (ok.isShown() ? ok : confirm).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the screens started so far. */
    static void drain(Activity activity) {
        // Each getNextStartedActivity call removes one intent, so looping until null empties the
        // queue and later calls to next see only screens started afterwards.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** The next started screen: its class and HClass (or SOCIAL page), or an outside view's address. */
    static String next(Activity activity) {
        // Consumes the oldest started intent, so successive calls walk the starts in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            return "nothing";
        // An intent without a component, such as an implicit view intent, is described by its
        // action and data string separated by a space.
        if (intent.getComponent() == null)
            return intent.getAction() + " " + intent.getDataString();
        String screen = intent.getComponent().getClassName();
        // SOCIAL takes precedence over HClass; with neither the result is just the simple class
        // name.
        String page = intent.hasExtra("SOCIAL") ? intent.getStringExtra("SOCIAL") : intent.getStringExtra("HClass");
        // Example: a component ending in UserMainActivity with HClass newpage0101 gives
        // "UserMainActivity newpage0101".
        return screen.substring(screen.lastIndexOf('.') + 1) + (page == null ? "" : " " + page);
    }
}
