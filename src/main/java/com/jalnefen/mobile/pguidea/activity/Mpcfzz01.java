/*
 * Drives a settings screen: it shows whether the user is logged in, compares the installed app
 * version with the server version, switches simple login on and off against the server, and keeps
 * five toggles in sync with stored preferences. setUI looks up the views and attaches listeners
 * only once, because the block only runs while loginTextView is still null. onContentReady then
 * fills the labels from the inherited loggedIn flag and from stored preferences. Taps and toggle
 * changes go through shared listener objects. The SIMPLE_LOGIN_YN preference is written before the
 * server request is sent, and requestCallback then keeps or reverses it depending on the reply.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvilia.scanner.BeaconScanner;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseActivity;
import com.jalnefen.mobile.pguidea.login.AppHelper;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.network.ActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row taps either open another screen, often calling finish() so this screen closes, or send the
 * user to login when loggedIn is false.
 */
public class Mpcfzz01 extends BaseActivity {

    RelativeLayout loginOnOffLayout;
    RelativeLayout versionLayout, loginLayout, socialLayout, memberLayout, pwLayout, carLayout, cardLayout,
            cardMainLayout, guideLayout, leaveLayout, alertAllLayout;
    LinearLayout floginLayout;
    TextView loginTextView, versionText, versionCheck;
    ImageButton simpleLoginOffImg;
    ImageButton simpleLoginOnImg;
    Button idCancelButton;
    ToggleButton loginToggle, allPushToggle, cameraToggle, callToggle, beaconToggle;
    /**
     * Holds the progress dialog from the latest simple-login request. The callback closes it
     * through CustomDialog.dismissCurrent, not through this field.
     */
    CustomDialog progressDialog;


    /**
     * Set in onContentReady and read only by the version row, which opens the store page only when
     * this is true.
     */
    boolean newVersionAvailable;

    /**
     * Refreshes the labels and the simple-login buttons from stored state; it sends no requests
     * itself.
     */
    @Override
    protected void onContentReady() {
        loginTextView.setText(loggedIn ? "로그아웃" : "로그인");
        setSimpleLoginState(LoginHelper.getBooleanPref(this, "SIMPLE_LOGIN_YN", false));
        String serverVersion = LoginHelper.getCommonPref(this, "SVERSION");
        // If the package lookup fails, appVersion stays empty, and both the version label and the
        // comparison use the empty string.
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(e.toString());
        }
        versionText.setText(appVersion);

        // Versions compare part by part as numbers: with app "1.9" and server "1.10" an update is
        // marked. A part that does not parse counts as 0, so a missing server version never marks one.
        int updateVer = IntroActivity.compareVersions(serverVersion, appVersion);

        versionCheck.setText(updateVer > 0 ? "업데이트" : "최신버전 사용중");

        // Stored so that a tap on the version row can act on the same result shown in
        // versionCheck.
        newVersionAvailable = updateVer > 0;

        loginOnOffLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the mpcfzz0201 service with "Y" or "N". The caller has already written the matching
     * SIMPLE_LOGIN_YN preference, so requestCallback reads that preference to decide whether to
     * keep the change or reverse it.
     */
    void requestSimpleLogin(String yn) {
        progressDialog = new CustomDialog(this, 0, null);
        progressDialog.setMessage("데이터 수신 중");
        progressDialog.enableProgress();
        // The dialog is shown before the request goes out; both requestCallback methods close it
        // through CustomDialog.dismissCurrent.
        progressDialog.showDialog(false);

        Map<String, Object> request = new HashMap<>();
        request.put("serviceId", "mpcfzz0201");
        request.put("SIMPLE_LOGIN_YN", yn);

        executeRequest("mpcfzz0201", request, requestCallback);
    }

    /**
     * Keeps exactly one of the two simple-login buttons selected. Passing true selects the "on"
     * button and clears the "off" button.
     */
    void setSimpleLoginState(boolean onState) {
        simpleLoginOffImg.setSelected(!onState);
        simpleLoginOnImg.setSelected(onState);
    }

