/*
 * Tests MenuActivity's two-level menu, built from its adapter. Each group row holds section rows,
 * and each section row holds a nested ExpandableListView of pages. tap() builds the rows through
 * the adapter and clicks the nested list directly, so no scrolling or layout pass is needed. The
 * tests cover the barcode area for signed-in and signed-out users, each entry type, login prompts,
 * screens missing from the app, and what happens to an earlier login request when a later one is
 * answered.
 */
package com.jalnefen.mobile.pguidea.activity;

import static com.jalnefen.mobile.pguidea.activity.Screens.confirm;
import static com.jalnefen.mobile.pguidea.activity.Screens.dialogText;
import static com.jalnefen.mobile.pguidea.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The all-menu (assets setting/menu.json), signed in at the stand-in server as patient01 (PID 10000001). */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** Taps the menu row of that section of that group; returns the section's list of pages. */
    private static ExpandableListView tap(MenuActivity menu, int group, int section) {
        // The group view is built before its child, as the list would build it, and a null
        // convertView makes each row new.
        ExpandableListView list = menu.expandableList;
        menu.adapter.getGroupView(group, true, null, list);
        View row = menu.adapter.getChildView(group, section, false, null, list);
        ExpandableListView nested = row.findViewById(R.id.itemExpand);
        // Position 0 of the nested list is the section's header row, so this click expands or
        // opens the section itself.
        nested.performItemClick(row, 0, 0);
        return nested;
    }

    @Test
    public void theMenuOpensAnEntryOfEachTypeAndShowsThePatientBarcode() throws Exception {
        Screens.login("patient01", "test1234!");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertEquals(View.VISIBLE, menu.findViewById(R.id.barCodeLayer).getVisibility());
        assertEquals("10000001", ((TextView) menu.findViewById(R.id.barCodeNum)).getText().toString());
        // The barcode is drawn as a bitmap 650 pixels wide.
        assertEquals(650, ((BitmapDrawable) ((ImageView) menu.findViewById(R.id.barCode)).getDrawable()).getBitmap().getWidth());
        menu.findViewById(R.id.barCodeGo).performClick();
        assertEquals("BarcodeActivity ehmczz0101", next(menu));

        // Each comment gives the entry's label and the type letter it has in menu.json.
        tap(menu, 4, 0);            // 층별 안내, W
        assertEquals("WebActivity piflzz0101", next(menu));
        tap(menu, 0, 2);            // 예약 조회, E
        assertEquals("UserMainActivity ehrsds0101", next(menu));
        tap(menu, 6, 3);            // 환경 설정, N
        assertEquals("Mpcfzz01", next(menu));
    }

    @Test
    public void aSectionBelowTheFirstGroupOpensItsPagesAndOneOfThemStarts() throws Exception {
        Screens.login("patient01", "test1234!");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        ExpandableListView mobilePayment = tap(menu, 1, 1);    // 결제 > 모바일 수납: 오픈카드 등록, 진료비 결제, 영수증 보기
        assertTrue(mobilePayment.isGroupExpanded(0));
        assertEquals("nothing", next(menu));
        // Position 0 is the section header, so position 2 is the second page (index 1), which the
        // test also passes as id 1.
        mobilePayment.performItemClick(mobilePayment, 2, 1);    // 진료비 결제
        assertEquals("UserMainActivity newpage0103", next(menu));
    }

    @Test
    public void theSecurityCertificationEntryOpensItsScreenAndItsButtonClosesIt() {
        // There is no Screens.login here, so the menu runs signed out, yet this entry still opens.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        tap(menu, 4, 6);            // 병원 이용 안내 > 정보보호 인증, N
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(TermsDetailActivity.class.getName(), started.getComponent().getClassName());
        // The intent the menu started is reused to build the terms screen, so it gets the same
        // extras.
        TermsDetailActivity terms = Robolectric.buildActivity(TermsDetailActivity.class, started).setup().get();
        terms.findViewById(R.id.btn_cancel).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void entriesForMembersAskForLoginAndTheBarcodeStaysHidden() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.barCodeLayer).getVisibility());
        // A missing TOKEN_ID reads back as an empty string, which is how signed out is detected.
        assertEquals("", LoginHelper.getPref(menu, "TOKEN_ID"));

        tap(menu, 0, 2);            // 예약 조회, E
        assertEquals("예약 조회은(는) 로그인 후 가능합니다.\n로그인 하시겠습니까?", dialogText());
        assertEquals("nothing", next(menu));
        confirm();
        assertEquals("NewMBILoginActivity", next(menu));

        tap(menu, 4, 0);            // 층별 안내, W, open to all
        assertEquals("WebActivity piflzz0101", next(menu));
    }

    @Test
    public void anNEntryWhoseScreenIsMissingOpensItsCodeOnTheMainPage() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The fourth entry of group 6, section 3 is rewritten to name a screen class that does not
        // exist, keeping type N. The menu then opens that code on UserMainActivity instead.
        menu.adapter.getChild(6, 3).get(3).summary = "Mpcfzz99,N";

        tap(menu, 6, 3);
        assertEquals("UserMainActivity Mpcfzz99", next(menu));
    }

    @Test
    public void aNestedNEntryWhoseScreenIsMissingOpensNothing() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // A nested page is pointed at a missing screen. Unlike a top-level N entry, the click
        // starts nothing and the menu stays open.
        menu.adapter.getChild(1, 1).get(1).pages.get(1).body = "Mpcfzz99,N";

        ExpandableListView mobilePayment = tap(menu, 1, 1);
        mobilePayment.performItemClick(mobilePayment, 2, 1);
        assertEquals("nothing", next(menu));
        org.junit.Assert.assertFalse(menu.isFinishing());
    }

    /** Answers the last login the menu started as the login screen does for patient01. */
    private static void signInAtTheLastLoginStarted(MenuActivity menu) throws InterruptedException {
        // Walks all the pending for-result starts and keeps the last one, so only the most recent
        // login request is answered.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started; (started = shadowOf(menu).getNextStartedActivityForResult()) != null; )
            login = started;
        Screens.drain(menu);
        // Returns RESULT_OK with the LOGIN_DATA that Screens.loginAnswer builds for this account,
        // as the login screen would.
        shadowOf(menu).receiveResult(login.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("LOGIN_DATA", Screens.loginAnswer(menu, "patient01", "test1234!").toString()));
    }

    @Test
    public void aLoginAskedByThePraiseButtonDoesNotOpenTheDoctorPageAnEarlierLoginWaitedFor() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Two login requests are started, and only the second is confirmed and answered. After
        // that answer no screen starts, so the doctor page that the first request waited for is
        // not opened.
        menu.findViewById(R.id.ehdrorBut).performClick();   // the doctor page asks for a login, which is left
        menu.ico5Button.performClick();                     // 칭찬합시다: its login is confirmed and taken
        confirm();
        signInAtTheLastLoginStarted(menu);
        assertEquals("nothing", next(menu));
    }

    @Test
    public void aLoginAskedByAMenuEntryDoesNotOpenTheDoctorPageAnEarlierLoginWaitedFor() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.ehdrorBut).performClick();   // the doctor page asks for a login, which is left
        tap(menu, 0, 2);                                    // 예약 조회: its login is confirmed and taken
        confirm();
        signInAtTheLastLoginStarted(menu);
        assertEquals("nothing", next(menu));
    }
}
