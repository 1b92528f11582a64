/*
 * Tests MainActivity's home screen while signed in to the AppServer. @Before signs in and sets two
 * static MainActivity flags. It then builds the activity and waits until the notice list has an
 * adapter, because the tests read rows that arrive from the server. Each test clicks real views
 * and reads the next started screen as a string from Screens.next. "nothing" means no activity was
 * started.
 */
package com.jalnefen.mobile.pguidea.activity;

import static com.jalnefen.mobile.pguidea.activity.Screens.await;
import static com.jalnefen.mobile.pguidea.activity.Screens.confirm;
import static com.jalnefen.mobile.pguidea.activity.Screens.dialog;
import static com.jalnefen.mobile.pguidea.activity.Screens.dialogText;
import static com.jalnefen.mobile.pguidea.activity.Screens.drain;
import static com.jalnefen.mobile.pguidea.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The home screen, signed in at the stand-in server as patient01 (PID 10000001). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new activity is built for every test by openHome.
     */
    private MainActivity home;

    @Before
    public void openHome() throws Exception {
        Screens.login("patient01", "test1234!");
        // past the start gate, and today's schedule already shown
        MainActivity.introShown = true;
        MainActivity.firstRun = false;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stores today's date as eight digits (yyyyMMdd). This is written after setup(), so it
        // only affects later reads of NEW_MAIN.
        LoginHelper.putPref(home, "NEW_MAIN", new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date()));
        // The adapter is set only once the notices have loaded, and drain then lets any remaining
        // queued work settle before a test starts.
        await(() -> home.noticeList.getAdapter() != null);
        drain(home);
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheMembersReservationsNewsAndNoticesAndANoticeOpensItsLink() {
        // patient01's appointments still to come: tomorrow's, and today's at 14:30 and 16:00 until then
        String now = new SimpleDateFormat("HHmmss", Locale.KOREA).format(new Date());
        // HHmmss strings have a fixed width, so string order matches time order. At 15:00:00,
        // "143000" sorts before now and adds 0, and "160000" sorts after it and adds 1, giving 1 +
        // 0 + 1 = 2. At exactly 14:30:00 compareTo returns 0, and that appointment still counts.
        int ahead = 1 + ("143000".compareTo(now) >= 0 ? 1 : 0) + ("160000".compareTo(now) >= 0 ? 1 : 0);
        assertEquals(View.VISIBLE, home.reservationBalloon.getVisibility());
        assertEquals(ahead + "건", home.reservationCountText.getText().toString());

        LinearLayout news = home.findViewById(R.id.noti);
        assertEquals(3, news.getChildCount());
        assertEquals("뉴스", text(news.getChildAt(0), R.id.noti_text_title));
        assertEquals("주차장 증축 공사 안내", text(news.getChildAt(0), R.id.noticetext));
        assertEquals("학술", text(news.getChildAt(1), R.id.noti_text_title));
        // The second news row's button opens a web page, reported by next() as the activity name
        // plus its code.
        news.getChildAt(1).findViewById(R.id.noticeBt).performClick();
        assertEquals("WebActivity pihnnb0101", next(home));

        ListAdapter notices = home.noticeList.getAdapter();
        assertEquals(3, notices.getCount());
        // With a null convertView the adapter inflates a new row, so the click reaches that row's
        // own listener.
        View row = notices.getView(0, null, home.noticeList);
        assertEquals("모바일 앱 개인정보 처리방침 개정", text(row, R.id.noticetext));
        row.findViewById(R.id.noticeBt).performClick();
        // The notice's link is passed as a relative path in the "Param" extra.
        assertEquals("/m/notice/view.do?bno=7002", org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getStringExtra("Param"));
    }

    @Test
    public void aQuickReservationIsRegisteredOnceAndAnEmptyNumberIsRefused() throws Exception {
        home.phoneEdit.setText("010-2222-3333");
        home.reserveButton.performClick();
        assertEquals(home.phoneEdit.getText() + "으로 빠른 예약을 신청하시겠습니까?", dialogText());
        // The request runs in the background, so the test waits until the dialog text becomes the
        // success message.
        confirm();
        String registered = home.getString(R.string.spdr_type);
        await(() -> dialogText().equals(registered));
        assertEquals(registered, dialogText());

        // The same number sent again gets the spdr_type2 answer from the server instead of a
        // second registration.
        home.reserveButton.performClick();
        confirm();
        String already = home.getString(R.string.spdr_type2);
        await(() -> dialogText().equals(already));
        assertEquals(already, dialogText());

        // An empty number opens no new dialog, so dialog() still returns the one that was shown
        // before.
        Dialog shown = dialog();
        home.phoneEdit.setText("");
        home.reserveButton.performClick();
        assertSame(shown, dialog());
    }

    @Test
    public void eachMenuCardOpensItsScreenOrAsksForLoginFirst() {
        // cards and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] cards = {R.id.nb01, R.id.nb02, R.id.nb03, R.id.nb04, R.id.nb05, R.id.nb06, R.id.nb07, R.id.nb08, R.id.nb10, R.id.nb11};
        String[] screens = {"WebActivity ehdcds0101", "WebActivity ehdror0010", "UserMainActivity ehrsds0101",
                "WebAUTHActivity https://www.healthsite.example/m/mypage/selfChkPopup.do?user_id=patient01&TYPE=5",
                "WebActivity piflzz0101", "WebActivity pipizz0101", "android.intent.action.VIEW https://qr.healthsite.example:9443/qr.do",
                "WebActivity picgca0101", "OpencardPopupActivity newpage0104",
                "SocialWebActivity https://www.clinic.example/apphome/opencard/openCard.do"};
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            assertEquals(screens[i], next(home));
        }

        // Without TOKEN_ID the member-only cards ask for login instead of opening.
        LoginHelper.removePref(home, "TOKEN_ID");
        // These prefixes must match the prompt text exactly, including the 은(는) form of the last
        // one.
        String[] asks = {"예약 조회는", "검사결과 조회는", "결제는", "오픈카드 등록하기은(는)"};
        int[] members = {R.id.nb03, R.id.nb04, R.id.nb10, R.id.nb11};
        for (int i = 0; i < members.length; i++) {
            home.findViewById(members[i]).performClick();
            assertEquals(asks[i] + " 로그인 후 가능합니다.\n로그인 하시겠습니까?", dialogText());
            // Before confirm() nothing is started. After it, the login screen opens.
            assertEquals("nothing", next(home));
            confirm();
            assertEquals("NewMBILoginActivity", next(home));
        }
        // A card open to everyone still opens directly while signed out.
        home.findViewById(R.id.nb01).performClick();
        assertEquals("WebActivity ehdcds0101", next(home));
    }

    @Test
    public void aNoticeRowsItemIsItsNotice() throws Exception {
        // Each notice row's item is the server's JSONObject for that notice.
        org.json.JSONObject notice = (org.json.JSONObject) home.noticeList.getItemAtPosition(0);
        assertEquals("모바일 앱 개인정보 처리방침 개정", notice.getString("SUBJECT"));
    }

    @Test
    public void anIdentityResultLinkWithoutAResultCodeDoesNotPassTheCheck() {
        LoginHelper.removePref(home, "RESULT_CASE");
        // The link carries TYPE=5 but no result code, and RESULT_CASE was removed just before it.
        home.launchIntent = new android.content.Intent().setData(android.net.Uri.parse("app://open?TYPE=5"));
        home.handleLaunchIntent();
        // The missing result code is recorded as "N", and no screen is started.
        assertEquals("N", LoginHelper.getPref(home, "RESULT_CASE"));
        assertEquals("nothing", next(home));
    }
}