    /**
     * Request code 1300 comes back from the authentication screen that the car and card rows open
     * when no PID is stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1219){
            LoginHelper.clearSession(this);
        } else if(requestCode == 1300) {
            // 카드등록, 관리 등 인증 후 원래 요청한 화면으로 이동
            if(data != null) {
                // Nothing happens unless the result is RESULT_OK and afterHClass is non-empty. A
                // value other than the three handled below is ignored.
                if(resultCode == RESULT_OK && data.getStringExtra("afterHClass") != null && !data.getStringExtra("afterHClass").equals("")) {
                    String afterHClass = data.getStringExtra("afterHClass");

                    if(afterHClass.equals("CARD_REG") ) {
                        //카드 등록
                        LoginHelper.openNicePayAdd(getApplicationContext());
                    } else if(afterHClass.equals("CARD_MANAGE") ) {
                        //카드 관리
                        LoginHelper.openNiceCard(getApplicationContext());
                    } else if(afterHClass.equals("mpmicr0101") ) {
                        // This matches the afterHClass set by the car row, so after authentication
                        // the user lands on the page they first asked for.
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("HClass", "mpmicr0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transition is set before super.onCreate so the slide animation applies as the screen
        // opens.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpcfzz01);
        WindowSecurity.enableSecureWindow(this);
    }

    @Override
    protected void setUI() {
        // loginTextView works as an "already set up" flag. Repeated calls leave the views,
        // listeners and cardHelper as they are.
        if(loginTextView == null) {
            loginTextView = (TextView) findViewById(R.id.loginTextView);
            TextView loginIdTextView = (TextView) findViewById(R.id.loginID);
            versionText = (TextView) findViewById(R.id.versionText);
            versionCheck = (TextView) findViewById(R.id.versionCheck);
            idCancelButton = (Button) findViewById(R.id.idCancle);

            loginOnOffLayout = (RelativeLayout) findViewById(R.id.floginONOFFLayout);
            loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
            socialLayout = (RelativeLayout) findViewById(R.id.sCLayout);
            versionLayout = (RelativeLayout) findViewById(R.id.version);
            floginLayout = (LinearLayout) findViewById(R.id.floginLayout);

            memberLayout = (RelativeLayout) findViewById(R.id.memberLayout);
            pwLayout = (RelativeLayout) findViewById(R.id.pwLayout);
            carLayout = (RelativeLayout) findViewById(R.id.carLayout);
            cardLayout = (RelativeLayout) findViewById(R.id.cardLayout);
            cardMainLayout = (RelativeLayout) findViewById(R.id.cardMainLayout);
            alertAllLayout = (RelativeLayout) findViewById(R.id.alertAllLayout);
            guideLayout = (RelativeLayout) findViewById(R.id.guideLayout);
            leaveLayout = (RelativeLayout) findViewById(R.id.leaveLayout);

            simpleLoginOffImg = (ImageButton) findViewById(R.id.homeImg1);
            simpleLoginOnImg = (ImageButton) findViewById(R.id.homeImg2);

            loginToggle = (ToggleButton) findViewById(R.id.loginToggle);
            allPushToggle = (ToggleButton) findViewById(R.id.allPushToggle);
            cameraToggle = (ToggleButton) findViewById(R.id.cameraToggle);
            callToggle = (ToggleButton) findViewById(R.id.callToggle);
            beaconToggle = (ToggleButton) findViewById(R.id.beaconToggle);

            // Each tag is the preference key that checkedChangeListener writes the toggle state
            // to. For example, switching cameraToggle on stores true under "camera", the same key
            // read just below.
            loginToggle.setTag("FingerOnOff");
            callToggle.setTag("call");
            cameraToggle.setTag("camera");
            beaconToggle.setTag("beacon");
            allPushToggle.setTag("ALL_PUSH");

            String pushPermission = LoginHelper.getCommonPref(this, "PUSH_PERMISSION");

            // Push starts checked only when PUSH_PERMISSION is exactly "Y". The allPushToggle
            // branch of checkedChangeListener writes "Y" or "N" there.
            allPushToggle.setChecked(pushPermission.equals("Y"));
            cameraToggle.setChecked(LoginHelper.getBooleanPref(this,"camera",false));

            // The call state lives in its own SharedPreferences file, SMCCOMMPref, under "call".
            // This is the same place the callToggle branch writes to.
            SharedPreferences pref = getApplicationContext().getSharedPreferences
                    ("SMCCOMMPref", MODE_PRIVATE);
            boolean callAllowed = pref.getBoolean("call", false);
            callToggle.setChecked(callAllowed);

            // This reads the "BEACON" string preference ("Y"/"N"). It is not the boolean stored
            // under the beacon tag, although the toggle listener writes both.
            if("Y".equals(LoginHelper.getCommonPref(this, "BEACON"))){
                beaconToggle.setChecked(true);
            }else{
                beaconToggle.setChecked(false);
            }

            // Listeners are attached only after the initial setChecked calls, so restoring saved
            // states does not trigger writes, push updates or beacon start/stop.
            loginToggle.setOnCheckedChangeListener(checkedChangeListener);
            allPushToggle.setOnCheckedChangeListener(checkedChangeListener);
            callToggle.setOnCheckedChangeListener(checkedChangeListener);
            cameraToggle.setOnCheckedChangeListener(checkedChangeListener);
            beaconToggle.setOnCheckedChangeListener(checkedChangeListener);

            loginLayout.setOnClickListener(clickListener);
            socialLayout.setOnClickListener(clickListener);
            idCancelButton.setOnClickListener(clickListener);
            versionLayout.setOnClickListener(clickListener);
            simpleLoginOffImg.setOnClickListener(clickListener);
            simpleLoginOnImg.setOnClickListener(clickListener);

            memberLayout.setOnClickListener(clickListener);
            pwLayout.setOnClickListener(clickListener);
            carLayout.setOnClickListener(clickListener);
            cardLayout.setOnClickListener(clickListener);
            cardMainLayout.setOnClickListener(clickListener);
            guideLayout.setOnClickListener(clickListener);
            alertAllLayout.setOnClickListener(clickListener);
            leaveLayout.setOnClickListener(clickListener);

            // Used by the two card rows to check whether the card app is installed and, if not, to
            // offer it.
            cardHelper = new AppHelper(getApplicationContext());
        }
    }

    /**
     * One listener serves every row and button, dispatched by view id. Rows that are disabled
     * first get a ViewEnabler for that view posted to run after 1000 ms, which limits repeated
     * taps.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Handler h = new Handler();
            switch(v.getId()) {

                case R.id.loginLayout:
                    loginLayout.setEnabled(false);
                    h.postDelayed(new ViewEnabler(loginLayout), 1000);
                    // When logged in, a confirm/cancel dialog is shown. Logging out itself happens
                    // in dialogListener.onConfirm.
                    if(loggedIn) {
                        CustomDialog dialog = new CustomDialog(Mpcfzz01.this, -1, dialogListener);
                        dialog.setLayoutType(2);
                        dialog.setButtonTexts("확인", "취소", null);
                        dialog.setMessage("로그아웃하시겠습니까?");
                        dialog.show();

                    }
                    else {
                        LoginHelper.startLogin(Mpcfzz01.this);
                    }
                    break;
                case R.id.sCLayout: {
                    socialLayout.setEnabled(false);
                    h.postDelayed(new ViewEnabler(socialLayout), 1000);
                    // The TOKEN_ID length decides three cases. More than 5 characters opens
                    // Mpcfsc01, an empty value opens LoginActivity, and 1 to 5 characters (e.g.
                    // "abc") shows the message dialog.
                    if(LoginHelper.getPref(Mpcfzz01.this,"TOKEN_ID").length() > 5){
                        startMenuItem("Mpcfsc01");
                    }else {
                        if ("".equals(LoginHelper.getPref(Mpcfzz01.this, "TOKEN_ID"))) {
                            startMenuItem("LoginActivity");
                        } else {
                            CustomDialog dialog = new CustomDialog(Mpcfzz01.this, -99, dialogListener);
                            dialog.setLayoutType(1);
                            dialog.setButtonTexts("확인", null, null);
                            dialog.setMessage(getResources().getString(R.string.socail_dialog_message));
                            dialog.show();
                        }
                    }

                    break;
                }

                case R.id.version:
                    versionLayout.setEnabled(false);
                    h.postDelayed(new ViewEnabler(versionLayout), 1000);
                    // With no newer server version, the row does nothing beyond being briefly
                    // disabled.
                    if (newVersionAvailable) {

                        Intent versionIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName()));

                        startActivity(versionIntent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    }
                    break;


                // The "off" button acts only while simple login is stored as on. The preference is
                // set to false in both branches, but the server is told only when a TOKEN_ID
                // longer than 5 characters exists.
                case R.id.homeImg1:
                    simpleLoginOffImg.setEnabled(false);
                    h.postDelayed(new ViewEnabler(simpleLoginOffImg), 1000);
                    if(LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false)){

                        setSimpleLoginState(false);

                        if(LoginHelper.getPref(Mpcfzz01.this,"TOKEN_ID").length() > 5) {
                            LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                            requestSimpleLogin("N");
                        }else {
                            LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                        }

                    }
                    break;

                // Mirror of the "off" button. It acts only while simple login is stored as off,
                // stores true, and sends "Y" only with a TOKEN_ID longer than 5 characters.
                case R.id.homeImg2:
                    simpleLoginOnImg.setEnabled(false);
                    h.postDelayed(new ViewEnabler(simpleLoginOnImg), 1000);
                    if(!LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false)){

                        setSimpleLoginState(true);

                        if(LoginHelper.getPref(Mpcfzz01.this,"TOKEN_ID").length() > 5) {
                            LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", true);
                            requestSimpleLogin("Y");
                        }else {
                            LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", true);
                        }
                    }
                    break;

                // The member and password rows differ only in the HClass passed to WebActivity.
                case R.id.memberLayout:
                    if(loggedIn) {
                        Intent pwIntent = new Intent(Mpcfzz01.this, WebActivity.class);
                        pwIntent.putExtra("HClass", "mpmimc0201");
                        pwIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(pwIntent);
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    }
                    else {
                        LoginHelper.startLogin(Mpcfzz01.this);
                    }

                    break;

                case R.id.pwLayout:
                    if(loggedIn) {
                        Intent pwIntent = new Intent(Mpcfzz01.this, WebActivity.class);
                        pwIntent.putExtra("HClass", "mpmipc0101");
                        pwIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(pwIntent);
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    }
                    else {
                        LoginHelper.startLogin(Mpcfzz01.this);
                    }

                    break;

                case R.id.carLayout:
                    // 로그인된 상태에서 PID가 없으면 인증 후 이동
                    if(loggedIn) {
                        // The afterHClass extra names the destination to open once authentication
                        // returns with request code 1300.
                        if(TextUtils.isEmpty(LoginHelper.getPref(getApplicationContext(), "PID"))) {
                            Intent authIntent = new Intent(getApplicationContext(), UserMainActivity.class);
                            authIntent.putExtra("HClass", "newpage0999");
                            authIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            authIntent.putExtra("afterHClass", "mpmicr0101");
                            startActivityForResult(authIntent, 1300);
                        } else {
                            Intent commIntent = new Intent(Mpcfzz01.this, WebActivity.class);
                            commIntent.putExtra("HClass", "mpmicr0101");
                            commIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(commIntent);
                            overridePendingTransition(R.anim.left_in, R.anim.left_out);
                        }
                    }
                    else {
                        LoginHelper.startLogin(Mpcfzz01.this);
                    }
                    break;
                case R.id.cardLayout://카드등록
                    // This checks for an empty TOKEN_ID, unlike the social row's length test. Here
                    // `return` ends onClick just as `break` would.
                    if(LoginHelper.getPref(getApplicationContext(), "TOKEN_ID").equals("")) {
                        CustomDialog customDialog = new CustomDialog(Mpcfzz01.this, -101, dialogListener);
                        customDialog.setMessage("카드등록은 로그인 후 이용가능합니다.");
                        customDialog.setLayoutType(1);
                        customDialog.setButtonTexts("확인", null, null);
                        customDialog.showDialog(false);
                        return;
                    }
                    // Until the card app is installed, a tap only offers to install it. The user has to
                    // tap again afterwards to register a card.
                    if(cardHelper.isAppInstalled()) {
                        // With no PID stored, the user authenticates first, and onActivityResult
                        // then opens card registration from the CARD_REG value.
                        if(TextUtils.isEmpty(LoginHelper.getPref(getApplicationContext(), "PID"))) {
                            Intent authIntent = new Intent(getApplicationContext(), UserMainActivity.class);
                            authIntent.putExtra("HClass", "newpage0999");
                            authIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            authIntent.putExtra("afterHClass", "CARD_REG");
                            startActivityForResult(authIntent, 1300);
                        } else {
                            LoginHelper.openNicePayAdd(getApplicationContext());
                        }
                    } else {
                        cardHelper.showInstallDialog(Mpcfzz01.this);
                    }
                    break;
                // Same flow as card registration, but the post-authentication key is CARD_MANAGE
                // and it opens card management.
                case R.id.cardMainLayout://카드관리
                    if(LoginHelper.getPref(getApplicationContext(), "TOKEN_ID").equals("")) {
                        CustomDialog customDialog = new CustomDialog(Mpcfzz01.this, -101, dialogListener);
                        customDialog.setMessage("카드관리는 로그인 후 이용가능합니다.");
                        customDialog.setLayoutType(1);
                        customDialog.setButtonTexts("확인", null, null);
                        customDialog.showDialog(false);
                        return;
                    }
                    if(cardHelper.isAppInstalled()) {
                        if(TextUtils.isEmpty(LoginHelper.getPref(getApplicationContext(), "PID"))) {
                            Intent authIntent = new Intent(getApplicationContext(), UserMainActivity.class);
                            authIntent.putExtra("HClass", "newpage0999");
                            authIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            authIntent.putExtra("afterHClass", "CARD_MANAGE");
                            startActivityForResult(authIntent, 1300);
                        } else {
                            LoginHelper.openNiceCard(getApplicationContext());
                        }
                    } else {
                        cardHelper.showInstallDialog(Mpcfzz01.this);
                    }
                    break;

                // This row and the guide and app-settings rows call finish(), so this screen
                // closes once the next one opens.
                case R.id.leaveLayout:
                    if (loggedIn) {
                        Intent leaveIntent = new Intent(Mpcfzz01.this, WebActivity.class);
                        leaveIntent.putExtra("HClass", "mpmimc0202");
                        leaveIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(leaveIntent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    } else {
                        LoginHelper.startLogin(Mpcfzz01.this);
                    }
                    break;


                case R.id.guideLayout:
                    Intent guideIntent = new Intent(Mpcfzz01.this, GuideActivity.class);
                    startActivity(guideIntent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;

                // Opens the system app-details settings page for this package.
                case R.id.alertAllLayout:
                    h.postDelayed(new ViewEnabler(versionLayout), 1000);
                    Intent appinfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appinfo.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(appinfo);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;

                case R.id.idCancle:
                    break;
            }

        }

    };


    /**
     * Receives button presses from the logout dialog and the message dialogs shown by
     * clickListener. Every action dismisses the dialog first.
     */
    DialogActionListener dialogListener = new DialogActionListener() {

        @Override
        public void onConfirm(Dialog dialog, int buttonType) {
            dialog.dismiss();
            // BUTTON_POSITIVE and BUTTON_NEGATIVE both go on to log out; the negative button also
            // unchecks loginToggle first. Any other button type returns without logging out.
            switch (buttonType) {
                case DialogInterface.BUTTON_POSITIVE:
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //핑거프린트 토글 on/off
                    loginToggle.setChecked(false);
                    break;

                default:
                    return;
            }

            // logoutListener clears the session and resets the label once the logout call reports
            // back.
            LoginHelper.logout(Mpcfzz01.this, logoutListener);

        }

        @Override
        public void onCancel(Dialog dialog, int buttonType) {
            dialog.dismiss();
        }

        @Override
        public void onExtraAction(Dialog dialog, int buttonType) {
            dialog.dismiss();
        }
    };


