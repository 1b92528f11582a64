/*
 * Drives the app's home screen: menu cards, a quick-reservation phone field, notice lists and
 * beacon scanning, plus routing of push payloads, deep links and login results to other screens.
 * After the intro has run, each resume calls startBeaconScan, setUI and checkAutoLoginExpiry,
 * which leads through refreshUserInfo to requestMainData; mainDataCallback then fills the screen
 * with applyMainData and consumes launchIntent in handleLaunchIntent. launchIntent is the shared
 * hand-off slot, filled by onCreate, onNewIntent and some onActivityResult cases and cleared once
 * handled. Static flags introShown, firstRun and deepLinkHandled and the static beaconScanner keep
 * state across instances.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvilia.scanner.Beacon;
import com.melvilia.scanner.BeaconScanner;
import com.melvilia.scanner.WardListener;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.adapter.NoticeListAdapter;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.base.ActivityHolder;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;
import com.jalnefen.mobile.pguidea.login.ListUtil;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.SettingsPreferences;
import com.jalnefen.mobile.pguidea.view.CustomEditText;
import com.jalnefen.mobile.pguidea.view.DoongDoongLayout;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private HashSet<TextView> visibleTextViews, hiddenTextViews;
    RelativeLayout dimOverlay, menuCard01, menuCard02, menuCard03, menuCard04,
            menuCard05, menuCard06, menuCard07, menuCard08, menuCard10, menuCard11,
            reservationBalloon;
    View.OnClickListener menuClickListener, dimClickListener;
    /**
     * pendingIntent keeps a TYPE=5 deep link so mainDataCallback can report a failed identity
     * result after the next main data reply. launchIntent holds the intent still waiting for
     * handleLaunchIntent, and null means there is nothing left to route.
     */
    Intent pendingIntent, launchIntent = null;
    LinearLayout serviceCardLayout, introLayout;
    ListView noticeList;
    ImageButton reserveButton, chatbotButton, phoneCancelButton;
    /**
     * A LoginHelper instance used here only for loadFonts in onCreate; every other preference
     * access goes through LoginHelper's static methods.
     */
    LoginHelper preferences;
    DoongDoongLayout doongLayout;
    /**
     * A non-null value means a progress dialog is already up, so requestMainData and the
     * reservation confirm skip creating a second one; the callbacks call
     * CustomDialog.dismissCurrent and reset this to null.
     */
    CustomDialog progressDialog;
    ActionCallback reserveCallback, mainDataCallback;
    DialogActionListener dialogListener, reserveDialogListener;
    ValueListener logoutListener, logoutOnlyListener;
    BroadcastReceiver beaconReceiver;
    io.reactivex.disposables.Disposable disposable;
    HeaderLayout headerLayout;
    /**
     * Holds the dimm flag; any value other than "Y" means the dim overlay is still showing and the
     * first Back press or overlay tap must close it.
     */
    SettingsPreferences flagStore;
    CustomEditText phoneEdit;
    TextView reservationCountText;
    PhoneNumberFormattingTextWatcher phoneTextWatcher;
    private Switch toggleSwitch;
    private WardListener beaconListener;

    /**
     * Static, so the values outlive this instance: deepLinkHandled makes Back close the activity
     * without the exit dialog, and introShown stops onResume from launching IntroActivity again
     * until onDestroy resets it.
     */
    public static boolean deepLinkHandled, introShown;
    /**
     * Token seen at the last refreshUserInfo; mainDataCallback's onDismiss appends "reload" to it,
     * so after a failed main data request it no longer equals the stored token.
     */
    public static String currentTokenId;
    /**
     * Shared scanner, built at most once while non-null by initBeaconScanner or startBeaconScan,
     * and destroyed and reset to null in onDestroy so the next instance builds a fresh one.
     */
    public static BeaconScanner beaconScanner;
    /**
     * Message queued for the next reply that applyMainData parses; it is shown in a one-button
     * dialog and cleared by any button.
     */
    public static String pendingMessage;
    /**
     * True until a timeline reply has been handled. loadTimeline clears it, and a cancelled login
     * in onActivityResult sets it again, so the timeline page can open even when today's NEW_MAIN
     * stamp is already stored.
     */
    public static boolean firstRun = true;

    AuthCallback authCallback;

    /**
     * Last raw mitmzz0102 reply; requestMainData empties it before each new request so it never
     * holds an older payload.
     */
    private String pendingPayload = "";

    /**
     * Opens one of three pages by key: newpage0102 always goes to UserMainActivity, newpage2000
     * opens the card web page in SocialWebActivity, and newpage0311 goes to UserMainActivity only
     * when RESULT_CASE is "Y".
     */
    private void openPage(String page) {
        Intent intent = null;
        if (page.equals("newpage0102")) {
            intent = new Intent(this, UserMainActivity.class);
            intent.putExtra("HClass", "newpage0102");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else if (page.equals("newpage2000")) {
            // The header JSON carries device, token, package and social login values to the web
            // page as one string extra; a put failure is only logged, so the page still opens with
            // the keys added before it.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject header = new JSONObject();
            try {
                header.put("DEVICE_ID", deviceId);
                header.put("TOKEN_ID", LoginHelper.getPref(this, "TOKEN_ID"));
                header.put("APPL_PKG_NM", getPackageName());
                header.put("SOCIAL_ID", LoginHelper.getCommonPref(this, "socialId"));
                header.put("SOCIAL_GB", LoginHelper.getCommonPref(this, "loginGb"));
                // The tutorial flag defaults to true, so a user with no stored WEB_TITORIAL_YN
                // sends "Y".
                header.put("tutorialYn", (LoginHelper.getBooleanPref(this, "WEB_TITORIAL_YN", true)) ? "Y" : "N");
            } catch (JSONException e) {
                Logger.d(e.toString());
            }
            intent = new Intent(this, SocialWebActivity.class);
            intent.putExtra("SOCIAL", "https://www.healthsite.example/apphome/opencard/openCard.do");
            intent.putExtra("TYPE", "");
            intent.putExtra("TITLE", "");
            intent.putExtra("HEADER", header.toString());
        } else if (page.equals("newpage0311")) {
            if (LoginHelper.getPref(this, "RESULT_CASE").equals("Y")) {
                intent = new Intent(this, UserMainActivity.class);
                intent.putExtra("HClass", "newpage0311");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                // The return skips startActivity because no intent was built; PassAuthHelper
                // reports through authCallback, whose onCiMatched opens newpage0311 after a match.
                new PassAuthHelper(this, "newpage0311", authCallback).notifyDefaultAuth();
                return;
            }
        }
        startActivity(intent);
    }

    /**
     * Only fine location is checked; startBeaconScan neither builds nor resumes the scanner
     * without it.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Writes the stored HAND_NO, formatted, into the phone field; onActivityResult runs it 500 ms
     * after the intro returns. Any exception is dropped, so a failure leaves the field text as it
     * was.
     */
    private void fillPhoneNumber() {
        try {
            phoneEdit.setText(PhoneNumberUtils.formatNumber(LoginHelper.getPref(this, "HAND_NO")));
        } catch (Exception e) {
        }
    }

    /**
     * With a stored token the page opens at once, with tryOpenMenuPage getting the first chance so
     * an account without PID is routed to newpage0999. Without a token the login screen starts for
     * result 1119 with afterHClass set to the page, and onActivityResult opens that page once
     * login succeeds.
     */
    private void openMenuOrLogin(String page) {
        if (!LoginHelper.getPref(this, "TOKEN_ID").equals("")) {
            if (!tryOpenMenuPage(page, true))
                openPage(page);
        } else {
            Intent i = new Intent(this, NewMBILoginActivity.class);
            i.putExtra("SNSCHECK", true);
            i.putExtra("PACKAGENAME", getPackageName());
            // The saved user id is passed only when ID_CHECK is stored as true, and the
            // fingerprint extras only for LOGIN_TYPE "G" or "F".
            if (LoginHelper.getBooleanPref(this, "ID_CHECK", false))
                i.putExtra("IDCHECK", LoginHelper.getCommonPref(this, "USER_ID"));
            if (LoginHelper.getCommonPref(this, "LOGIN_TYPE").equals("G") || LoginHelper.getCommonPref(this, "LOGIN_TYPE").equals("F")) {
                i.putExtra("FINGER", true);
                i.putExtra("FINGER_ID", LoginHelper.getCommonPref(this, "USER_ID"));
                i.putExtra("TOKEN_ID", LoginHelper.getCommonPref(this, "TOKEN_ID"));
            }
            i.putExtra("BUNDLE", LoginHelper.buildLoginBundle(this));
            i.putExtra("afterHClass", page);

            // Request code 1119 is matched in onActivityResult, which reads afterHClass back from
            // the result data.
            startActivityForResult(i, 1119);
        }
    }

    /**
     * Returns true when it has redirected to the newpage0999 screen instead of goPage, false when
     * the caller must open goPage itself. It redirects only when the stored PID is empty and
     * goPage's entry in R.array.allMenuItem has "Y" in its sixth comma field. For an entry
     * "a,b,newpage0102,c,d,Y" and an empty PID it starts newpage0999; with forResult it also
     * passes afterHClass and uses request 1300.
     */
    private boolean tryOpenMenuPage(String goPage, Boolean forResult) {
        String pid = LoginHelper.getPref(this, "PID");
        if (pid != null && !pid.equals(""))
            return false;

        String[] allMenuItem = getResources().getStringArray(R.array.allMenuItem);
        String[] selMenuItem = null;

        // Entries are compared by their third field (index 2); the first match wins and the loop
        // stops.
        for (String data : allMenuItem) {
            String[] dd = data.split(",");
            if (dd[2].equals(goPage)) {
                selMenuItem = dd;
                break;
            }
        }

        // toUpperCase lets "y" count as well; a goPage not present in the array leaves selMenuItem
        // null and falls through to false.
        if (selMenuItem != null && selMenuItem[5] != null && selMenuItem[5].toUpperCase().equals("Y")) {
            Intent intent = new Intent(this, UserMainActivity.class);
            intent.putExtra("HClass", "newpage0999");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (forResult) {
                intent.putExtra("afterHClass", goPage);
                // The 1300 result handler in onActivityResult then opens the afterHClass carried
                // back on the returned data.
                startActivityForResult(intent, 1300);
            } else {
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Renders the mitmzz0102 reply: the reservation balloon, up to three notice rows and the S01
     * notice list, then the queued pendingMessage dialog. Empty input returns at once; an
     * unparseable reply or a missing RETURN_CODE, RESRVCNT, keyMap or infoMap key throws
     * JSONException, which is swallowed and skips the rest, pendingMessage included.
     */
    private void applyMainData(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            JSONObject responseData = new JSONObject(result);

            // Everything that changes the screen runs only for RETURN_CODE "S"; any other code
            // leaves the previous content in place.
            if (responseData.get("RETURN_CODE").equals("S")) {

                // INPATIENT is saved as a common preference only when present, so an older stored
                // value stays otherwise.
                if (responseData.has("INPATIENT")) {
                    LoginHelper.putCommonPref(this, "INPATIENT", responseData.getString("INPATIENT"));
                }

                // The service card container is emptied on every successful reply so repeated
                // refreshes do not stack views.
                serviceCardLayout = findViewById(R.id.serviceCardListNew);
                serviceCardLayout.removeAllViews();

                // RESRVCNT "3" shows the balloon with "3건", while "" or "0" hides it; any other
                // string, a non-number included, is shown as is.
                String rsvcnt = responseData.getString("RESRVCNT");
                if (!"".equals(rsvcnt) && !"0".equals(rsvcnt)) {
                    reservationBalloon.setVisibility(View.VISIBLE);
                    reservationCountText.setText(rsvcnt + "건");
                } else {
                    reservationBalloon.setVisibility(View.GONE);
                }

                // keyMap arrives as a JSON string nested in the reply, so it is parsed a second
                // time; each infoMap entry's SVC_CD is then used as a key into it.
                String keyMap = responseData.getString("keyMap");
                JSONObject keyObject = new JSONObject(keyMap);
                JSONObject infoObj;
                JSONArray infoArr = responseData.getJSONArray("infoMap");
                for (int i = 0; i < infoArr.length(); i++) {

                    // The try sits inside the loop so one malformed infoMap entry is logged and
                    // skipped without dropping the entries after it.
                    try {
                        infoObj = (JSONObject) infoArr.get(i);
                        String svcCd = infoObj.getString("SVC_CD");

                        if ("SN2".equals(svcCd)) {

                            JSONArray jsonArray = keyObject.getJSONArray(svcCd);

                            // The notice row container is emptied first, so each reply replaces
                            // the rows rather than adding to them.
                            LinearLayout ll = findViewById(R.id.noti);
                            ll.removeAllViews();

                            // At most three notices are shown
                            JSONObject obj;
                            for (int s = 0; s < jsonArray.length(); s++) {
                                // s runs 0, 1, 2 and stops at 3, so a list of five notices shows
                                // only the first three.
                                if (s > 2) {
                                    break;
                                }
                                obj = (JSONObject) jsonArray.get(s);
                                String boardId = obj.getString("BOARD_ID");
                                String subject = obj.getString("SUBJECT");
                                String link = obj.getString("LINK_URL");

                                View view = getLayoutInflater().inflate(R.layout.newlistviewitem, null);

                                TextView subjectText = view.findViewById(R.id.noticetext);
                                TextView titlestring = view.findViewById(R.id.noti_text_title);
                                LinearLayout noticeButton = view.findViewById(R.id.noticeBt);

                                // B005 and B007 get a fixed Korean label; any other BOARD_ID keeps
                                // the title text defined in the row layout.
                                if (boardId != null) {
                                    if (boardId.equals("B005")) {
                                        titlestring.setText("뉴스");
                                    } else if (boardId.equals("B007")) {
                                        titlestring.setText("학술");
                                    }
                                }

                                subjectText.setText(subject);

                                // The lambda captures this row's link, so each row opens its own
                                // LINK_URL in WebActivity under HClass pihnnb0101.
                                noticeButton.setOnClickListener(v -> {
                                    Intent intent = new Intent(v.getContext(), WebActivity.class);
                                    intent.putExtra("HClass", "pihnnb0101");
                                    intent.putExtra("Param", link);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    v.getContext().startActivity(intent);
                                });
                                ll.addView(view);
                            }
                        } else if ("S01".equals(svcCd)) {
                            // S01 data goes to the ListView through NoticeListAdapter; a later S01
                            // entry in the same reply replaces the adapter.
                            JSONArray jsonArray = keyObject.getJSONArray(svcCd);
                            NoticeListAdapter noticeListAdapter = new NoticeListAdapter(jsonArray);
                            noticeList.setAdapter(noticeListAdapter);
                        }
                    } catch (JSONException e) {
                        Logger.d(e.toString());
                    }
                }
            }
            // Runs whenever the reply parsed, whether or not RETURN_CODE was "S". Every button
            // clears pendingMessage, so the message appears once and is not repeated on the next
            // refresh.
            if (pendingMessage != null) {
                CustomDialog cd = new CustomDialog(MainActivity.this, 0, new DialogActionListener() {
                    @Override
                    public void onExtraAction(Dialog dialog, int requestCode) {
                        dialog.dismiss();
                        pendingMessage = null;
                    }

                    @Override
                    public void onConfirm(Dialog dialog, int requestCode) {
                        dialog.dismiss();
                        pendingMessage = null;
                    }

                    @Override
                    public void onCancel(Dialog dialog, int requestCode) {
                        dialog.dismiss();
                        pendingMessage = null;
                    }
                });
                cd.setMessage(pendingMessage);
                cd.setLayoutType(1);
                cd.setButtonTexts("확인", null, null);
                cd.show();
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Opens the newpage0101 screen with empty CALLBACK and KEY extras; called once location
     * permission is granted.
     */
    private void openBeaconPage() {
        Intent intent = new Intent(this, UserMainActivity.class);
        intent.putExtra("HClass", "newpage0101");
        intent.putExtra("CALLBACK", "");
        intent.putExtra("KEY", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Keeps auto login only for visits within 30 days: the whole-day gap from the stored LAST_DATE
     * (yyMMdd) to now is computed, and a gap over 30 shows a toast and logs out through
     * logoutOnlyListener. Every successful path calls refreshUserInfo, and with auto login on
     * LAST_DATE is then set to today.
     */
    public void checkAutoLoginExpiry() {

        SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.KOREA);
        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);
        String curDate = format.format(nowDate);

        try {
            if (LoginHelper.getBooleanPref(this, "AUTO_LOGIN", false)) {
                String lastLoginDate = "";

                // A first auto-login run has no LAST_DATE, so today is stored before reading it,
                // which gives a gap of 0.
                if (TextUtils.isEmpty(LoginHelper.getCommonPref(this, "LAST_DATE"))) {
                    LoginHelper.putCommonPref(this, "LAST_DATE", curDate);
                }

                lastLoginDate = LoginHelper.getCommonPref(this, "LAST_DATE");
                Date convertLastDate = format.parse(lastLoginDate);
                format.parse(curDate);
                // LAST_DATE parses to midnight of that day while nowDate keeps the current time,
                // so integer division counts whole days: stored yesterday gives 1, stored 31 days
                // ago gives 31 and passes the > 30 check, and exactly 30 days ago gives 30 and
                // does not.
                long diffDay = (nowDate.getTime() - convertLastDate.getTime()) / (60 * 60 * 24 * 1000);

                // Auto login is dropped after more than 30 days since the last visit
                if (diffDay > 30) {
                    Toast.makeText(this, "최종 접속일로부터 30일이 경과하여 자동로그인 기능을 해제합니다.", Toast.LENGTH_LONG).show();
                    // refreshUserInfo runs before LoginHelper.logout starts, so the header and
                    // phone field are first drawn from the still-stored token.
                    refreshUserInfo();
                    LoginHelper.logout(MainActivity.this, logoutOnlyListener);
                } else {
                    refreshUserInfo();
                }
                // Written in both branches, so each visit with auto login restarts the 30-day
                // count.
                LoginHelper.putCommonPref(this, "LAST_DATE", curDate);
            } else {
                refreshUserInfo();
            }
        } catch (ParseException e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Routes launchIntent after main data has loaded, checking in order: a pending password-change
     * prompt, a push code in msgGb, a msg extra, then a deep-link URI, and otherwise a plain
     * refresh. It ends by clearing launchIntent so each intent is routed once; a few branches
     * return early and leave it set.
     */
    public void handleLaunchIntent() {
        if (launchIntent == null) {
            return;
        }
        LoginHelper.pendingPushCode = launchIntent.getStringExtra("msgGb");
        // pwdModifyYn is flipped to "Y" before the dialog so the prompt shows only once. The early
        // return leaves launchIntent set; the password page starts for result 1243, and
        // onActivityResult then calls this method again, which now skips this branch and routes
        // the same intent.
        if (TextUtils.equals("N", LoginHelper.pwdModifyYn)) {
            LoginHelper.pwdModifyYn = "Y";
            CustomDialog cd = new CustomDialog(MainActivity.this, 0, new DialogActionListener() {
                @Override
                public void onExtraAction(Dialog dialog, int requestCode) {
                }

                @Override
                public void onConfirm(Dialog dialog, int requestCode) {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("HClass", "mpmipc0122");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, 1243);
                }

                @Override
                public void onCancel(Dialog dialog, int requestCode) {

                }
            });
            cd.setMessage("고객님의 소중한 정보보호를 위하여 3개월 주기로 비밀번호를 변경하여 주시기 바랍니다.");
            cd.setLayoutType(1);
            cd.setCancelable(false);
            cd.setButtonTexts("확인", null, null);
            cd.show();
            return;

        } else if (!TextUtils.isEmpty(LoginHelper.pendingPushCode)) {
            // Codes are uppercased first, so "a1" matches "A1". P01 and P02 open without a login
            // check; every other code needs a token and otherwise starts login instead.
            LoginHelper.pendingPushCode = LoginHelper.pendingPushCode.toUpperCase(Locale.KOREA);
            if (LoginHelper.pendingPushCode.equals("P01") || LoginHelper.pendingPushCode.equals("P02")) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("HClass", "ihcrpm0101");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

            } else if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
                LoginHelper.startLogin(this);
            } else if (TextUtils.equals("A1", LoginHelper.pendingPushCode) || TextUtils.equals("A2", LoginHelper.pendingPushCode)) {
                // Without a PID the push goes to the newpage0999 screen for result 1120, and the
                // returned data is stored as launchIntent for the next call here; with a PID it
                // goes straight to ehrsds0101. The push extras are copied onto each target intent.
                if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "PID"))) {
                    Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                    intent.putExtras(launchIntent);
                    intent.putExtra("HClass", "newpage0999");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, 1120);
                } else {
                    Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                    intent.putExtras(launchIntent);
                    intent.putExtra("HClass", "ehrsds0101");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            } else if (TextUtils.equals("A3", LoginHelper.pendingPushCode)) {
                Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                intent.putExtras(launchIntent);
                intent.putExtra("HClass", "newpage0300");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

            } else if (TextUtils.equals("A4", LoginHelper.pendingPushCode) || TextUtils.equals("A7", LoginHelper.pendingPushCode) || TextUtils.equals("A8", LoginHelper.pendingPushCode)) {
                Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                intent.putExtras(launchIntent);
                intent.putExtra("HClass", "newpage0101");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else if (TextUtils.equals("A5", LoginHelper.pendingPushCode) || TextUtils.equals("A6", LoginHelper.pendingPushCode)) {
                Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                intent.putExtras(launchIntent);
                intent.putExtra("HClass", "newpage0101");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else if (TextUtils.equals("B1", LoginHelper.pendingPushCode) || TextUtils.equals("B2", LoginHelper.pendingPushCode)) {
                Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                intent.putExtras(launchIntent);
                intent.putExtra("HClass", "newpage0113");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            // The code is cleared after routing so a later call does not handle the same push
            // again, and the timeline loads with firstLoad true, which only records today's
            // NEW_MAIN stamp.
            LoginHelper.pendingPushCode = "";
            loadTimeline(true);

        } else if (!TextUtils.isEmpty(launchIntent.getStringExtra("msg"))) {
            // A msg extra is shown in a two-button dialog; confirm starts login and cancel only
            // closes it.
            CustomDialog cd = new CustomDialog(this, 5000, new DialogActionListener() {
                @Override
                public void onExtraAction(Dialog dialog, int requestCode) {
                }

                @Override
                public void onConfirm(Dialog dialog, int requestCode) {
                    dialog.dismiss();
                    LoginHelper.startLogin(MainActivity.this);
                }

                @Override
                public void onCancel(Dialog dialog, int requestCode) {
                    dialog.dismiss();
                }
            });
            cd.setMessage(launchIntent.getStringExtra("msg"));
            cd.setLayoutType(2);
            cd.setButtonTexts("확인", "취소", null);
            cd.show();
            loadTimeline(true);

        } else {
            // Only intents carrying a data URI are treated as deep links; without one the main
            // screen is refreshed, which loads the timeline with firstLoad false.
            if (launchIntent.getData() != null) {
                Uri data = launchIntent.getData();
                try {
                    // Deep link: TYPE selects the target screen
                    String typeParam = data.getQueryParameter("TYPE");
                    // TYPE must parse as an integer; a non-numeric value throws
                    // NumberFormatException, which the outer catch logs before the timeline load.
                    // An absent TYPE skips this block and goes straight to the code check.
                    if (typeParam != null) {
                        int menuType = Integer.parseInt(typeParam);
                        // TYPE=1 opens one doctor's page when DR_NO is present, otherwise the list
                        // page.
                        if (menuType == 1) {
                            String drDetailPk = data.getQueryParameter("DR_NO");
                            Intent intent;
                            if (drDetailPk != null) {
                                intent = new Intent(this, WebActivity.class);
                                intent.putExtra("HClass", "ehdcds0301");
                                intent.putExtra("Param", drDetailPk);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            } else {
                                intent = new Intent(this, WebActivity.class);
                                intent.putExtra("HClass", "ehdrsp0101");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        } else if (menuType == 3 || menuType == 4) {
                            String goSubPage = data.getQueryParameter("CLASSNAME");
                            Intent intent;
                            switch (goSubPage) {
                                case "ehrsds0101":
                                    intent = new Intent(this, UserMainActivity.class);
                                    break;
                                default:
                                    intent = new Intent(this, WebActivity.class);
                                    break;
                            }
                            intent.putExtra("HClass", goSubPage);
                            intent.putExtra("Param", data.getQueryParameter("M_DETAIL_URL"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } else if (menuType == 2) {
                            String deptCode = data.getQueryParameter("MAPP_TYPE");
                            Intent intent;
                            if (deptCode != null) {
                                intent = new Intent(this, WebActivity.class);
                                deptCode += "|" + data.getQueryParameter("DP_CODE") + "|DCDS0202";
                                intent.putExtra("HClass", "ehdcds0201");
                                intent.putExtra("Param", deptCode);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            } else {
                                intent = new Intent(this, WebActivity.class);
                                intent.putExtra("HClass", "ehdcds0101");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        } else if (menuType == 5) {
                            pendingIntent = launchIntent;
                            Intent intent;
                            resultCheck:
                            {
                                String eventId = data.getQueryParameter("RESULT_CODE");
                                if (eventId != null) {
                                    if (eventId.equals("400")) {
                                        LoginHelper.putPref(this, "RESULT_CASE", "N");
                                        break resultCheck;
                                    }
                                    LoginHelper.putPref(this, "RESULT_CASE", "Y");
                                    intent = new Intent(this, UserMainActivity.class);
                                    intent.putExtra("HClass", "ehgsee0101");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                } else {
                                    // no result code: the identity check did not pass
                                    LoginHelper.putPref(this, "RESULT_CASE", "N");
                                }
                            }
                        } else if (menuType == 6) {
                            // TYPE=6 needs a token; without one the dialog uses code 33, which
                            // dialogListener turns into a login start. With a token,
                            // tryOpenMenuPage gets the first chance either way, then RESULT_CASE
                            // "Y" opens newpage0301 directly while anything else runs
                            // PassAuthHelper first.
                            if (TextUtils.isEmpty(LoginHelper.getPref(this, "TOKEN_ID"))) {
                                CustomDialog cd = new CustomDialog(this, 33, dialogListener);
                                cd.setCancelable(false);
                                cd.setMessage("제증명발급서비스 은(는) 로그인 후 가능합니다.\n로그인 하시겠습니까?");
                                cd.setLayoutType(2);
                                cd.setButtonTexts("확인", "취소", null);
                                cd.show();
                            } else {
                                if (LoginHelper.getPref(this, "RESULT_CASE").equals("Y")) {
                                    if (tryOpenMenuPage("newpage0301", false)) {
                                        return;
                                    } else {
                                        Intent intent = new Intent(this, UserMainActivity.class);
                                        intent.putExtra("HClass", "newpage0301");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                    }
                                } else {
                                    if (tryOpenMenuPage("newpage0301", false)) {
                                        return;
                                    } else {
                                        new PassAuthHelper(MainActivity.this, "newpage0301", authCallback).notifyDefaultAuth();
                                    }
                                }

                            }
                        }
                        // Set after any numeric TYPE, so a later Back press closes the activity
                        // without the exit prompt.
                        deepLinkHandled = true;

                    }
                    // The code parameter is checked even after TYPE routing. launchIntent is
                    // cleared first because these branches return before the end of the method;
                    // payList and PList both open newpage0102 and registopencard opens
                    // newpage2000, each through openMenuOrLogin.
                    String code = data.getQueryParameter("code");
                    if (code != null) {
                        launchIntent = null;
                        if (code.equals("payList")) {
                            openMenuOrLogin("newpage0102");
                            return;
                        }
                        if (code.equals("PList")) {
                            openMenuOrLogin("newpage0102");
                            return;
                        }
                        if (code.equals("registopencard")) {
                            openMenuOrLogin("newpage2000");
                            return;
                        }
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
                loadTimeline(true);
            } else {
                refreshMain();
            }
        }
        launchIntent = null;
    }

    /**
     * Builds the shared scanner once, with the Bluetooth flag always true; it returns early when
     * the device has no Bluetooth adapter or a scanner already exists. The list address comes from
     * the beacon.list.url system property when that is set.
     */
    public void initBeaconScanner() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || beaconScanner != null)
            return;

        boolean bluetooth = true;

        beaconScanner = new BeaconScanner(this);

        beaconScanner.initWithKey(System.getProperty("beacon.list.url", "http://www.healthsite.example:19090/__upload/beaconList.json"),
                true);
        beaconScanner.addUuid("1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B");

        beaconScanner.setVerbose(true);
        beaconScanner.setWardListener(beaconListener);
        beaconScanner.setBluetoothEnable(bluetooth);
    }

    /**
     * Starts the mitmzz0102 main data request, whose reply goes to mainDataCallback. The progress
     * dialog is made only when none is showing, so quick repeat calls do not stack dialogs.
     */
    public void requestMainData() {
        if (progressDialog == null) {
            progressDialog = new CustomDialog(MainActivity.this, 0, dialogListener);
            progressDialog.setMessage("데이터 수신 중");
            progressDialog.enableProgress();
            progressDialog.showDialog(false);
        }
        pendingPayload = "";
        Map<String, String> params = new HashMap<>();
        params.put("serviceId", "mitmzz0102");
        params.put("PHONE_KIND", "A");

        ApiRequest request = new ApiRequest("mitmzz0102", mainDataCallback, this);
        // The request's own loading indicator is off; the progress dialog above takes its place.
        request.setShowLoading(false);
        request.setParams(params);
    }

    /**
     * A plain refresh loads the timeline with firstLoad false, so the reply may open the timeline
     * page.
     */
    void refreshMain() {
        loadTimeline(false);
    }

    /**
     * Flags UserMainActivity for reload every time, then, only with a token, asks TIMELINE0101 for
     * today's (yyyyMMdd) items for the stored PID. With firstLoad the reply is not read: it clears
     * firstRun and stamps NEW_MAIN with today, so the automatic timeline page stays closed that
     * day. Otherwise a non-empty list sends notifications and opens newpage0101 when NEW_MAIN
     * differs from today or firstRun is still true.
     */
    void loadTimeline(boolean firstLoad) {
        UserMainActivity.needsReload = true;
        if (!LoginHelper.getPref(this, "TOKEN_ID").equals("")) {
            UserMainActivity.timelineType = "01";
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            String nowTime = sdfNow.format(date);
            String ptno = LoginHelper.getPref(this, "PID");

            Map<String, String> params = new HashMap<>();
            params.put("serviceId", "TIMELINE0101");
            params.put("ordYmd", nowTime);
            params.put("ptno", ptno);

            ApiRequest request = new ApiRequest("TIMELINE0101", new ActionCallback() {
                @Override
                public void onConfirm(String serviceId, String result) {
                    if (firstLoad) {
                        MainActivity.firstRun = false;
                        LoginHelper.putPref(getApplicationContext(), "NEW_MAIN",
                                (new SimpleDateFormat("yyyyMMdd", Locale.KOREA)).format(new Date()));
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(result);
                        // The list is kept in UserMainActivity's static field, where
                        // sendTimelineNotifications and that screen read it.
                        UserMainActivity.timelineData = obj.getJSONArray("selectTimeLineList");
                        if (UserMainActivity.timelineData.length() != 0) {
                            UserMainActivity.sendTimelineNotifications(getApplicationContext());
                            String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
                            // The timeline page opens once a day, or on the first run
                            if (!today.equals(LoginHelper.getPref(getApplicationContext(), "NEW_MAIN")) || MainActivity.firstRun) {
                                MainActivity.firstRun = false;
                                LoginHelper.putPref(getApplicationContext(), "NEW_MAIN", today);

                                Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                                intent.putExtra("HClass", "newpage0101");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.d(e.toString());
                    }
                }

                @Override
                public void onDismiss(String serviceId, String errorMsg) {
                    Logger.d(errorMsg);
                }
            }, this);
            request.setShowLoading(false);
            request.setParams(params);
        }
    }

    /**
     * Refreshes everything derived from the login state and then requests main data again. With no
     * token the phone field is emptied; otherwise it shows the stored HAND_NO, or the device's
     * number when HAND_NO formats to an empty string and READ_PHONE_STATE is granted.
     */
    public void refreshUserInfo() {
        currentTokenId = LoginHelper.getPref(MainActivity.this, "TOKEN_ID");
        headerLayout.updateLoginState();
        if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
            phoneEdit.setText("");
        } else {
            String phoneNum = PhoneNumberUtils.formatNumber(LoginHelper.getPref(MainActivity.this, "HAND_NO"));
            if (phoneNum.equals("") && ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneNum = PhoneNumberUtils.formatNumber(LoginHelper.getPhoneNumber(MainActivity.this));
            }
            phoneEdit.setText(phoneNum);
        }
        // The switch is hidden on every refresh, whatever the login state.
        toggleSwitch.setVisibility(View.GONE);
        requestMainData();
    }

    /**
     * The stored preferences are wiped only when auto login is off and LOGIN_TYPE does not start
     * with "S"; in every case the activity finishes.
     */
    void logoutAndExit() {
        if (!LoginHelper.getBooleanPref(this, "AUTO_LOGIN", false) && !LoginHelper.getCommonPref(this, "LOGIN_TYPE").startsWith("S"))
            LoginHelper.clearPrefs(this);
        finish();
    }

    /**
     * Starts scanning when the common BEACON preference is "Y" and fine location is granted. The
     * scanner is created whenever an adapter exists, location is granted and none exists yet, even
     * with BEACON off, but it is resumed only when BEACON is also "Y".
     */
    void startBeaconScan() {

        boolean bluetooth = TextUtils.equals("Y", LoginHelper.getCommonPref(this, "BEACON"));
        boolean locationPermission = hasLocationPermission();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && locationPermission && beaconScanner == null) {

            beaconScanner = new BeaconScanner(this);

            beaconScanner.initWithKey(System.getProperty("beacon.list.url", "http://www.healthsite.example:19090/__upload/beaconList.json"),
                    true);
            beaconScanner.addUuid("1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B");

            beaconScanner.setVerbose(true);
            beaconScanner.setWardListener(beaconListener);
            beaconScanner.setBluetoothEnable(bluetooth);
        }

        if (bluetooth && locationPermission && beaconScanner != null) {
            beaconScanner.resume();
        }
    }

    /**
     * Used after location permission is granted: it makes sure the scanner exists and resumes it
     * without checking the BEACON preference.
     */
    public void restartBeaconScan() {
        initBeaconScanner();
        if (beaconScanner != null) {
            beaconScanner.resume();
        }
    }

    /**
     * Handles the screens this activity starts for a result. 1119 is the login screen: success
     * stores the result as launchIntent, applies the login, refreshes and opens afterHClass, while
     * a cancel with data saves its TYPE as LOGIN_TYPE and sets firstRun again. 1219 clears the
     * session, 1120 stores the returned intent for routing, 1055 follows the intro, 1243 resumes
     * launch routing after the password page, and 1300 opens the afterHClass that tryOpenMenuPage
     * passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 메인 액티비티로 돌아왔을 때 호출(새로운 액티비티를 열고 실행했던 처리 등)

        if (requestCode == 1119) {
            if (resultCode == RESULT_OK) {
                this.launchIntent = data;
                LoginHelper.onLoginResult(this, resultCode, data);
                refreshUserInfo();//header 바꾸기, ui 처리
                try {
                    // A missing LOGIN_DATA becomes "", which fails to parse; the JSONException is
                    // logged and the flow goes on to the afterHClass step. pCheckYn "Y" opens
                    // newpage14.
                    String loginData = com.annimon.stream.Optional.ofNullable(data.getStringExtra("LOGIN_DATA")).orElse("");
                    JSONObject responseData = new JSONObject(loginData);
                    if (TextUtils.equals("Y", responseData.getString("pCheckYn"))) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("HClass", "newpage14");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Logger.d(e.toString());
                }
                // tryOpenMenuPage runs first so an account without PID goes to newpage0999 and
                // comes back through request 1300; only otherwise is the page opened here.
                if (data.getStringExtra("afterHClass") != null && !data.getStringExtra("afterHClass").equals("")) {
                    if (tryOpenMenuPage(data.getStringExtra("afterHClass"), true))
                        return;
                    try {
                        openPage(data.getStringExtra("afterHClass"));
                    } catch (NullPointerException e) {
                    }
                }
                return;
            } else if (data != null) {
                LoginHelper.putCommonPref(this, "LOGIN_TYPE", data.getStringExtra("TYPE"));
                firstRun = true;
                return;
            }
        } else if (requestCode == 1219) {
            LoginHelper.clearSession(this);
            refreshUserInfo();
            return;
        } else if (requestCode == 1120) {
            this.launchIntent = data;
            return;
        }
        // After the intro: result 1119 starts login and result 1056 shows the intro's msg extra.
        // In both cases the phone field is filled 500 ms later and beacon scanning starts.
        if (requestCode == 1055) {
            if (resultCode == 1119)
                LoginHelper.startLogin(this);
            if (resultCode == 1056) {
                CustomDialog cd = new CustomDialog(this, 0, new DialogActionListener() {
                    @Override
                    public void onExtraAction(Dialog dialog, int requestCode) {
                    }

                    @Override
                    public void onConfirm(Dialog dialog, int requestCode) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Dialog dialog, int requestCode) {
                        dialog.dismiss();
                    }
                });
                cd.setMessage(data.getStringExtra("msg"));
                cd.show();
            }
            new Handler().postDelayed(() -> fillPhoneNumber(), 500);
            startBeaconScan();
        } else if (requestCode == 1243) {
            // The password page has closed, so routing resumes with the launchIntent that the
            // prompt left in place.
            handleLaunchIntent();
        } else if (requestCode == 1300 && data != null && data.getStringExtra("afterHClass") != null && !data.getStringExtra("afterHClass").equals("")) {
            try {
                openPage(data.getStringExtra("afterHClass"));
            } catch (NullPointerException e) {
            }
        }

    }

    /**
     * Back closes layers in order: first the dim overlay (dimm "Y" means it was already
     * dismissed), then the voice layout, then, after a deep link, the activity itself. Otherwise
     * an exit dialog with code 1 appears; its text depends on auto login and on whether a token is
     * stored, and confirming runs case 1 of dialogListener.
     */
    @Override
    public void onBackPressed() {
        if (!"Y".equals(flagStore.getDimm())) {
            flagStore.setDimm("Y");
            dimOverlay.setVisibility(View.GONE);
            doongLayout.updateTalkVisibility();
        } else if (doongLayout.getDaumVisibility() == View.VISIBLE) {
            doongLayout.hideVoiceLayoutOnUiThread();
        } else if (deepLinkHandled) {
            finish();
        } else {

            CustomDialog cd = new CustomDialog(this, 1, dialogListener);
            String msg;
            if (!LoginHelper.getBooleanPref(this, "AUTO_LOGIN", false)) {
                if (!LoginHelper.getPref(this, "TOKEN_ID").equals("")) {
                    msg = "앱을 종료하시겠습니까?\n(로그아웃 됩니다.)";
                } else {
                    msg = "앱을 종료하시겠습니까?";
                }
            } else {
                msg = "앱을 종료하시겠습니까?\n(앱 종료시에도 로그인이 유지됩니다.)";
            }
            cd.setMessage(msg);
            cd.setLayoutType(2);
            cd.setButtonTexts("확인", "취소", null);
            cd.show();
        }
    }

    /**
     * Registers this activity in ActivityHolder, builds every listener and callback, looks up the
     * views, enables the secure window, registers the beacon broadcast receiver and finally takes
     * getIntent() as launchIntent. Nothing is routed here; routing waits for the first main data
     * reply after onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHolder.getInstance().setActivity(this);
        LoginHelper.forceUpdate = false;
        preferences = new LoginHelper();
        preferences.loadFonts(this);
        flagStore = SettingsPreferences.getInstance(getApplicationContext());
        deepLinkHandled = false;
        setContentView(R.layout.activity_new_main);
        introLayout = findViewById(R.id.intro);
        doongLayout = findViewById(R.id.doong);
        // authCallback serves PassAuthHelper. onCiMatched stores RESULT_CASE "Y" and, for the
        // newpage0311 tag, opens that page; onPassUnavailable opens the web identity page in
        // WebAUTHActivity with the tag as SERVICE_EVENT_ID.
        authCallback = new AuthCallback() {
            @Override
            public void onAuthResult(boolean success, boolean result, String reason, String resultJson, String errorCode, boolean pCheckYn) {

            }

            @Override
            public void onCiMatched(String tag) {
                LoginHelper.putPref(MainActivity.this, "RESULT_CASE", "Y");
                if (tag.equals("newpage0311")) {
                    Intent intent = new Intent(MainActivity.this, UserMainActivity.class);
                    intent.putExtra("HClass", "newpage0311");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }

            }

            @Override
            public void onPassUnavailable(String message, String tag) {
                Logger.d(message);
                String userId = LoginHelper.getPref(MainActivity.this, "USER_ID");
                Intent intent = new Intent(MainActivity.this, WebAUTHActivity.class);
                // API level 21 and above gets one web page and older versions another; both pass
                // the stored USER_ID and TYPE=5.
                if (Build.VERSION.SDK_INT >= 21) {
                    intent.putExtra("HClass", "https://www.healthsite.example/m/mypage/selfChkPopup.do?" +
                            "user_id=" + userId + "&TYPE=5");
                } else {
                    intent.putExtra("HClass", "https://www.healthsite.example/m/mypage/mchkfindPlus.do?" +
                            "user_id=" +
                            userId + "&TYPE=5");
                }

                intent.putExtra("SERVICE_EVENT_ID", tag);
                startActivity(intent);
            }

            @Override
            public void onDataReceived(String tag, String ci) {

            }

            @Override
            public void onMessage(String result) {
                Logger.d(result);
            }
        };

        final Handler handler = new Handler();
        // Tapping the dim overlay stores dimm "Y", hides it and updates the talk view, the same
        // steps as the first Back press.
        dimClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                switch (id) {
                    case R.id.backViewDimOne:
                        flagStore.setDimm("Y");
                        dimOverlay.setVisibility(View.GONE);
                        doongLayout.updateTalkVisibility();
                        break;
                }
            }
        };
        // One listener serves every menu card, footer link, the chatbot button and the reservation
        // controls. Most cases set intent and a ViewEnabler and break, so the view is re-enabled
        // 1000 ms later and the intent starts at the end; cases that return start their own
        // activity and skip both steps.
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                Intent intent = null;
                // Re-enables the clicked view after a short delay
                ViewEnabler delayTask = null;
                switch (id) {
                    case R.id.nb01:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "ehdcds0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        delayTask = new ViewEnabler(menuCard01);
                        break;
                    case R.id.nb02:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "ehdror0010");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        delayTask = new ViewEnabler(menuCard02);
                        break;
                    case R.id.nb03:
                        // Without a token a login prompt with code 33 is shown; without a PID the
                        // user is sent to newpage0999; otherwise to ehrsds0101.
                        if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
                            CustomDialog cd = new CustomDialog(MainActivity.this, 33, dialogListener);
                            cd.setMessage("예약 조회는 로그인 후 가능합니다.\n로그인 하시겠습니까?");
                            cd.setLayoutType(2);
                            cd.setButtonTexts("확인", "취소", null);
                            cd.show();
                        } else if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "PID"))) {
                            intent = new Intent(MainActivity.this, UserMainActivity.class);
                            intent.putExtra("HClass", "newpage0999");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        } else {
                            intent = new Intent(MainActivity.this, UserMainActivity.class);
                            intent.putExtra("HClass", "ehrsds0101");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                        delayTask = new ViewEnabler(menuCard03);
                        break;
                    case R.id.nb04:
                        String userId;
                        // This case starts its activities itself and returns, so it schedules its
                        // own ViewEnabler for the clicked view. With a PID, RESULT_CASE "Y" opens
                        // ehgsee0101 directly; otherwise the web identity check opens with
                        // SERVICE_EVENT_ID ehgsee0101.
                        if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
                            CustomDialog cd = new CustomDialog(MainActivity.this, 33, dialogListener);
                            cd.setMessage("검사결과 조회는 로그인 후 가능합니다.\n로그인 하시겠습니까?");
                            cd.setLayoutType(2);
                            cd.setButtonTexts("확인", "취소", null);
                            cd.show();
                        } else {
                            if (TextUtils.isEmpty(LoginHelper.getPref(MainActivity.this, "PID"))) {
                                intent = new Intent(MainActivity.this, UserMainActivity.class);
                                intent.putExtra("HClass", "newpage0999");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            } else {
                                userId = LoginHelper.getPref(MainActivity.this, "USER_ID");
                                if (LoginHelper.getPref(MainActivity.this, "RESULT_CASE").equals("Y")) {
                                    intent = new Intent(MainActivity.this, UserMainActivity.class);
                                    intent.putExtra("HClass", "ehgsee0101");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                } else {
                                    intent = new Intent(MainActivity.this, WebAUTHActivity.class);
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        intent.putExtra("HClass", "https://www.healthsite.example/m/mypage/selfChkPopup.do?" +
                                                "user_id=" + userId + "&TYPE=5");
                                    } else {
                                        intent.putExtra("HClass", "https://www.healthsite.example/m/mypage/mchkfindPlus.do?" +
                                                "user_id=" +
                                                userId + "&TYPE=5");
                                    }
                                    intent.putExtra("SERVICE_EVENT_ID", "ehgsee0101");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }

                            }

                        }
                        handler.postDelayed(new ViewEnabler(v), 1000);
                        return;
                    case R.id.nb05:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "piflzz0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        delayTask = new ViewEnabler(menuCard06);
                        break;
                    case R.id.nb06:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "pipizz0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        delayTask = new ViewEnabler(menuCard06);
                        break;
                    case R.id.nb07:
                        // Opens the QR page outside this app with a VIEW intent, so whichever app
                        // handles the link shows it.
                        intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("https://qr.healthsite.example:9443/qr.do"));
                        delayTask = new ViewEnabler(menuCard08);
                        break;
                    case R.id.btn_patient_terms:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "pizzzz0301");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return;
                    case R.id.btn_private_terms:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "pizzzz0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return;
                    case R.id.iv_security_1:
                    case R.id.iv_security_2:
                    case R.id.iv_security_4:
                    case R.id.iv_security_5:
                        // All four security icons share one VIEW intent to the same page and
                        // return without a re-enable delay.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.healthsite.example/home/popup/isms.do"));
                        startActivity(intent);
                        return;
                    case R.id.btn_member_terms:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "pizzzz0201");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return;
                    case R.id.nb08:
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("HClass", "picgca0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        delayTask = new ViewEnabler(menuCard08);
                        break;
                    case R.id.nb10:
                        // Payment needs a token, then a PID. With both, OpencardPopupActivity
                        // opens unless today's yyMMdd already equals the stored
                        // OPENCARD_TODAY_DATE, in which case UserMainActivity opens directly;
                        // either way HClass is newpage0104.
                        String pid = LoginHelper.getPref(MainActivity.this, "PID");
                        if ("".equals(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
                            CustomDialog cd = new CustomDialog(MainActivity.this, 33, dialogListener);
                            cd.setMessage("결제는 로그인 후 가능합니다.\n로그인 하시겠습니까?");
                            cd.setLayoutType(2);
                            cd.setButtonTexts("확인", "취소", null);
                            cd.show();
                        } else {
                            if (pid == null || pid.equals("")) {
                                intent = new Intent(MainActivity.this, UserMainActivity.class);
                                intent.putExtra("HClass", "newpage0999");
                            } else {
                                // The open card popup is shown once a day
                                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd");
                                long now = System.currentTimeMillis();
                                String nowTime = sDateFormat.format(new Date(now));
                                if (nowTime.equals(LoginHelper.getCommonPref(MainActivity.this, "OPENCARD_TODAY_DATE"))) {
                                    intent = new Intent(MainActivity.this, UserMainActivity.class);
                                } else {
                                    intent = new Intent(MainActivity.this, OpencardPopupActivity.class);
                                }
                                intent.putExtra("HClass", "newpage0104");
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                        delayTask = new ViewEnabler(menuCard10);
                        break;
                    case R.id.nb11:
                        String pid11 = LoginHelper.getPref(MainActivity.this, "PID");
                        // Same token-then-PID gate as payment; with both,
                        // LoginHelper.openSocialCard takes over and intent stays null.
                        if ("".equals(LoginHelper.getPref(MainActivity.this, "TOKEN_ID"))) {
                            CustomDialog cd = new CustomDialog(MainActivity.this, 33, dialogListener);
                            cd.setMessage("오픈카드 등록하기은(는) 로그인 후 가능합니다.\n로그인 하시겠습니까?");
                            cd.setLayoutType(2);
                            cd.setButtonTexts("확인", "취소", null);
                            cd.show();
                        } else if (pid11 == null || pid11.equals("")) {
                            intent = new Intent(MainActivity.this, UserMainActivity.class);
                            intent.putExtra("HClass", "newpage0999");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        } else {
                            LoginHelper.openSocialCard(MainActivity.this);
                        }
                        delayTask = new ViewEnabler(menuCard11);
                        break;
                    case R.id.btn_main_chatbot:
                        // The chatbot page gets the token and social login values as a JSON header
                        // string; a put failure is logged and the page still opens.
                        JSONObject header = new JSONObject();
                        try {
                            header.put("TOKEN_ID", LoginHelper.getPref(MainActivity.this, "TOKEN_ID"));
                            header.put("SOCIAL_ID", LoginHelper.getCommonPref(MainActivity.this, "socialId"));
                            header.put("SOCIAL_GB", LoginHelper.getCommonPref(MainActivity.this, "loginGb"));
                            header.put("tutorialYn", (LoginHelper.getBooleanPref(MainActivity.this, "WEB_TITORIAL_YN", true)) ? "Y" : "N");
                        } catch (JSONException e) {
                            Logger.d(e.toString());
                        }
                        Intent mIntent = new Intent(MainActivity.this, SocialWebActivity.class);
                        mIntent.putExtra("SOCIAL", "http://chatbot.healthsite.example:8080/#/");
                        mIntent.putExtra("TYPE", "");
                        mIntent.putExtra("TITLE", "");
                        mIntent.putExtra("HEADER", header.toString());
                        startActivity(mIntent);
                        return;

                    case R.id.phoneCancelBut:
                        // The button is disabled and hidden while the field is cleared, and its
                        // ViewEnabler turns it back on after 1000 ms.
                        phoneCancelButton.setEnabled(false);
                        phoneEdit.setText("");
                        phoneCancelButton.setVisibility(View.GONE);
                        delayTask = new ViewEnabler(phoneCancelButton);
                        break;
                    case R.id.spdrBut:
                        final String phone = phoneEdit.getText().toString();
                        // Only text longer than nine characters, formatting characters included,
                        // gets the confirm dialog; shorter input does nothing besides the delayed
                        // re-enable.
                        if (phone.length() > 9) {
                            CustomDialog cd = new CustomDialog(MainActivity.this, -1, new DialogActionListener() {
                                @Override
                                public void onExtraAction(Dialog dialog, int requestCode) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onConfirm(Dialog dialog, int requestCode) {
                                    dialog.dismiss();
                                    // On confirm the RSRQ0101 request is built with the field's
                                    // text read again at that moment as TELNO; reserveCallback
                                    // handles the reply.
                                    if (progressDialog == null) {
                                        progressDialog = new CustomDialog(MainActivity.this, 0, reserveDialogListener);
                                        progressDialog.setMessage("데이터 수신 중");
                                        progressDialog.enableProgress();
                                        progressDialog.showDialog(false);
                                    }
                                    Map<String, String> params = new HashMap<>();
                                    params.put("serviceId", "RSRQ0101");
                                    params.put("TELNO", phoneEdit.getText().toString());
                                    ApiRequest request = new ApiRequest("RSRQ0101", reserveCallback, getApplicationContext());
                                    request.setShowLoading(false);
                                    request.setParams(params);
                                }

                                @Override
                                public void onCancel(Dialog dialog, int requestCode) {
                                    dialog.dismiss();
                                }
                            });
                            cd.setMessage(phone + "으로 빠른 예약을 신청하시겠습니까?");
                            cd.setButtonTexts("확인", "취소", null);
                            cd.setLayoutType(2);
                            cd.show();
                        }
                        delayTask = new ViewEnabler(reserveButton);
                        break;
                }
                if (delayTask != null)
                    handler.postDelayed(delayTask, 1000);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        };

        ScrollView mainScroll = findViewById(R.id.mainScroll);
        headerLayout = findViewById(R.id.header);
        dimOverlay = findViewById(R.id.backViewDimOne);
        serviceCardLayout = findViewById(R.id.serviceCardListNew);
        menuCard01 = findViewById(R.id.nb01);
        menuCard02 = findViewById(R.id.nb02);
        menuCard03 = findViewById(R.id.nb03);
        menuCard04 = findViewById(R.id.nb04);
        menuCard05 = findViewById(R.id.nb05);
        menuCard06 = findViewById(R.id.nb06);
        menuCard07 = findViewById(R.id.nb07);
        menuCard08 = findViewById(R.id.nb08);
        menuCard10 = findViewById(R.id.nb10);
        menuCard11 = findViewById(R.id.nb11);
        phoneEdit = findViewById(R.id.spdrEdit);
        phoneCancelButton = findViewById(R.id.phoneCancelBut);
        reserveButton = findViewById(R.id.spdrBut);
        reservationBalloon = findViewById(R.id.nballoon);
        reservationCountText = findViewById(R.id.nballoontext);
        noticeList = findViewById(R.id.noticelist);
        chatbotButton = findViewById(R.id.btn_main_chatbot);
        chatbotButton.setOnClickListener(menuClickListener);
        toggleSwitch = findViewById(R.id.switch2);
        ConstraintLayout footer = findViewById(R.id.footer);
        footer.findViewById(R.id.iv_security_1).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.iv_security_2).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.iv_security_4).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.iv_security_5).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.btn_private_terms).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.btn_member_terms).setOnClickListener(menuClickListener);
        footer.findViewById(R.id.btn_patient_terms).setOnClickListener(menuClickListener);

        // Only onBeaconFound acts: it stamps BEACON_WELCOME with today's yyyyMMdd date and asks
        // UserMainActivity to send its timeline notifications.
        beaconListener = new WardListener() {
            @Override
            public void onBeaconChanged(Beacon beacon, boolean changed, boolean nearWard) {
            }

            @Override
            public void onBeaconFound(Beacon beacon) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                String beaconDateTime = dateFormat.format(new Date());
                LoginHelper.putPref(getApplicationContext(), "BEACON_WELCOME", beaconDateTime);
                UserMainActivity.sendTimelineNotifications(getApplicationContext());
            }
        };
        // Handles the quick-reservation reply: the progress dialog is closed first, then
        // RETURN_CODE "S" shows one of two string resources chosen by MSG_TYPE (2 selects
        // spdr_type2, anything else spdr_type) and other codes show RETURN_MSG. A failed request
        // shows its message in a dialog with code 99.
        reserveCallback = new ActionCallback() {
            @Override
            public void onConfirm(String serviceId, String result) {
                String showMessage;
                if (progressDialog != null) {
                    CustomDialog.dismissCurrent();
                    progressDialog = null;
                }
                if (serviceId.equals("RSRQ0101")) {
                    try {
                        JSONObject responseData = new JSONObject(result);
                        if (responseData.getString("RETURN_CODE").equals("S")) {
                            JSONObject msgInfo = responseData.getJSONObject("MSG_INFO");
                            int messageType = msgInfo.getInt("MSG_TYPE");
                            showMessage = getApplicationContext().getResources().getString(R.string.spdr_type);
                            if (messageType == 2) {
                                showMessage = getApplicationContext().getResources().getString(R.string.spdr_type2);
                            }
                        } else {
                            showMessage = responseData.getString("RETURN_MSG");
                        }
                        CustomDialog cd = new CustomDialog(MainActivity.this, 5000,
                                reserveDialogListener);
                        cd.setMessage(showMessage);
                        cd.show();
                    } catch (JSONException e) {
                        Logger.d(e.toString());
                    }
                }
            }

            @Override
            public void onDismiss(String serviceId, String message) {
                Logger.d(message);
                if (progressDialog != null) {
                    CustomDialog.dismissCurrent();
                    progressDialog = null;
                }
                if (serviceId.equals("RSRQ0101")) {
                    CustomDialog cd = new CustomDialog(MainActivity.this, 99, reserveDialogListener);
                    cd.setMessage(message);
                    cd.show();
                }
            }
        };
        // Shared dialog listener that branches on the dialog's request code: 2457 refreshes and
        // logs out, 0 hides the intro layout and starts IntroActivity, 33 starts login, and 1
        // handles the exit prompt. Other codes such as 32 and 99 are only dismissed.
        dialogListener = new DialogActionListener() {
            @Override
            public void onExtraAction(Dialog dialog, int requestCode) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog, int requestCode) {
                dialog.dismiss();
                switch (requestCode) {
                    case 2457:
                        refreshUserInfo();
                        LoginHelper.logout(MainActivity.this, logoutOnlyListener);
                        break;
                    case 0:
                        // introShown is set so onResume does not start IntroActivity a second
                        // time.
                        introShown = true;
                        introLayout.setVisibility(View.GONE);
                        startActivity(new Intent(MainActivity.this, IntroActivity.class));
                        break;
                    case 33:
                        LoginHelper.startLogin(MainActivity.this);
                        break;
                    case 1:
                        // With auto login, or a token of at most five characters, the app exits at
                        // once; otherwise a progress dialog is shown while the server logout runs,
                        // and logoutListener exits when it reports back.
                        if (LoginHelper.getBooleanPref(MainActivity.this, "AUTO_LOGIN", false) || LoginHelper.getPref(MainActivity.this, "TOKEN_ID").length() <= 5) {
                            logoutAndExit();
                        } else {
                            progressDialog = new CustomDialog(MainActivity.this, 0, this);
                            progressDialog.setMessage("데이터 수신 중");
                            progressDialog.enableProgress();
                            progressDialog.showDialog(false);
                            LoginHelper.logout(MainActivity.this, logoutListener);
                        }
                        break;
                }
            }

            @Override
            public void onCancel(Dialog dialog, int requestCode) {
                dialog.dismiss();
            }
        };
        reserveDialogListener = new DialogActionListener() {
            @Override
            public void onExtraAction(Dialog dialog, int requestCode) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog, int requestCode) {
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, int requestCode) {
                dialog.dismiss();
            }
        };
        // The base class formats the number as it is typed; the override then shows the clear
        // button only while the field has focus and is not empty, so text set by code leaves the
        // button as it was.
        phoneTextWatcher = new PhoneNumberFormattingTextWatcher() {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);

                String number = editable.toString();
                if (phoneEdit.isFocused()) {
                    if (number.length() > 0) {
                        phoneCancelButton.setVisibility(View.VISIBLE);
                    } else {
                        phoneCancelButton.setVisibility(View.GONE);
                    }
                }
            }
        };
        // logoutListener clears the session and exits on success or error, while
        // logoutOnlyListener only clears the session. Both react only to keys starting with
        // "LOGOUT".
        logoutListener = new ValueListener() {
            @Override
            public void onError(String key, Object value) {
                if (key.startsWith("LOGOUT")) {
                    LoginHelper.clearSession(MainActivity.this);
                    logoutAndExit();
                }
            }

            @Override
            public void onValue(String key, Object value) {
                if (key.startsWith("LOGOUT")) {
                    LoginHelper.clearSession(MainActivity.this);
                    logoutAndExit();
                }
            }
        };
        logoutOnlyListener = new ValueListener() {
            @Override
            public void onError(String key, Object value) {
                if (key.startsWith("LOGOUT")) {
                    LoginHelper.clearSession(MainActivity.this);
                }
            }

            @Override
            public void onValue(String key, Object value) {
                if (key.startsWith("LOGOUT")) {
                    LoginHelper.clearSession(MainActivity.this);
                }
            }
        };
        // Main data reply handler: logs the reply, closes the progress dialog, reports a failed
        // TYPE=5 identity result kept in pendingIntent, then for mitmzz0102 keeps the payload,
        // renders it and routes launchIntent; other service ids only trigger a refresh.
        mainDataCallback = new ActionCallback() {
            @Override
            public void onConfirm(String serviceId, String result) {
                try {
                    GsonBuilder gson = new GsonBuilder();
                    gson.setPrettyPrinting();
                    Logger.e(gson.create().toJson(new JSONObject(result)));
                } catch (JSONException e) {
                    Logger.d(e.toString());
                }
                if (progressDialog != null) {
                    CustomDialog.dismissCurrent();
                    progressDialog = null;
                }
                if (pendingIntent != null) {
                    Uri uri = pendingIntent.getData();
                    // pendingIntent is only set by TYPE=5 links, so its TYPE parses. A "400"
                    // RESULT_CODE shows the failure dialog once and clears pendingIntent; other
                    // codes keep it.
                    if (Integer.parseInt(uri.getQueryParameter("TYPE")) == 5) {
                        String resultCode = uri.getQueryParameter("RESULT_CODE");
                        if (resultCode != null) {
                            if (resultCode.equals("400")) {
                                CustomDialog cd = new CustomDialog(MainActivity.this, 32, dialogListener);
                                cd.setMessage("본인인증에 실패하였습니다.");
                                cd.setLayoutType(1);
                                cd.setButtonTexts("확인", null, null);
                                cd.show();
                                pendingIntent = null;
                            }
                        }
                    }

                }
                if (serviceId.equals("mitmzz0102")) {
                    // handleLaunchIntent runs only after the screen has been rendered, so routing
                    // always follows a filled main screen.
                    pendingPayload = result;
                    applyMainData(pendingPayload);
                    handleLaunchIntent();
                } else {
                    refreshMain();
                }

            }

            @Override
            public void onDismiss(String serviceId, String errorMsg) {
                Logger.d(errorMsg);
                if (progressDialog != null) {
                    CustomDialog.dismissCurrent();
                    progressDialog = null;
                }
                // The suffix makes currentTokenId differ from the stored token after a failed
                // load; the error shows in a two-button dialog with code 99, which dialogListener
                // only dismisses.
                currentTokenId = currentTokenId + "reload";
                CustomDialog cd = new CustomDialog(MainActivity.this, 99, dialogListener);
                cd.setMessage(errorMsg);
                cd.setLayoutType(2);
                cd.setButtonTexts("확인", "취소", null);
                cd.showDialog(false);
            }
        };
        WindowSecurity.enableSecureWindow(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);

        filter = new IntentFilter();
        filter.addAction("com.jalnefen.mobile.beacon.service");
        // Listens for the app's beacon service action and brings Mpcfzz01 forward with SINGLE_TOP
        // and a slide animation; it is unregistered in onDestroy.
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals("com.jalnefen.mobile.beacon.service", intent.getAction())) {
                    Intent i = new Intent(MainActivity.this, Mpcfzz01.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    MainActivity.this.startActivity(i);
                    MainActivity.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            }
        };
        registerReceiver(beaconReceiver, filter);
        // Taken last, after all listeners exist; the first main data reply hands it to
        // handleLaunchIntent.
        launchIntent = getIntent();
    }

    /**
     * Resets introShown so a new instance shows the intro again, releases views and the blur
     * bitmap, unregisters the receiver and destroys the static scanner, setting it to null so
     * initBeaconScanner and startBeaconScan can build another.
     */
    @Override
    protected void onDestroy() {
        introShown = false;
        ListUtil.releaseViews(getWindow().getDecorView());

        if (doongLayout != null) {
            doongLayout.recycleBlurBitmap();
        }

        if (beaconReceiver != null) {
            unregisterReceiver(beaconReceiver);
        }

        if (beaconScanner != null) {
            beaconScanner.destroy();
            beaconScanner = null;
        }
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * The new intent is only stored; getIntent keeps the old one. It is routed after the next main
     * data reply that onResume sets off.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchIntent = intent;
    }

    /**
     * 1270 fills the phone field once phone access is granted, preferring the device number and,
     * for a logged-in user, falling back to HAND_NO; a denial empties it. 1241 records location
     * permission, restarts scanning and opens the beacon page; a denial shows a settings toast
     * only when no rationale is to be shown, as after "don't ask again".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1270:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String phoneNum = PhoneNumberUtils.formatNumber(LoginHelper.getPhoneNumber(this));
                    // A token longer than one character counts as logged in for this fallback.
                    if (LoginHelper.getPref(this, "TOKEN_ID").length() > 1) {
                        if (phoneNum == null || phoneNum.equals("")) {
                            phoneNum = PhoneNumberUtils.formatNumber(LoginHelper.getPref(this, "HAND_NO"));
                        }
                    }
                    phoneEdit.setText(phoneNum);

                } else {
                    phoneEdit.setText("");
                }
                break;
            case 1241:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoginHelper.putCommonPref(this, "LOCATION_PERMISSION", "Y");
                    restartBeaconScan();
                    openBeaconPage();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(this, "오늘 일정을 확인 하시려면 위치 권한이 필요 합니다. \n 설정 > 권한관리 > 권한 항목에서 [위치]를 허용해 주세요.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * A pending forced update ends the process outright. Otherwise the first resume starts
     * IntroActivity for result 1055 and stops there; later resumes start beacon scanning, bind the
     * UI and run checkAutoLoginExpiry, which leads to the main data request and launch routing.
     */
    @Override
    protected void onResume() {
        if (LoginHelper.forceUpdate) {
            LoginHelper.forceUpdate = false;
            finish();
            // The activity finishes, the task moves back and the process is killed, so the next
            // launch starts in a new process.
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            LoginHelper.logScreenView(this, this.getClass().getSimpleName());
            super.onResume();
            try {
                phoneEdit.setText(PhoneNumberUtils.formatNumber(LoginHelper.getPref(MainActivity.this, "HAND_NO")));
            } catch (Exception ignored) {
            }
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // With BEACON "Y" the Bluetooth adapter is switched on if it is off, before scanning
            // starts later in this method.
            if (btAdapter != null && TextUtils.equals("Y", LoginHelper.getCommonPref(this, "BEACON")) && !btAdapter.isEnabled()) {
                btAdapter.enable();
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!introShown) {
                introShown = true;
                // The 1055 result arrives in onActivityResult; the resume that follows takes the
                // else branch because introShown is already true.
                startActivityForResult(new Intent(this, IntroActivity.class), 1055);
            } else {
                startBeaconScan();
                setUI();
                checkAutoLoginExpiry();
            }
        }
    }

    /**
     * Called on each resume after the intro: clears or creates the two view sets, shows the main
     * layout inside doongLayout and binds the shared click listeners to the dim overlay, menu
     * cards, phone clear button and reservation button, plus the phone watcher.
     */
    void setUI() {
        if (visibleTextViews == null) {
            visibleTextViews = new HashSet<>();
        } else {
            visibleTextViews.clear();
        }
        if (hiddenTextViews == null) {
            hiddenTextViews = new HashSet<>();
        } else {
            hiddenTextViews.clear();
        }
        doongLayout.newMainLayout.setVisibility(View.VISIBLE);

        dimOverlay.setOnClickListener(dimClickListener);
        menuCard01.setOnClickListener(menuClickListener);
        menuCard02.setOnClickListener(menuClickListener);
        menuCard03.setOnClickListener(menuClickListener);
        menuCard04.setOnClickListener(menuClickListener);
        menuCard05.setOnClickListener(menuClickListener);
        menuCard06.setOnClickListener(menuClickListener);
        menuCard07.setOnClickListener(menuClickListener);
        menuCard08.setOnClickListener(menuClickListener);
        menuCard10.setOnClickListener(menuClickListener);
        menuCard11.setOnClickListener(menuClickListener);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneCancelButton.setOnClickListener(menuClickListener);
        reserveButton.setOnClickListener(menuClickListener);

        phoneEdit.addTextChangedListener(phoneTextWatcher);
    }
}
