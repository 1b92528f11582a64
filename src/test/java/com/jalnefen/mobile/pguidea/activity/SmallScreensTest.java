/*
 * Robolectric tests that open small screens from the screen that starts them and check what each
 * shows or stores: the menu's patient card, the settings guide, the intro's permission popup, the
 * open-card popup and the terms detail. logIn writes the session preferences the screens read,
 * next reads the starting activity's queue of started intents, and each test builds that very
 * intent into the next activity so its extras reach it. Delayed work is driven by advancing the
 * main looper rather than waiting in real time, except in the intro test, which polls. tearDown
 * resets the static dialog and pass flag after every test.
 */
package com.jalnefen.mobile.pguidea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code39Reader;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.mbi.util.OneFlingGallery;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import standin.AppServer;

/** The card, tutorial, permission, open-card and terms screens, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * The Robolectric application; preferences written through it are the ones the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The open dialog and the app's pass flag are static: leave neither to the next test. */
    @After
    public void tearDown() {
        CustomDialog.dismissCurrent();
        BaseApplication.passUnsupported = false;
    }

    private void logIn(String pid) {
        // Writes the preferences a signed-in session leaves, without any server call; only the PID
        // varies between tests.
        LoginHelper.putPref(context, "TOKEN_ID", "T0123456789");
        LoginHelper.putPref(context, "PID", pid);
        LoginHelper.putPref(context, "USER_NM", "김하늘");
        LoginHelper.putPref(context, "HAND_NO", "01012345678");
    }

    private static Intent next(Activity activity) {
        // Takes the next intent this activity started off its queue; null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Polls value for up to 10 s, idling the main looper every 50 ms, and returns the first
     * non-null value, or null on timeout.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = null;
        // The assignment inside the condition keeps the last polled value, so no extra call to
        // value is needed after the loop.
        for (long end = System.currentTimeMillis() + 10000; (got = value.get()) == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return got;
    }

    @Test
    public void theMenuCardOpensThePatientCardWhoseBarcodeReadsTheStoredPid() throws Exception {
        logIn("10000001");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The card is then built from the exact intent the menu started, so whatever extras the
        // menu puts on it reach the card.
        menu.findViewById(R.id.barCodeGo).performClick();
        Intent card = next(menu);
        assertEquals(BarcodeActivity.class.getName(), card.getComponent().getClassName());

        BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class, card).setup().get();
        assertEquals("10000001", ((TextView) activity.findViewById(R.id.barCodeNum)).getText().toString());
        assertEquals("김하늘", ((TextView) activity.findViewById(R.id.barCodeName)).getText().toString());
        // Non-digits are stripped because the number may be shown formatted; only the digits are
        // compared.
        assertEquals("01012345678", ((TextView) activity.findViewById(R.id.barCodePhon)).getText().toString().replaceAll("\\D", ""));
        Bitmap barcode = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        // One pixel row through the middle of the bitmap is read as a one-dimensional barcode
        // line.
        int y = barcode.getHeight() / 2;
        int[] pixels = new int[barcode.getWidth()];
        barcode.getPixels(pixels, 0, pixels.length, 0, y, pixels.length, 1);
        BitArray row = new BitArray(pixels.length);
        for (int x = 0; x < pixels.length; x++) {
            // Only pixels exactly equal to opaque black count as bars; any other colour, grey
            // included, is a space.
            if (pixels[x] == Color.BLACK) row.set(x);
        }
        // Decoding that row as Code 39 must give back the stored PID; decodeRow throws
        // NotFoundException when it finds no barcode.
        assertEquals("10000001", new Code39Reader().decodeRow(y, row, null).getText());
    }

    @Test
    public void theSettingsGuideShowsFiveImagesAndItsLastButtonEndsTheTutorial() {
        Mpcfzz01 settings = Robolectric.buildActivity(Mpcfzz01.class).setup().get();
        settings.findViewById(R.id.guideLayout).performClick();
        Intent guide = next(settings);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        OneFlingGallery gallery = activity.findViewById(R.id.galleryView);
        ImageView skip = activity.findViewById(R.id.skipImg);
        // Five pages, positions 0 to 4.
        assertEquals(5, gallery.getCount());
        // On pages 0 to 3 the button shows btn_skip; each pass selects the next page and idles so
        // the selection listener can swap the image.
        for (int page = 1; page < 5; page++) {
            assertEquals(R.drawable.btn_skip, shadowOf(skip.getDrawable()).getCreatedFromResId());
            gallery.setSelection(page, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, gallery.getSelectedItemPosition());
        }
        // Only on the last page, position 4, has the image become btn_start.
        assertEquals(R.drawable.btn_start, shadowOf(skip.getDrawable()).getCreatedFromResId());
        // Back is ignored on the guide: the activity is not finishing afterwards.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // On the last page the button stores FIRSTCHECK, starts MainActivity and finishes the
        // guide.
        skip.performClick();
        assertTrue(LoginHelper.getBooleanPref(context, "FIRSTCHECK", false));
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theIntroAsksThePermissionPopupUntilItsButtonIsPressedThenAsksPushConsent() throws Exception {
        // AppServer is started before the intro is created so any server call it makes has an
        // answer.
        AppServer.start();
        // TODAY_DATE gets today's yyMMdd value, the same value the notice popup stores when its
        // not-today box is ticked.
        LoginHelper.putCommonPref(context, "TODAY_DATE", new SimpleDateFormat("yyMMdd").format(new Date()));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intro starts the popup only after asynchronous work, so its started-for-result entry
        // is polled for instead of read once.
        org.robolectric.shadows.ShadowActivity.IntentForResult popup = await(() -> shadowOf(intro).getNextStartedActivityForResult());
        assertEquals(MainPopupActivity.class.getName(), popup.intent.getComponent().getClassName());
        // The popup is started for result with request code 1001, and receiveResult below answers
        // that request.
        assertEquals(1001, popup.requestCode);

        // Back closes it without storing the answer; the complete button stores it
        MainPopupActivity back = Robolectric.buildActivity(MainPopupActivity.class, popup.intent).setup().get();
        back.onBackPressed();
        // Back still returns RESULT_OK; the stored permission value stays empty.
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertEquals("", LoginHelper.getCommonPref(context, "permission"));
        // A fresh popup is built from the same intent because the first one was closed by back.
        MainPopupActivity done = Robolectric.buildActivity(MainPopupActivity.class, popup.intent).setup().get();
        done.findViewById(R.id.completeBut).performClick();
        assertTrue(done.isFinishing());
        assertEquals("Y", LoginHelper.getCommonPref(context, "permission"));

        // The done popup's result intent is delivered to the intro as the answer to its request,
        // after which the intro shows a dialog holding btn_agree.
        shadowOf(intro).receiveResult(popup.intent, Activity.RESULT_OK, shadowOf(done).getResultIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree));
    }

    @Test
    public void theOpenCardPopupOpensTheCardClosesToItsPageAndNotTodayKeepsItAwayUntilTomorrow() {
        logIn("10000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same nb10 view is tapped again at the end, once the not-today date is stored.
        View pay = main.findViewById(R.id.nb10);
        pay.performClick();
        Intent popup = next(main);
        assertEquals(OpencardPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("newpage0104", popup.getStringExtra("HClass"));

        // the card image opens the card page, the close button the popup's page
        OpencardPopupActivity card = Robolectric.buildActivity(OpencardPopupActivity.class, popup).setup().get();
        // binding is the popup's view binding; the image click starts SocialWebActivity and
        // finishes the popup.
        card.binding.logoImage.performClick();
        assertEquals(SocialWebActivity.class.getName(), next(card).getComponent().getClassName());
        assertTrue(card.isFinishing());
        // Each case builds a new popup from the same intent because the previous one has finished.
        OpencardPopupActivity close = Robolectric.buildActivity(OpencardPopupActivity.class, popup).setup().get();
        close.binding.closeButton.performClick();
        Intent page = next(close);
        assertEquals(UserMainActivity.class.getName(), page.getComponent().getClassName());
        // The close button forwards the popup's own HClass to UserMainActivity.
        assertEquals("newpage0104", page.getStringExtra("HClass"));

        // a user without a PID is sent to the PID page
        LoginHelper.putPref(context, "PID", "");
        OpencardPopupActivity noPid = Robolectric.buildActivity(OpencardPopupActivity.class, popup).setup().get();
        noPid.binding.logoImage.performClick();
        // With an empty PID the image leads to newpage0999 instead of the card.
        assertEquals("newpage0999", next(noPid).getStringExtra("HClass"));
        // PID restored so the remaining steps run as the signed-in patient again.
        LoginHelper.putPref(context, "PID", "10000001");

        // "not today": the popup closes and the button goes straight to the page today
        OpencardPopupActivity today = Robolectric.buildActivity(OpencardPopupActivity.class, popup).setup().get();
        today.binding.todayCheck.performClick();
        assertTrue(today.isFinishing());
        // todayCheck records today's yyMMdd under OPENCARD_TODAY_DATE as it closes the popup.
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), LoginHelper.getCommonPref(context, "OPENCARD_TODAY_DATE"));
        // Advances the main looper's clock by 2 s and runs what falls due, so delayed work from
        // the earlier taps is done before the next tap.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        pay.performClick();
        // With today's date stored the tap skips the popup and starts UserMainActivity directly;
        // main's queue holds only this start since the popup intent was read earlier.
        assertEquals(UserMainActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void theOpenCardNeedsALogin() {
        // No session preferences are written, so the popup runs signed out; Robolectric gives each
        // test fresh preferences.
        Intent popup = new Intent(context, OpencardPopupActivity.class).putExtra("HClass", "newpage0102");
        OpencardPopupActivity card = Robolectric.buildActivity(OpencardPopupActivity.class, popup).setup().get();
        card.binding.logoImage.performClick();
        // Instead of starting the card, the click keeps the popup open and shows a dialog.
        assertFalse(card.isFinishing());
        assertNull(next(card));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTermsDetailClosesOnItsCancelButton() {
        TermsDetailActivity terms = Robolectric.buildActivity(TermsDetailActivity.class).setup().get();
        // The cancel button alone must finish the screen.
        terms.findViewById(R.id.btn_cancel).performClick();
        assertTrue(terms.isFinishing());
    }
}
