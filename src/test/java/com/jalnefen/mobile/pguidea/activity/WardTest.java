/*
 * Robolectric tests of ward detection by beacon: the home screen starts a scanner, a built
 * Bluetooth LE result for ward 3 is fed to its scan callback, and the tests check the once-a-day
 * welcome, the ward map and the hybrid page's place check. consentAndLogin signs in, grants
 * location, gives beacon consent, resets the static state of MainActivity and UserMainActivity and
 * registers WTBeaconService so binding to it succeeds. enterWard3 is the shared step that brings
 * the scanner to a known ward, and stopScanner destroys the static scanner after each test. Place
 * check answers are read back from the last javascript: URL the page loaded.
 */
package com.jalnefen.mobile.pguidea.activity;

import static com.jalnefen.mobile.pguidea.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.melvilia.scanner.WTBeaconService;
import com.melvilia.scanner.WTLocationActivity;
import com.melvilia.scanner.scan.BeaconScanManagerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** Ward detection through the home screen and the hybrid page's place check, with the stand-in's beacon list. */
@RunWith(RobolectricTestRunner.class)
public class WardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Today in yyyyMMdd with a fixed locale, the form compared with BEACON_WELCOME and
     * APP_WELCOME.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
    private BluetoothLeScanner leScanner;
    private ScanResult ward3;

    @Before
    public void consentAndLogin() throws Exception {
        // Signing in first gives the home screen and the pages a session.
        Screens.login("patient01", "test1234!");
        LoginHelper.putCommonPref(app, "BEACON", "Y");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // These statics outlive a test in the same JVM, so each is reset: no first-run handling,
        // no scanner, and no timeline, so that the wait in enterWard3 sees a freshly filled one.
        MainActivity.firstRun = false;
        MainActivity.beaconScanner = null;
        UserMainActivity.timelineData = null;
        LoginHelper.putPref(app, "NEW_MAIN", today);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow of this scanner collects the scan callbacks the app registers.
        leScanner = adapter.getBluetoothLeScanner();
        // the nurses' station of ward 3 (major 3001, minor 1 in data/beaconList.json)
        ward3 = new ScanResult(adapter.getRemoteDevice("D0:39:72:A1:30:01"),
                ScanRecord.parseFromBytes(BeaconScanManagerTest.iBeaconRecord(3001, 1)), -62, 0L);
        // Queued on the shadow scanner as a known result; enterWard3 also hands it to the callback
        // directly.
        shadowOf(leScanner).addScanResult(ward3);
        // Binding to WTBeaconService returns this service's binder, since Robolectric does not
        // start services on bind by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WTBeaconService.class),
                Robolectric.setupService(WTBeaconService.class).onBind(null));
    }

    @After
    public void stopScanner() {
        // destroy is called only on a scanner a test created; the field is cleared either way.
        if (MainActivity.beaconScanner != null)
            MainActivity.beaconScanner.destroy();
        MainActivity.beaconScanner = null;
    }

    /** Opens the home screen, which starts the scanner, and sends ward 3's beacon until the home's listener has it. */
    private ActivityController<MainActivity> enterWard3() throws Exception {
        // Removed so the loop below can tell when this entry has stored today's date.
        LoginHelper.removePref(app, "BEACON_WELCOME");
        MainActivity.introShown = true; // a closed home shows the intro again; past it
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the scanner has registered a callback and the home has filled timelineData;
        // the field was cleared before, so an old value cannot end the wait.
        await(() -> !shadowOf(leScanner).getScanCallbacks().isEmpty() && UserMainActivity.timelineData != null);
        // Only the first registered callback is fed.
        ScanCallback callback = shadowOf(leScanner).getScanCallbacks().iterator().next();
        // a batch closes when a result comes 2 s after the last; a new position needs two batches
        for (int i = 0; i < 4 && !today.equals(LoginHelper.getPref(app, "BEACON_WELCOME")); i++) {
            // Sleeping 2.1 s before each result makes every result close the previous batch; at
            // most four results are sent, and the loop stops once BEACON_WELCOME holds today.
            Thread.sleep(2100);
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ward3);
        }
        // Fails here if four results never brought the welcome.
        assertEquals(today, LoginHelper.getPref(app, "BEACON_WELCOME"));
        return home;
    }

    private int notifications() {
        // Counts every notification posted so far, not only welcomes.
        return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    @Test
    public void enteringAWardPostsTheWelcomeOnceADay() throws Exception {
        // The first home is taken through pause, stop and destroy so the second entry runs in a
        // new home.
        enterWard3().pause().stop().destroy();
        assertEquals(1, notifications());
        assertEquals(today, LoginHelper.getCommonPref(app, "APP_WELCOME"));

        // the app starts again and finds the ward again the same day: no second welcome
        enterWard3();
        // enterWard3 removed BEACON_WELCOME again, so only the stored APP_WELCOME can keep the
        // count at one.
        assertEquals(1, notifications());
    }

    @Test
    public void theWardMapShowsTheFloorPlanThatTheBeaconListNames() throws Exception {
        UserMainActivity page = Robolectric.buildActivity(UserMainActivity.class,
                new Intent(app, UserMainActivity.class).putExtra("HClass", "newpage0101")).setup().get();
        enterWard3();
        // Empties the started-screens queue so the next start read is the map's.
        Screens.drain(page);

        WebView web = page.findViewById(R.id.webView);
        // The gfMapView command for centre 01, department 3W is taken over by the app and starts
        // WTLocationActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "smc://app/gfMapView?mccnCd=01&mcdpCd=3W"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WTLocationActivity.class.getName(), started.getComponent().getClassName());
        WTLocationActivity map = Robolectric.buildActivity(WTLocationActivity.class, started).setup().get();
        assertEquals("본관 3층 3병동", ((TextView) map.findViewById(R.id.tv_ward_title)).getText().toString());
        ImageView floorPlan = map.findViewById(R.id.iv_ward_layout);
        // The floor plan image arrives asynchronously, so it is polled for before the check.
        await(() -> floorPlan.getDrawable() != null);
        assertNotNull(floorPlan.getDrawable());
    }

    /** The page asks through the JS bridge; the app answers through handlerForAppCall ("none": no answer yet). */
    private static String placeCheck(UserMainActivity page, String center, String division) throws Exception {
        WebView web = page.findViewById(R.id.webView);
        // Loading about:blank first replaces the last loaded URL, so an answer left by an earlier
        // question is never read as this one's.
        web.loadUrl("about:blank");
        ((UserMainActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).postMessage(
                "{\"type\":\"rcvPlaceChk\",\"data\":{\"mccnCd\":\"" + center + "\",\"mcdpCd\":\"" + division + "\"}}");
        // Lets the work the bridge posted run and load its answer.
        shadowOf(Looper.getMainLooper()).idle();
        return answer(web);
    }

    private static String answer(WebView web) throws Exception {
        // An answer is a javascript: URL calling handlerForAppCall with one single-quoted JSON
        // argument.
        String url = shadowOf(web).getLastLoadedUrl();
        if (!url.startsWith("javascript:handlerForAppCall('"))
            return "none";
        // The JSON is the text between the first and last single quote; returnCd is read from its
        // data object, so an argument whose data holds returnCd Y gives "Y".
        return new JSONObject(url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''))).getJSONObject("data").getString("returnCd");
    }

    @Test
    public void thePlaceCheckAnswersYOnlyAtTheAskedWard() throws Exception {
        // Bluetooth is on, so the first answers depend only on the scanner and the ward.
        BluetoothAdapter.getDefaultAdapter().enable();
        UserMainActivity page = Robolectric.buildActivity(UserMainActivity.class,
                new Intent(app, UserMainActivity.class).putExtra("HClass", "newpage0101")).setup().get();
        // Before the home has started a scanner the answer is C.
        assertEquals("C", placeCheck(page, "01", "3W")); // no scanner yet

        enterWard3();
        assertEquals("Y", placeCheck(page, "01", "3W"));
        assertEquals("N", placeCheck(page, "01", "5W"));
        assertEquals("N", placeCheck(page, "09", "9W")); // no such ward

        // without beacon consent the question waits for the consent dialog; agreeing answers it a second later
        LoginHelper.putCommonPref(app, "BEACON", "N");
        // With consent N nothing is loaded, so about:blank is still the last URL and the answer
        // reads none.
        assertEquals("none", placeCheck(page, "01", "3W"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        assertEquals("Y", LoginHelper.getCommonPref(app, "BEACON"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The delayed answer is read without asking again.
        assertEquals("Y", answer(page.findViewById(R.id.webView)));

        BluetoothAdapter.getDefaultAdapter().disable();
        // With Bluetooth off the same question gets B.
        assertEquals("B", placeCheck(page, "01", "3W"));
        // the same question as an app command URL
        WebView web = page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "smc://app/gfRcvPlaceChk?mccnCd=01&mcdpCd=3W"));
        assertEquals("B", answer(web));
    }

    @Test
    public void theMainPageFindsThePatientAtTheWardOfAMobileReceptionAppointment() throws Exception {
        enterWard3();
        // Now plus 24 h in yyyyMMdd; the appointment's apntDt then reads that day at 100000.
        String tomorrow = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date(System.currentTimeMillis() + 86400000L));
        // timelineData is replaced after enterWard3 filled it, so the page reads this single
        // appointment at centre 01, department 3W, with moblRptnPsblYn Y.
        UserMainActivity.timelineData = new org.json.JSONArray("[{\"dvsnCd\":\"1\",\"mdrpNo\":\"1\",\"apntDt\":\"" + tomorrow
                + "100000\",\"wntdDt\":\"\",\"careRptnYn\":\"N\",\"mdcrBefMoblRptnPsblMi\":\"30\",\"moblRptnPsblYn\":\"Y\","
                + "\"mccnCd\":\"01\",\"mcdpCd\":\"3W\",\"ptptNm\":\"3병동\",\"ptptLctnNm\":\"본관 3층\"}]");
        // CALLBACK names showReception(), which the page would run as a javascript: URL.
        UserMainActivity page = Robolectric.buildActivity(UserMainActivity.class, new Intent(app, UserMainActivity.class)
                .putExtra("HClass", "newpage0101").putExtra("CALLBACK", "showReception()")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // onPageFinished is called by hand since the WebView loads nothing; the 2 s idle then runs
        // any delayed follow-up.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.medical-center.example/apphome/main.do");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // at the appointment's own ward (centre 01, department 3W) the page is left as it is
        assertTrue(!"javascript:showReception()".equals(shadowOf(web).getLastLoadedUrl()));
    }
}