    /**
     * Shared by all five toggles. Each change is first stored as a boolean under the view's tag,
     * then handled by the switch below.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LoginHelper.putCommonBoolean(Mpcfzz01.this, buttonView.getTag().toString(), isChecked);

            if(buttonView.getId() != R.id.allPushToggle &&
                    buttonView.getId() != R.id.loginToggle) {
                if(isChecked == false &&
                        buttonView.getId() != R.id.cameraToggle &&
                        buttonView.getId() != R.id.callToggle &&
                        buttonView.getId() != R.id.beaconToggle) {
                    allPushToggle.setChecked(isChecked);
                }
            }

            // Calling setChecked with the value the button already has does not notify this
            // listener again, so the setChecked calls in these branches cause no recursion.
            switch(buttonView.getId()){
                case R.id.allPushToggle:

                    SharedPreferences pref = getApplicationContext().getSharedPreferences
                            ("SMCPushPref", MODE_PRIVATE);


                    allPushToggle.setChecked(isChecked);
                    // Stores "Y"/"N", which setUI reads back, and reports the new push consent
                    // through LoginHelper.updatePushAgree.
                    LoginHelper.putCommonPref(Mpcfzz01.this, "PUSH_PERMISSION", isChecked ? "Y" : "N");

                    LoginHelper.updatePushAgree(Mpcfzz01.this, isChecked);
                    break;
                case R.id.cameraToggle:

                    cameraToggle.setChecked(isChecked);
                    LoginHelper.putCommonBoolean(Mpcfzz01.this, "camera", isChecked);
                    break;
                case R.id.callToggle:
                    callToggle.setChecked(isChecked);

                    // Written with commit() into SMCCOMMPref, the same file and key that setUI
                    // reads to restore callToggle.
                    SharedPreferences callPref = getApplicationContext().getSharedPreferences
                            ("SMCCOMMPref", MODE_PRIVATE);

                    SharedPreferences.Editor edit =callPref.edit();

                    edit.putBoolean("call", isChecked);
                    edit.commit();
                    break;
                // Turning this on stores "Y", enables Bluetooth and resumes the scanner held in
                // MainActivity. Turning it off stores "N" and destroys that scanner. Both steps
                // are skipped when MainActivity.beaconScanner is null.
                case R.id.beaconToggle:
                    beaconToggle.setChecked(isChecked);
                    if(isChecked){
                        LoginHelper.putCommonPref(Mpcfzz01.this, "BEACON", "Y");
                        bluetoothAdapter.enable();
                        BeaconScanner scanner = MainActivity.beaconScanner;
                        if(scanner != null){
                            scanner.resume();
                        }
                    }else{
                        LoginHelper.putCommonPref(Mpcfzz01.this, "BEACON", "N");
                        BeaconScanner scanner = MainActivity.beaconScanner;
                        if(scanner != null){
                            scanner.destroy();
                        }
                    }
                    break;
                // The fingerprint toggle only shows or hides floginLayout; its stored value is the
                // "FingerOnOff" boolean written above.
                case R.id.loginToggle:
                    //핑거프린트 토글 on/off
                    loginToggle.setChecked(isChecked);
                    floginLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    };

    /**
     * Filled in when the activity object is created. BluetoothAdapter.getDefaultAdapter returns
     * null on a device without Bluetooth.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Passed to LoginHelper.logout by dialogListener.
     */
    ValueListener logoutListener = new ValueListener() {
        @Override
        public void onError(String key, Object result) {

            // Either an error or a value under a key beginning with "LOGOUT" clears the session and
            // switches the screen to the logged-out label.
            if(key.startsWith("LOGOUT")) {
                LoginHelper.clearSession(Mpcfzz01.this);
                loggedIn = false;
                loginTextView.setText("로그인");
            }
        }

        @Override
        public void onValue(String key, Object result) {

            if(key.startsWith("LOGOUT")){
                LoginHelper.clearSession(Mpcfzz01.this);
                loggedIn = false;
                loginTextView.setText("로그인");
            }
        }
    };

