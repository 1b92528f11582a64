/*
 * Robolectric tests of the app's web screens: each screen is built from an intent and its extras,
 * and the test then acts as the page would, through the WebViewClient's shouldOverrideUrlLoading,
 * the WebChromeClient callbacks, the download listener or the JS bridge named android. Results are
 * read from the shadow WebView's last loaded URL and extra headers, from the application's queue
 * of started intents, from the latest dialog or toast, and from LoginHelper's preferences. Most
 * tests first store a TOKEN_ID, which the screens send back inside the JSON param header. The
 * timeline tests sign in through Screens.login and poll the bridge until the server's answer
 * arrives.
 */
package com.jalnefen.mobile.pguidea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CallViewActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.RotateWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;


/**
 * The web screens under the real application. The pages are the web server's and the WebView fetches nothing here,
 * so each test does what a page does: it follows a URL (the WebViewClient) or calls the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The real application marks pass unsupported on this host; the flag is static and outlives the test. */
    @After
    public void tearDown() {
        BaseApplication.passUnsupported = false;
    }

    /**
     * Same polling as Screens.await but without the closing idle: up to 10 s, the main looper
     * idled every 20 ms, returning silently on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private <T extends Activity> T open(Class<T> screen, String... extras) {
        // Extras come as name/value pairs, e.g. "HClass", "newpage0101"; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return open(intent, screen);
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // setup() runs create, start and resume, so whatever the screen loads on the way is
        // already recorded by its shadow WebView.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ShadowWebView web(Activity screen, int id) {
        // Assumes the view with this id is a WebView; each screen names its own id, web or
        // webView.
        return shadowOf((WebView) screen.findViewById(id));
    }

    /** A page following a link or sending an app command; true when the app took it over. */
    private static boolean follow(Activity screen, int id, String url) {
        WebView view = screen.findViewById(id);
        // Calls the client directly because no navigation happens in the test; the return value is
        // the client's own take-over answer.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private Intent next() {
        // Reads the application's queue, so it sees starts from any screen; each call removes one
        // intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Empties the queue so the next reads see only what the following step started.
     */
    private void clearStarted() {
        while (next() != null) ;
    }

    /** Signs patient01 in on the stand-in and stores the session the way the login screen's answer does. */
    private void login() throws Exception {
        Screens.login("patient01", "test1234!");
    }

    @Test
    public void eachScreenOpensItsPageWithTheParamHeader() throws Exception {
        // This token must come back inside each screen's param header.
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");

        ShadowWebView hybrid = web(open(UserMainActivity.class, "HClass", "newpage0101"), R.id.webView);
        assertEquals("https://www.medical-center.example/apphome/main.do", hybrid.getLastLoadedUrl());
        // The param header is JSON text; only TOKEN_ID and the package name are checked here.
        JSONObject param = new JSONObject(hybrid.getLastAdditionalHttpHeaders().get("param"));
        assertEquals("T0K3N-1", param.getString("TOKEN_ID"));
        assertEquals(app.getPackageName(), param.getString("APPL_PKG_NM"));

        // HClass may be a page code, which the screen turns into a full address, or a full address
        // used as it is, as for WebAUTHActivity and WebNoticeActivity below.
        ShadowWebView page = web(open(WebActivity.class, "HClass", "pihnnb0101"), R.id.web);
        assertEquals("https://www.clinic.example/m/news/noticeList.do", page.getLastLoadedUrl());
        assertEquals("T0K3N-1", new JSONObject(page.getLastAdditionalHttpHeaders().get("param")).getString("TOKEN_ID"));

        String check = "https://www.clinic.example/m/mypage/selfChkPopup.do?user_id=patient01&TYPE=5";
        ShadowWebView auth = web(open(WebAUTHActivity.class, "HClass", check, "SERVICE_EVENT_ID", "newpage0301"), R.id.web);
        assertEquals(check, auth.getLastLoadedUrl());
        assertEquals("T0K3N-1", new JSONObject(auth.getLastAdditionalHttpHeaders().get("param")).getString("TOKEN_ID"));

        // SocialWebActivity sends the HEADER extra unchanged as its param header instead of
        // building its own.
        String header = "{\"DEVICE_ID\":\"d1\",\"TOKEN_ID\":\"T0K3N-1\"}";
        ShadowWebView social = web(open(SocialWebActivity.class, "SOCIAL", "https://www.clinic.example/apphome/opencard/openCard.do",
                "TYPE", "", "HEADER", header), R.id.webView);
        assertEquals("https://www.clinic.example/apphome/opencard/openCard.do", social.getLastLoadedUrl());
        assertEquals(header, social.getLastAdditionalHttpHeaders().get("param"));

        // Only the address is checked for the notice screen, not its headers.
        ShadowWebView notice = web(open(WebNoticeActivity.class, "HClass", "https://www.clinic.example/notice/1"), R.id.web);
        assertEquals("https://www.clinic.example/notice/1", notice.getLastLoadedUrl());
    }

    @Test
    public void aPdfMenuLinkOpensInTheViewer() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        ShadowWebView page = web(open(WebActivity.class, "HClass", "https://www.clinic.example/files/guide.pdf"), R.id.web);
        // A .pdf address is wrapped in the embedded document viewer's address instead of being
        // loaded directly.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.clinic.example/files/guide.pdf", page.getLastLoadedUrl());
    }

    @Test
    public void aDownloadIsNamedAndTypedFromTheServersHeaders() {
        WebActivity screen = open(WebActivity.class, "HClass", "pihnnb0101");
        // Calls the download listener as the WebView would for an attachment response; the
        // content-disposition value carries the file name.
        shadowOf((WebView) screen.findViewById(R.id.web)).getDownloadListener().onDownloadStart("https://www.clinic.example/down.do?id=9",
                "Mozilla/5.0 (Linux; Android 15)", "attachment; filename=receipt.pdf", "application/pdf", 100L);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request's id is not known, so ids 0 to 9 are tried until one holds a request; none
        // found leaves request null and the next line throws.
        DownloadManager.Request request = null;
        for (long id = 0; request == null && id < 10; id++)
            request = downloads.getRequest(id);
        // The title comes from the disposition's filename, the MIME type from the value passed in.
        assertEquals("receipt.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
    }

    @Test
    public void theHybridScreensAppCommandsDoTheirActs() throws Exception {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        // Drops whatever the screen started while opening, so each following read sees only the
        // command's own start.
        clearStarted();

        // gfAppMenu is taken over and starts MenuActivity.
        assertTrue(follow(screen, R.id.webView, "smc://app/gfAppMenu"));
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());

        // The text after ? becomes WebActivity's HClass.
        assertTrue(follow(screen, R.id.webView, "smc://app/gfAsWebView?pihnnb0101"));
        Intent other = next();
        assertEquals(WebActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("pihnnb0101", other.getStringExtra("HClass"));

        // the page asks for the menu through the bridge, on the bridge's own thread
        Thread bridgeThread = new Thread(((UserMainActivity.JsBridge) shadowOf((WebView) screen.findViewById(R.id.webView))
                .getJavascriptInterface("android"))::showMenu);
        // The bridge call runs on a second thread, as the WebView's JavaScript interface calls do;
        // join and then idle let the work it posts to the main looper run before the check.
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());

        // the page's title reaches the header
        WebView view = screen.findViewById(R.id.webView);
        // Called as the WebView would when the page's title arrives; the header must show it.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "나의 병원");
        assertEquals("나의 병원", ((HeaderLayout) screen.findViewById(R.id.header)).getTitle());

        // a board link opens the rotating screen, which sends the same param header
        assertTrue(follow(screen, R.id.webView, "https://www.medical-center.example/m/board/sboard.do?no=3"));
        Intent board = next();
        assertEquals(RotateWebActivity.class.getName(), board.getComponent().getClassName());
        // The rotating screen is built from the started intent, and its windowclose command must
        // finish it.
        RotateWebActivity rotate = open(board, RotateWebActivity.class);
        ShadowWebView rotated = web(rotate, R.id.webView);
        assertEquals("https://www.medical-center.example/m/board/sboard.do?no=3", rotated.getLastLoadedUrl());
        assertEquals("T0K3N-1", new JSONObject(rotated.getLastAdditionalHttpHeaders().get("param")).getString("TOKEN_ID"));
        assertTrue(follow(rotate, R.id.webView, "smc://windowclose"));
        assertTrue(rotate.isFinishing());

        // gfHome starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the hybrid screen.
        assertTrue(follow(screen, R.id.webView, "smc://app/gfHome"));
        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRealNameCheckHandsThePidBackToTheCaller() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        // newpage0999 opens the name check page; afterHClass is carried through to the result.
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0999", "afterHClass", "newpage0106");
        assertEquals("https://www.medical-center.example/apphome/helperNameAuth.do", web(screen, R.id.webView).getLastLoadedUrl());

        // The PID follows the ? of the command; it is stored, and the screen finishes with
        // RESULT_OK handing afterHClass back to its caller.
        assertTrue(follow(screen, R.id.webView, "smc://app/gfRealNameCheck?10000001"));

        assertEquals("10000001", LoginHelper.getPref(app, "PID"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("newpage0106", shadowOf(screen).getResultIntent().getStringExtra("afterHClass"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPagesHomeCommandGoesHomeAndOpensNothingElse() {
        WebActivity screen = open(WebActivity.class, "HClass", "pihnnb0101");
        clearStarted();

        // This home command has no app/ segment, unlike the hybrid screen's gfHome.
        assertTrue(follow(screen, R.id.web, "smc://gfHome"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // A second null read shows that going home started nothing besides MainActivity.
        assertNull(next());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inPageLinksOfTheWebScreenReachTheApp() throws Exception {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        WebActivity screen = open(WebActivity.class, "HClass", "pihnnb0101");
        clearStarted();

        // a health-content link opens as its hybrid menu page, with the link as Param
        String content = "https://www.clinic.example/m/health/contentDetail.do?CONT_ID=C1&IDX=7701";
        assertTrue(follow(screen, R.id.web, content));
        Intent hybrid = next();
        // HClass is a comma-separated list that must contain hihmcn0301 between commas; the link
        // itself travels as Param.
        assertTrue(hybrid.getStringExtra("HClass").contains(",hihmcn0301,"));
        assertEquals(content, hybrid.getStringExtra("Param"));

        // a login link starts the login screen for 1119, with its BUNDLE
        follow(screen, R.id.web, "app://app_login?pihnnb0101");
        // The login screen is started for result with request code 1119.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NewMBILoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1119, login.requestCode);
        assertNotNull(login.intent.getBundleExtra("BUNDLE"));
    }

    @Test
    public void theIdentityCheckRoutesToItsServicePageAndAFailureStays() throws Exception {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        String check = "https://www.clinic.example/m/mypage/selfChkPopup.do?user_id=patient01&TYPE=5";
        // The same check address is opened for the failed, passed and NICE cases, each on a new
        // screen because the earlier one finishes.
        WebAUTHActivity failed = open(WebAUTHActivity.class, "HClass", check, "SERVICE_EVENT_ID", "newpage0301");
        clearStarted();
        // resultCd 400 starts nothing, stores RESULT_CASE N and shows a dialog whose confirm
        // button closes the screen.
        follow(failed, R.id.web, "smc://selfChkResult?resultCd=400");
        assertNull(next());
        assertEquals("N", LoginHelper.getPref(app, "RESULT_CASE"));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirmBut).performClick();
        assertTrue(failed.isFinishing());

        WebAUTHActivity passed = open(WebAUTHActivity.class, "HClass", check, "SERVICE_EVENT_ID", "newpage0301");
        // resultCd 200 stores RESULT_CASE Y and opens the page named by SERVICE_EVENT_ID.
        follow(passed, R.id.web, "smc://selfChkResult?resultCd=200");
        Intent page = next();
        assertEquals(UserMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("newpage0301", page.getStringExtra("HClass"));
        assertEquals("Y", LoginHelper.getPref(app, "RESULT_CASE"));
        assertTrue(passed.isFinishing());

        // the NICE check on this page hands over to the login screen with its BUNDLE
        WebAUTHActivity nice = open(WebAUTHActivity.class, "HClass", check, "SERVICE_EVENT_ID", "newpage0301");
        follow(nice, R.id.web, "app://smcnice");
        Intent login = next();
        assertEquals(NewMBILoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getBundleExtra("BUNDLE"));
    }

    @Test
    public void theTalkScreenOpensFromTheFloatingButtonAndShowsItsOverlayAndMenu() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        clearStarted();
        // doong1 is the floating button; the intent it started is built into CallViewActivity.
        screen.findViewById(R.id.doong1).performClick();
        Intent talk = next();
        CallViewActivity call = open(talk, CallViewActivity.class);
        assertEquals("https://callview.example:10100/?tenantid=TENANT_ID", web(call, R.id.webView).getLastLoadedUrl());

        // gfWebViewShow and gfWebViewHide switch progressLinear between VISIBLE and GONE, and both
        // are taken over.
        assertTrue(follow(call, R.id.webView, "smc://app/gfWebViewShow"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.progressLinear).getVisibility());
        assertTrue(follow(call, R.id.webView, "smc://app/gfWebViewHide"));
        assertEquals(View.GONE, call.findViewById(R.id.progressLinear).getVisibility());

        Object bridge = web(call, R.id.webView).getJavascriptInterface("android");
        try {
            // The bridge's class is not named here, so showMenu is looked up by reflection;
            // setAccessible lets the call go through even when that class is not public.
            java.lang.reflect.Method showMenu = bridge.getClass().getMethod("showMenu");
            showMenu.setAccessible(true);
            showMenu.invoke(bridge);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, a missing showMenu included, fails the test.
            throw new AssertionError(e);
        }
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theTimelinePopupsShowTheDaysAppointmentsFromTheServer() throws Exception {
        // A real sign-in lets the bridge's server calls find a session.
        login();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        UserMainActivity list = open(UserMainActivity.class, "HClass", "newpopup0101", "PTNO", "10000001", "ORDYMD", today);
        ShadowWebView listWeb = web(list, R.id.webView);
        UserMainActivity.JsBridge bridge = (UserMainActivity.JsBridge) listWeb.getJavascriptInterface("android");
        // The bridge's data fills in once the server has answered; polling until col1 appears
        // avoids reading an earlier, empty answer.
        await(() -> call(bridge::getJsonData01).contains("col1"));

        // The popup is a page bundled in the app's assets, not a server page.
        assertEquals("file:///android_asset/www/newHtml/newpopup0101.html", listWeb.getLastLoadedUrl());
        JSONObject day = new JSONObject(call(bridge::getJsonData01));
        assertEquals("김하늘", day.getString("nm"));
        JSONArray rows = day.getJSONArray("data");
        // Three rows come back for this patient and day; rows 1 and 2 are spot-checked.
        assertEquals(3, rows.length());
        assertEquals("14:30", rows.getJSONObject(1).getString("col1"));
        assertEquals("내과 (정민수)", rows.getJSONObject(1).getString("col2"));
        assertEquals("[검사]", rows.getJSONObject(2).getString("col3"));
        assertTrue(day.has("movie"));

        UserMainActivity detail = open(UserMainActivity.class, "HClass", "newpopup0102", "PTNO", "10000001", "ORDYMD", today,
                "OPRTSNO", "501");
        ShadowWebView detailWeb = web(detail, R.id.webView);
        UserMainActivity.JsBridge detailBridge = (UserMainActivity.JsBridge) detailWeb.getJavascriptInterface("android");
        // The detail popup adds OPRTSNO 501 and is polled until its answer holds a data key.
        await(() -> call(detailBridge::getJsonData02).contains("\"data\""));

        assertEquals("file:///android_asset/www/newHtml/newpopup0102.html", detailWeb.getLastLoadedUrl());
        JSONObject one = new JSONObject(call(detailBridge::getJsonData02)).getJSONObject("data");
        assertEquals("501", one.getString("oprtSno"));
        // smsrCtn keeps its HTML line break as text.
        assertEquals("진료 30분 전까지 도착해 주세요.<br/>신분증을 지참해 주세요.", one.getString("smsrCtn"));
    }

    @Test
    public void anotherPatientsPopupOpensTheOwnTimelineInstead() throws Exception {
        login();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        // the answer may come while the screen is still being set up: every screen it started is looked at
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpopup0101", "PTNO", "10000002", "ORDYMD", today);
        Intent[] timeline = new Intent[1];
        // Each poll consumes one started intent and keeps it in timeline[0]; reading goes on until
        // a UserMainActivity start appears, so other starts are skipped.
        await(() -> (timeline[0] = next()) != null && UserMainActivity.class.getName().equals(timeline[0].getComponent().getClassName()));

        // PTNO 10000002 is not the signed-in patient, so the own timeline, newpage0101, is opened
        // instead.
        assertEquals("newpage0101", timeline[0].getStringExtra("HClass"));
        // The popup's asset page is not loaded into this screen.
        assertTrue(!"file:///android_asset/www/newHtml/newpopup0101.html".equals(web(screen, R.id.webView).getLastLoadedUrl()));
    }

    /**
     * Lets call() take bridge getters whether or not they declare checked exceptions.
     */
    private interface BridgeCall {
        String get() throws Exception;
    }

    private static String call(BridgeCall bridgeCall) {
        try {
            // Any exception becomes an AssertionError, so call() can be used inside the lambdas
            // given to await.
            return bridgeCall.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theNoticePopupRemembersNotTodayWhenClosed() {
        WebNoticePopupActivity popup = open(WebNoticePopupActivity.class, "HClass", "https://www.clinic.example/popup/today");
        assertEquals("https://www.clinic.example/popup/today", web(popup, R.id.web).getLastLoadedUrl());
        // todayCheck is ticked before exitBut; closing then stores today's yyMMdd under TODAY_DATE
        // and returns RESULT_OK.
        popup.findViewById(R.id.todayCheck).performClick();
        popup.findViewById(R.id.exitBut).performClick();

        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), LoginHelper.getCommonPref(popup, "TODAY_DATE"));
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theSocialPagesHomeAndLoadCommandsBringTheMainScreenBack() {
        // gfHome brings the main screen back with FLAG_ACTIVITY_CLEAR_TOP, gfWebViewLoad with
        // FLAG_ACTIVITY_REORDER_TO_FRONT.
        assertTrue((socialCommandFlags("smc://app/gfHome") & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue((socialCommandFlags("smc://app/gfWebViewLoad") & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    private int socialCommandFlags(String command) {
        // A fresh social screen per command, and clearStarted, so next() returns that command's
        // start.
        SocialWebActivity screen = open(SocialWebActivity.class, "SOCIAL", "https://www.clinic.example/apphome/opencard/openCard.do", "TYPE", "");
        clearStarted();
        assertTrue(follow(screen, R.id.webView, command));
        return next().getFlags();
    }

    @Test
    public void thePageClosingItsOwnWindowBeforeAnyPopupLeavesTheScreenUp() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        WebView view = screen.findViewById(R.id.webView);
        // Asking to close the window before any popup window exists must leave the hybrid screen
        // open.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aPopupWindowAcceptsThirdPartyCookies() {
        java.util.Set<WebView> accepting = new java.util.HashSet<>();
        // Replaces the CookieManager instance the shadow hands out with one that records each
        // WebView given third-party cookie acceptance.
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowCookieManager.class, "cookieManager",
                new android.webkit.RoboCookieManager() {
                    @Override
                    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                        if (accept) accepting.add(webView);
                    }
                });
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        WebView view = screen.findViewById(R.id.webView);
        // A message on the main looper whose obj is a WebViewTransport, the form onCreateWindow
        // receives; the client is expected to put its new WebView into it.
        android.os.Message opened = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        opened.obj = view.new WebViewTransport();
        // isDialog false, isUserGesture true.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, opened);
        // The popup WebView the client created is read back from the transport and must have been
        // given third-party cookies.
        WebView popup = ((WebView.WebViewTransport) opened.obj).getWebView();
        assertTrue(accepting.contains(popup));
    }

    @Test
    public void aReservationStepZeroLinkOpensTheReservationPage() {
        String[] opened = new String[1];
        // WebViewUrlClient is tried alone on a bare WebView; its ValueListener receives the
        // address to open.
        WebView view = new WebView(app);
        new com.jalnefen.mobile.mbi.util.WebViewUrlClient(app, new com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener() {
            @Override
            public void onError(String key, Object value) {
            }

            @Override
            public void onValue(String key, Object value) {
                opened[0] = value.toString();
            }
        }).handleUrl(view, "https://www.clinic.example/m/reservation/reservation_step0.do");
        // reservation_step0.do is mapped to reservation.do.
        assertEquals("https://www.clinic.example/m/reservation/reservation.do", opened[0]);
    }

    @Test
    public void aPdfMenuLinkOpensInTheViewerOnTheIdentityAndHybridScreensToo() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        String pdf = "https://www.clinic.example/files/guide.pdf";
        // The same viewer wrapping applies on WebAUTHActivity and UserMainActivity.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + pdf,
                web(open(WebAUTHActivity.class, "HClass", pdf), R.id.web).getLastLoadedUrl());
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + pdf,
                web(open(UserMainActivity.class, "HClass", pdf), R.id.webView).getLastLoadedUrl());
    }

    @Test
    public void aFinishedDownloadOpensAsItsTypeFromTheDownloadsOwnAddress() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        // The same download and completion flow runs on both screens whose WebView id is web.
        for (Class<? extends Activity> page : java.util.List.of(WebActivity.class, WebAUTHActivity.class)) {
            org.robolectric.android.controller.ActivityController<? extends Activity> shown = Robolectric.buildActivity(page,
                    new Intent(app, page).putExtra("HClass", "https://www.clinic.example/m/news/noticeList.do")).setup();
            Activity screen = shown.get();
            shadowOf((WebView) screen.findViewById(R.id.web)).getDownloadListener().onDownloadStart("https://www.clinic.example/down.do?id=9",
                    "Mozilla/5.0 (Linux; Android 15)", "attachment; filename=receipt.pdf", "application/pdf", 100L);
            ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
            // Stepping down from the request count finds the highest id that holds a request, the
            // one just made.
            long id = downloads.getRequestCount();
            while (downloads.getRequest(id) == null)
                id--;
            // Marked successful before the completion broadcast so the screen's receiver finds a
            // finished download.
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            clearStarted();
            // The screen's receiver handles the completion and starts a viewer intent typed
            // application/pdf with a content address.
            screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            Intent view = next();
            assertEquals("application/pdf", view.getType());
            assertEquals("content", view.getData().getScheme());
            // The first screen is paused before the loop builds the second.
            shown.pause();
        }
    }

    @Test
    public void theHybridScreenLetsNoPlainHttpPartIntoItsSecurePages() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        // MIXED_CONTENT_NEVER_ALLOW keeps http resources out of https pages.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) screen.findViewById(R.id.webView)).getSettings().getMixedContentMode());
    }

    @Test
    public void aCancelledLocationRequestOfTheHybridScreenShowsTheSettingsHint() {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // Empty grant results stand for a cancelled request; each request code gives its own hint
        // toast.
        screen.onRequestPermissionsResult(1241, location, new int[0]);    // the place check
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("접수 기능을"));
        screen.onRequestPermissionsResult(1243, location, new int[0]);    // the ward map
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("위치보기 기능을"));
    }

    @Test
    public void thePagesDownloadAndToastCallsOnTheBridgeThreadReachTheScreen() throws Exception {
        LoginHelper.putPref(app, "TOKEN_ID", "T0K3N-1");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserMainActivity screen = open(UserMainActivity.class, "HClass", "newpage0101");
        UserMainActivity.JsBridge bridge = (UserMainActivity.JsBridge) web(screen, R.id.webView).getJavascriptInterface("android");
        // Both bridge calls run on a second thread; join and then idle let what they post to the
        // main looper run.
        Thread bridgeThread = new Thread(() -> {
            bridge.downloadFile("https://www.medical-center.example/down/C0001.pdf");
            bridge.showToast("저장되었습니다");
        });
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // downloadFile asks for confirmation in a dialog, while showToast shows its text
        // unchanged.
        assertTrue(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.messageText))
                .getText().toString().startsWith("파일을 다운로드 하시겠습니까?"));
        assertEquals("저장되었습니다", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
