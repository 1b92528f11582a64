/*
 * Runs the launch sequence before the main screen. onCreate starts a notice fetch whose Handler
 * messages pick the first step: a blocking notice dialog, a notice page, a once-a-day notice
 * popup, or the permission chain. The chain runs in a fixed order, and each step moves on whether
 * the user agrees or not: permission-guide popup, push dialog, phone-state request, beacon dialog,
 * location request, then the versionCheck request. Its callback checks the app signature against
 * the server key and compares versions. It then either forces an update or calls moveNext, which
 * starts login when auto-login or an S-type login is stored and opens the guide on first run.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.PermissionDialog;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;
import com.jalnefen.mobile.pguidea.network.NoticeFetcher;

import com.google.gson.GsonBuilder;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {
    /**
     * handleMessage reads dialogMessage for message 0 and webClass for messages 1 and 2. Nothing
     * in this class assigns them, so they must be set from outside before those messages arrive.
     */
    public String dialogMessage;
    CustomDialog dialog;
    public String webClass;

    @Override
    protected void onResume() {
        LoginHelper.logScreenView(this, this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        WindowSecurity.enableSecureWindow(this);

        LoginHelper.removePref(this, "RESULT_CASE");
        // Everything after this is driven by messages reaching handler, so onCreate itself starts
        // no other step.
        showNotice();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Receives the versionCheck response, a JSON object whose smc_one_android entry carries the
     * registered signing key and the current version.
     */
    ActionCallback versionCallback = new ActionCallback() {

        @Override
        public void onConfirm(String tag, String result) {

            JSONObject reader = null;
            JSONObject appInfo;

            String version = "0";   //서버에 등록되어 있는 버전
            String smcKey = "";     //서버에 등록되어 있는 키 - 서명정보
            try  {
                reader = new JSONObject(result);
                // A missing "smc_one_android" object throws to the outer catch, which moves on
                // without the update check, as a failed request does.
                appInfo = reader.getJSONObject("smc_one_android");

                GsonBuilder aes = new GsonBuilder();
                aes.setPrettyPrinting();

                Logger.e(aes.create().toJson(reader.toString()));

                try {
                    // A missing key leaves smcKey empty, and verifySignature skips its check for
                    // an empty key, so the launch continues.
                    smcKey = appInfo.getString("key");
                } catch (JSONException ie) {
                    Logger.d(ie.toString());
                }
                verifySignature(smcKey);

                try {
                    version = appInfo.getString("version");
                } catch (JSONException ie) {
                    Logger.d(ie.toString());
                    version = "0";
                }
                // SVERSION is stored as "0" when the server gives no version.
                LoginHelper.putCommonPref(IntroActivity.this, "SVERSION", version);

                //현재 버전
                PackageInfo packageInfo = null;
                String iVersion = "0";  //현재 버전
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // If the lookup fails, iVersion stays "0", so any server version above 0
                    // forces the update dialog.
                    iVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException ie){
                    Logger.d(ie.toString());
                }

                /*
                 * 어플리케이션 버전 체크
                 * */
                // Example: server "1.10" is newer than installed "1.9", so the forced update
                // dialog shows.
                int vaildVersion = compareVersions(version, iVersion);
                if (vaildVersion > 0) { //버전이 새롭게 등록되었으면
                    // forceUpdate is a static flag, so other screens can read whether this launch
                    // was held at the update prompt.
                    LoginHelper.forceUpdate = true;
                    // Tag 10 routes the buttons through dialogListener: confirm opens the store
                    // listing and finishes, cancel ends the process.
                    CustomDialog newVersionDialog = new CustomDialog(IntroActivity.this, 10, dialogListener);
                    newVersionDialog.setMessage("새로운 버전이 있습니다. 업데이트를 하셔야 계속해서 이용이 가능합니다.");
                    newVersionDialog.setLayoutType(2);
                    newVersionDialog.setButtonTexts("확인",  "취소", null);
                    newVersionDialog.showDialog(false);
                } else {
                    LoginHelper.forceUpdate = false;
                    moveNext();
                }
            } catch (JSONException e) {
                Logger.d(e.toString());
                moveNext();
            }
        }

        @Override
        public void onDismiss(String tag, String result) {
            Logger.d(result);

            // Only a dismissed versionCheck request moves on, and it leaves its message in
            // MainActivity.pendingMessage, which the home screen shows after its data.
            if (tag.equals("versionCheck")) {
                MainActivity.pendingMessage = result;
                moveNext();
            }
        }
    };

    // Compares dotted versions part by part as numbers ("1.10" after "1.9", "1.0.1" after "1.0"); a
    // part that is no number counts as 0, so a missing server version "0" never forces an update.
    static int compareVersions(String a, String b) {
        // Returns the sign of the first differing part, positive when a is newer. Missing trailing
        // parts count as 0, so "1.2" and "1.2.0" compare equal: 1=1, 2=2, then 0=0 gives 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    /**
     * trim lets " 3" parse as 3, while a part like "2-rc" fails to parse and becomes 0.
     */
    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 앱 서명이 서버에 등록된 키와 일치하지 않으면 종료
    void verifySignature(String originalKey) {

        // An empty key skips the whole check.
        if (!TextUtils.isEmpty(originalKey)) {
            try {
                PackageManager packageManager = getPackageManager();
                Signature[] signatures;

                // API 28 and up read the current signers from SigningInfo; older releases use the
                // deprecated signatures field.
                if (Build.VERSION.SDK_INT >= 28) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                    signatures = packageInfo.signatures;
                }

                for (Signature signature : signatures) {
                    // toCharsString gives the certificate's encoding as hex text, and it must
                    // equal the server key exactly; one matching signer is enough to return.
                    String hashKey = signature.toCharsString();
                    Logger.e("originalKey: " + originalKey + "\nhashKey: " + hashKey);

                    if (TextUtils.equals(hashKey, originalKey)) {
                        return;
                    }
                }
                // No signer matched: the activity finishes, the task goes to the background and
                // the process is killed, so no later launch step runs. A NameNotFoundException
                // only logs and lets the launch continue.
                finish();
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d(e.toString());
            }
        }
    }


    public void checkLocationPermission(Context con) {
        // The system prompt is requested only when no answer is stored and the permission is not
        // granted; otherwise the chain goes straight to checkVersion. The cast requires con to be
        // an Activity. Request code 1241 comes back through onRequestPermissionsResult.
        if (LoginHelper.getCommonPref(con, "LOCATION_PERMISSION").equals("") && ContextCompat.checkSelfPermission(con, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)con, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1241);
        } else {
            checkVersion();
        }
    }

    private void checkCallPermission(Context con) {
        // Same pattern for phone state with request code 1270. The stored answer or an existing
        // grant skips ahead to the beacon step.
        if (LoginHelper.getCommonPref(con, "CALL_PERMISSION").equals("") && ContextCompat.checkSelfPermission(con, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) con, new String[]{Manifest.permission.READ_PHONE_STATE}, 1270);
        } else {
            checkBeaconPermission(con);
        }
    }

    private void checkBeaconPermission(Context con) {
        // The beacon dialog appears only until an answer is stored; after that, later launches go
        // directly to the location step.
        if (LoginHelper.getCommonPref(con, "BEACON_PERMISSION").equals("")) {
            PermissionDialog permissionDialog = new PermissionDialog(this, 2);

            permissionDialog.setClickListeners(
                view -> onBeaconAgree(con, permissionDialog, view),
                view -> onBeaconDeny(con, permissionDialog, view)
            );
            permissionDialog.show();
        } else {
            checkLocationPermission(con);
        }
    }

    private void onBeaconAgree(Context con, PermissionDialog permissionDialog, View v) {
        // BEACON holds the user's choice, and BEACON_PERMISSION marks the question as answered.
        // The next step runs before this dialog is dismissed.
        LoginHelper.putCommonPref(this, "BEACON", "Y");
        LoginHelper.putCommonPref(this, "BEACON_PERMISSION", "Y");
        checkLocationPermission(con);
        permissionDialog.dismiss();
    }

    private void onBeaconDeny(Context con, PermissionDialog permissionDialog, View v) {
        LoginHelper.putCommonPref(this, "BEACON", "N");
        LoginHelper.putCommonPref(this, "BEACON_PERMISSION", "N");
        checkLocationPermission(con);
        permissionDialog.dismiss();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storing Y or N makes the check skip the request on later launches, whatever the answer;
        // an interrupted request (empty results) counts as denied.
        if (requestCode == 1241) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                LoginHelper.putCommonPref(this, "LOCATION_PERMISSION", "N");
            } else {
                LoginHelper.putCommonPref(this, "LOCATION_PERMISSION", "Y");
            }
            checkVersion();
        } else if (requestCode == 1270) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                LoginHelper.putCommonPref(this, "CALL_PERMISSION", "N");
            } else {
                LoginHelper.putCommonPref(this, "CALL_PERMISSION", "Y");
            }
            // Passes the activity itself, which checkCallPermission's cast needs.
            checkBeaconPermission(this);
        }
    }

    @SuppressLint("WifiManagerLeak")
    void moveNext() {
        // Login starts when auto-login is on or the stored login type begins with S; otherwise
        // stored user data is cleared. INPATIENT is dropped either way.
        if (LoginHelper.getBooleanPref(IntroActivity.this, "AUTO_LOGIN", false) || LoginHelper.getCommonPref(this, "LOGIN_TYPE").startsWith("S")) {
            LoginHelper.removeCommonPref(this, "INPATIENT");
            try {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // WiFi IP(int)를 주소 문자열로 변환
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(wifiInfo.getIpAddress());
                InetAddress in = InetAddress.getByAddress(null, bb.array());

                String currentIp = in.getHostAddress();

                LoginHelper.putCommonPref(this, "USER_IP", currentIp);
            } catch (Exception e) {
                Logger.d(e.toString());
            }

            // firstRun is set before startLogin so the main screen can tell that this login came
            // from launch.
            MainActivity.firstRun = true;
            LoginHelper.putCommonBoolean(this, "AUTO_LOGIN", true);     //공통
            LoginHelper.startLogin(this);
        } else {
            LoginHelper.clearPrefs(this);
            LoginHelper.removeCommonPref(this, "INPATIENT");
        }
        //시작하기
        if (LoginHelper.getBooleanPref(this, "FIRSTCHECK", false)) {    //최초 앱 실행 여부 처리
            String pCheck = LoginHelper.getCommonPref(this, "pCheck");
            if ("Y".equals(pCheck)) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("HClass", "newpage14");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                LoginHelper.putCommonPref(this, "pCheck", "N");
            }
        } else {
            Intent intent = new Intent(this, GuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        // The intro always finishes here, whichever screen was started.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    public void showNotice() {
        NoticeFetcher noticeFetcher = new NoticeFetcher(this, handler);
        noticeFetcher.fetch();
    }

    /**
     * handleMessage returns true for every message, so the Handler treats each one as consumed.
     */
    Handler handler = new Handler(msg -> {
        return handleMessage(msg);
    });

    private boolean handleMessage(Message msg) {
        // Message 0 shows a blocking dialog with only a confirm button. Its tag 0 makes confirm
        // call checkVersion directly, skipping the whole permission chain.
        if (msg.what == 0) {
            dialog = new CustomDialog(IntroActivity.this, 0, dialogListener);
            dialog.setMessage(dialogMessage);
            dialog.setLayoutType(1);
            dialog.setButtonTexts("확인", null, null);
            dialog.setCancelable(false);
            dialog.show();

        } else if (msg.what == 1) {
            // Message 1 starts WebNoticeActivity without waiting for a result, so nothing here
            // continues the chain on that path.
            Intent intent = new Intent(this, WebNoticeActivity.class);
            intent.putExtra("HClass", webClass);
            startActivity(intent);
        } else if (msg.what == 2) {
            // Message 2 compares today, formatted as yyMMdd, with TODAY_DATE. If they differ, the
            // notice popup opens with request code 1000 and the chain resumes in onActivityResult.
            // On the same day the popup is skipped.
            SimpleDateFormat sdff = new SimpleDateFormat("yyMMdd");
            long nowL = System.currentTimeMillis();
            String nDate = sdff.format(new Date(nowL));
            String old = LoginHelper.getCommonPref(this, "TODAY_DATE");
            if (!nDate.equals(old)) {
                Intent intent = new Intent(this, WebNoticePopupActivity.class);
                intent.putExtra("HClass", webClass);
                startActivityForResult(intent, 1000);
                return true;
            }
            checkPermissionPopup();
        } else if (msg.what == 3) {
            // Message 3 means no notice, so the chain starts at once.
            checkPermissionPopup();
        }

        return true;
    }

    private void checkPushPermission(Context con) {
        // As with beacons, the push dialog appears only until an answer is stored. Either answer
        // is saved, reported through updatePushAgree, and leads to the phone-state step.
        if (LoginHelper.getCommonPref(con, "PUSH_PERMISSION").equals("")) {
            PermissionDialog permissionDialog = new PermissionDialog(con, 1);

            permissionDialog.setClickListeners(
                view -> onPushAgree(con, permissionDialog, view),
                view -> onPushDeny(con, permissionDialog, view)
            );
            permissionDialog.show();
        } else {
            checkCallPermission(con);
        }
    }

    private void onPushAgree(Context con, PermissionDialog permissionDialog, View v) {
        LoginHelper.putCommonPref(con, "PUSH_PERMISSION", "Y");
        LoginHelper.updatePushAgree(con, true);
        checkCallPermission(con);
        permissionDialog.dismiss();
    }

    private void onPushDeny(Context con, PermissionDialog permissionDialog, View v) {
        LoginHelper.putCommonPref(con, "PUSH_PERMISSION", "N");
        LoginHelper.updatePushAgree(con, false);
        checkCallPermission(con);
        permissionDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 comes from the notice popup and 1001 from MainPopupActivity. Any result other than
        // RESULT_OK stops the launch chain here.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            checkPermissionPopup();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            checkPushPermission(this);
        }
    }

    void checkPermissionPopup() {
        String permission = LoginHelper.getCommonPref(this, "permission");
        // MainPopupActivity stores "Y" when its complete button is pressed. Until then the guide
        // popup opens on every launch before the push step.
        if (!permission.equals("Y")) {
            Intent intent = new Intent(this, MainPopupActivity.class);
            startActivityForResult(intent, 1001);
            return;
        } else {
            checkPushPermission(this);
        }
    }

    void checkVersion() {
        HashMap<String, String> param = new HashMap<>();

        // The request carries an empty parameter map. Its answer arrives in versionCallback under
        // the tag versionCheck.
        ApiRequest versionCheck = new ApiRequest("versionCheck", versionCallback, this);
        versionCheck.setShowLoading(false);
        versionCheck.setParams(param);
    }

    /**
     * Routes dialog buttons by the tag each dialog was built with: -1 for WiFi, 0 for notice, 1
     * for exit, 10 for update and 88 for beacon.
     */
    DialogActionListener dialogListener = new DialogActionListener() {
        @Override
        public void onExtraAction(Dialog dialog, int tag) {
            dialog.dismiss();
        }

        @Override
        public void onConfirm(Dialog dialog, int tag) {
            dialog.dismiss();
            switch (tag) {
                case -1:
                    // Confirming the WiFi dialog records consent and restarts the notice fetch.
                    LoginHelper.putCommonPref(IntroActivity.this, "wifi", "Y");
                    showNotice();
                    break;
                // Case 88 has no break, so after storing BEACON it falls into case 0 and also runs
                // checkVersion.
                case 88:
                    LoginHelper.putCommonPref(IntroActivity.this, "BEACON", "Y");
                case 0:
                    checkVersion();
                    break;
                case 10:
                    try {
                        // If no app handles the market URI, startActivity throws; that is ignored,
                        // and the activity still finishes.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    finish();
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case 1:
                    // Stored user data is kept on exit only when auto-login is on.
                    if (!LoginHelper.getBooleanPref(IntroActivity.this, "AUTO_LOGIN", false)) {
                        LoginHelper.clearPrefs(IntroActivity.this);
                    }
                    finish();
                    finish();
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
            }
        }

        @Override
        public void onCancel(Dialog dialog, int tag) {
            dialog.dismiss();
            switch (tag) {
                // Declining the beacon dialog still continues to the version check.
                case 88:
                    LoginHelper.putCommonPref(IntroActivity.this, "BEACON", "N");
                    checkVersion();
                    break;
                case 10:
                    // Cancelling the forced update ends the process, so the outdated version
                    // cannot go on to login.
                    finish();
                    finish();
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
            }
        }
    };
}