    private AppHelper cardHelper;

    /**
     * Receives replies to executeRequest and turns them into the final simple-login state, storing
     * it and redrawing the two buttons.
     */
    ActionCallback requestCallback = new ActionCallback() {
        @Override
        public void onConfirm(String serviceName, String response) {
            boolean onState = false;
            CustomDialog.dismissCurrent();
            try {
                JSONObject responseObject = new JSONObject(response);
                // For mpcfzz0101, the server's userInfo.SIMPLE_LOGIN_YN is taken directly, with
                // "y" or "Y" meaning on.
                if (serviceName.equals("mpcfzz0101")) {
                    JSONObject userObject = responseObject.getJSONObject("userInfo");
                    onState = userObject.getString("SIMPLE_LOGIN_YN").equalsIgnoreCase("Y");
                    LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", onState);
                } else if (serviceName.equals("mpcfzz0201")) {
                    // Any RETURN_CODE other than "S" reverses the change stored before the
                    // request. For example, tapping "on" stores true, and a reply of "F" gives
                    // onState false, so the "off" button is reselected.
                    if (!responseObject.getString("RETURN_CODE").equals("S")) {
                        onState = !LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                    } else {
                        onState = LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                    }
                }
                // For any other service name, onState is still false here, so simple login is
                // stored and shown as off.
                LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", onState);
                setSimpleLoginState(onState);
            } catch (JSONException e) {
                // On a parse failure, onState becomes the inverse of the stored value and !onState
                // is written back, so the stored value stays the same. For example, stored true
                // gives onState false, true is written, and "on" stays selected.
                onState = !LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", !onState);
                setSimpleLoginState(!onState);
                Logger.d(e.toString());
            }
        }

        // Called when the request ends without a normal reply.
        @Override
        public void onDismiss(String serviceName, String message) {
            Logger.d(message);
            CustomDialog.dismissCurrent();
            // For mpcfzz0201 the stored value is inverted, reversing the change made before the
            // request. For example, true after tapping "on" becomes false and the "off" button is
            // selected again.
            if(serviceName.equals("mpcfzz0201")){
                boolean onState = !LoginHelper.getBooleanPref(Mpcfzz01.this, "SIMPLE_LOGIN_YN", false);
                LoginHelper.putCommonBoolean(Mpcfzz01.this, "SIMPLE_LOGIN_YN", onState);
                setSimpleLoginState(onState);
            }
        }
    };


}
