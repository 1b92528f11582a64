/*
 * Runs a login screen and hands the outcome back to whoever started it, through setResult on the
 * launching intent followed by finish. Logins come from the ID/password tab, from a biometric
 * prompt (type "F" after a popup collects an ID and password, type "G" with the stored fingerId
 * and token), from a CI delivered by PassAuthHelper, or from a URL arriving in onNewIntent. Every
 * path builds loginParams from the launch extras plus a per-request map and runs
 * NewMbiLoginCoroutine "sso_lgn_001", whose answer lands in loginCallback. The loginType field is
 * shared state that several steps read and rewrite. Sticky CodeLabel events set autoLogin and
 * idCheck, and further CodeLabel events are posted back out. onCreate must read the intent before
 * setUI, initTabs and selectInitialTab run, in that order.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.login.CodeLabel;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventBus subscriber while created: registered in onCreate and unregistered in onDestroy, so
 * handleEvent only receives events between those calls.
 */
public class NewMBILoginActivity extends FragmentActivity {

    /**
     * Holds "D" (ID/password), "F" or "G" (biometric); onCreate starts it at "D", and it is sent
     * as LOGIN_GB, except on the CI path, which sends "P" without touching this field.
     */
    private String loginType = "";
    private String idSearchUrl, pwSearchUrl, memberJoinUrl;
    /**
     * idCheck and autoLogin are only set from CodeLabel events 2 and 1, and are copied into the
     * success JSON as ID_CHECK and AUTO_LOGIN.
     */
    private boolean idCheck = false, autoLogin = false, fingerLogin, spassLogin;
    private String fingerId, tokenId, afterHClass = "";
    /**
     * The launching intent, reused as the result intent, so extras put on it here are returned to
     * the caller.
     */
    private Intent intent;
    private Bundle extrasBundle;
    /**
     * alertDialog is built once in selectInitialTab and reused with a new request code per use;
     * progressDialog is rebuilt for each login request.
     */
    private CustomDialog alertDialog, progressDialog;
    /**
     * loginParams is rebuilt from extrasBundle before each request; requestParams carries the
     * per-request credentials.
     */
    private Map<String, Object> loginParams, requestParams;
    /**
     * Sent as the HEADER extra to the find-ID, find-password and sign-up pages; holds device ID,
     * web token and package name.
     */
    private JSONObject headerJson;

    private ConstraintLayout rootView;
    private Button findIdButton, findPwButton, signInButton;
    ViewPager viewPager;
    LoginPagerAdapter pagerAdapter;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only used to post the delayed re-arm of the three web-page buttons.
            Handler handler = new Handler();
            Intent intent = null;
            // A tap on empty background only hides the keyboard.
            if (view.getId() == R.id.root_view) {
                com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(NewMBILoginActivity.this);
                return;
            } else if(view.getId() == R.id.iv_security_1 ||
                    view.getId() == R.id.iv_security_2 ||
                    view.getId() == R.id.iv_security_4 ||
                    view.getId() == R.id.iv_security_5){
                // The four security badges share one external page opened with ACTION_VIEW.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.medical-center.example/home/popup/isms.do"));
            }
            else if (view.getId() == R.id.btn_private_terms) {
                intent = new Intent(NewMBILoginActivity.this, WebActivity.class);
                // Each terms button opens WebActivity with its own HClass code; REORDER_TO_FRONT
                // reuses an existing WebActivity instance instead of stacking a new one.
                intent.putExtra("HClass", "pizzzz0101");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (view.getId() == R.id.btn_member_terms) {
                intent = new Intent(NewMBILoginActivity.this, WebActivity.class);
                intent.putExtra("HClass", "pizzzz0201");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (view.getId() == R.id.btn_patient_terms) {
                intent = new Intent(NewMBILoginActivity.this, WebActivity.class);
                intent.putExtra("HClass", "pizzzz0301");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (view.getId() == R.id.btn_find_id) {
                // The button is disabled before launching, so a double tap cannot open the page
                // twice; a ViewEnabler for it is posted 1000 ms later.
                findIdButton.setEnabled(false);
                intent = new Intent(NewMBILoginActivity.this, SocialWebActivity.class);
                intent.putExtra("SOCIAL", idSearchUrl);
                intent.putExtra("TYPE", "WEB_LOGIN");
                intent.putExtra("HEADER", headerJson.toString());
                // Request codes 5010, 5020 and 5030 tell these three web pages apart;
                // onActivityResult reacts only to 5555 and 1003, so their results are ignored.
                startActivityForResult(intent, 5010);

                handler.postDelayed(new ViewEnabler(findIdButton), 1000);
                // These branches return because they already launched with startActivityForResult;
                // only the badge and terms branches fall through to startActivity.
                return;
            } else if (view.getId() == R.id.btn_find_pw) {
                findPwButton.setEnabled(false);
                intent = new Intent(NewMBILoginActivity.this, SocialWebActivity.class);
                intent.putExtra("SOCIAL", pwSearchUrl);
                intent.putExtra("TYPE", "WEB_LOGIN");
                intent.putExtra("HEADER", headerJson.toString());
                startActivityForResult(intent, 5020);

                handler.postDelayed(new ViewEnabler(findPwButton), 1000);
                return;
            } else if (view.getId() == R.id.btn_sign_in) {
                signInButton.setEnabled(false);
                intent = new Intent(NewMBILoginActivity.this, SocialWebActivity.class);
                intent.putExtra("SOCIAL", memberJoinUrl);
                intent.putExtra("TYPE", "WEB_LOGIN");
                intent.putExtra("HEADER", headerJson.toString());
                startActivityForResult(intent, 5030);

                handler.postDelayed(new ViewEnabler(signInButton), 1000);
                return;
            } else {
                // Any other view id has no intent to start.
                return;
            }
            startActivity(intent);
        }
    };

    // Runs biometric callbacks on the main thread
    class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so callbacks run on the UI thread whatever thread calls
         * execute.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startBiometricLogin(String fingerId, final String password) {

        // Stored in the field because the success callback reads this.fingerId, not the parameter.
        this.fingerId = fingerId;
        BiometricPrompt biometricPrompt = new BiometricPrompt(NewMBILoginActivity.this, new MainThreadExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A user cancel and the negative button are dismissed silently.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_NO_BIOMETRICS: {
                        // Request code 0 is unused here; confirming sends the user to the system
                        // security settings under code 5834.
                        CustomDialog dialog = new CustomDialog(NewMBILoginActivity.this, 0, new DialogActionListener() {
                            @Override
                            public void onExtraAction(Dialog dialog, int requestCode) {
                            }

                            @Override
                            public void onConfirm(Dialog dialog, int requestCode) {
                                dialog.dismiss();
                                Intent secureIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                startActivityForResult(secureIntent, 5834);
                            }

                            @Override
                            public void onCancel(Dialog dialog, int requestCode) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage("등록된 생체정보가 없습니다. 휴대전화의 설정에서 정보를 먼저 등록해주세요.");
                        dialog.setLayoutType(2);
                        dialog.setButtonTexts("확인", "취소", null);
                        dialog.show();
                        break;
                    }
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        break;
                    default:
                        // Other errors, such as a lockout, just show the platform's error text.
                        Toast.makeText(NewMBILoginActivity.this, errString.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // With loginType "G", password is forced to null, so requestLogin takes the token
                // branch; otherwise it goes through as the "F" password.
                requestLogin(NewMBILoginActivity.this.fingerId, loginType.equals("G") ? null : password);
            }
        });
        // The negative button text is required by PromptInfo when no device credential fallback is
        // allowed; pressing it ends in ERROR_NEGATIVE_BUTTON, handled silently above.
        BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setNegativeButtonText("취소")
                .setSubtitle("휴대전화에 등록된 생체정보를 사용하여 인증해주세요.")
                .setTitle("생체인증 로그인");
        biometricPrompt.authenticate(promptInfo.build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5555 passes a social login result straight back to the caller as LOGIN_DATA.
        if(requestCode == 5555) {
            if(resultCode == RESULT_OK){
                String loginData = data.getStringExtra("SOCIAL_LOGIN_DATA");
                intent.putExtra("LOGIN_DATA", loginData);
                setResult(resultCode, intent);
                finish();
            } else {
                // Request code -1 matches no case in dialogListener, so confirming only dismisses.
                alertDialog.setRequestCode(-1);
                alertDialog.setMessage("로그인에 실패하였습니다.");
                alertDialog.setLayoutType(1);
                alertDialog.setButtonTexts("확인", null, null);
                alertDialog.show();
            }
        }
        else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // Result of the AuthBioPopupActivity started by onBioAuth("F"); the entered
                // credentials are only sent after the biometric prompt succeeds.
                String id = data.getStringExtra("userId");
                String password = data.getStringExtra("userPwd");
                startBiometricLogin(id, password);
            } else {
                // Cancelling the popup drops back to ID/password mode.
                loginType = "D";
                return;
            }
        }
    }

    private void showSpassSuccess(){
        // Logging failure is swallowed so it can never interrupt the login result handling.
        try {
            LoginHelper.logScreenInfo(this, getResources().getString(R.string.spass_success));
        } catch (Exception e) {
        }
    }
    @Override
    public void onBackPressed() {
        // Back does not close directly; confirming code 6006 in dialogListener returns
        // RESULT_CANCELED and finishes.
        alertDialog.setRequestCode(6006);
        alertDialog.setMessage(getResources().getString(R.string.logout_message));
        alertDialog.setLayoutType(2);
        alertDialog.setButtonTexts("확인", "취소", null);
        alertDialog.show();
    }

    private void loginWithIdPassword(String id,String password){
        // Clears any biometric state so this request is sent as type "D".
        fingerLogin = false;
        loginType = "D";
        requestLogin(id,password);
    }

    private void requestLogin(String id, String password) {
        // Both maps are replaced each time, so no credentials linger from an earlier attempt.
        requestParams = new HashMap<>();
        copyExtrasToParams();
        try {
            if (loginType.equals("D")) {
                // Only the ID is URL-encoded; for example "a b@c" becomes "a+b%40c". ENCO "Y" is
                // sent only for type "D".
                requestParams.put("USER_ID", URLEncoder.encode(id, "utf-8"));
                requestParams.put("USER_PW", password);
                requestParams.put("ENCO", "Y");
            } else {
                // Decides between token and password biometric login: "" or null (as
                // startBiometricLogin passes for "G") gives "G" with TOKEN_ID; anything else gives
                // "F".
                if (password == null || password.equals("")) {
                    loginType = "G";
                    // TOKEN_ID goes into loginParams, which copyExtrasToParams has just rebuilt,
                    // so requestParams stays empty for "G".
                    loginParams.put("TOKEN_ID", tokenId);
                } else {
                    loginType = "F";
                    requestParams.put("USER_ID", URLEncoder.encode(id, "utf-8"));
                    requestParams.put("USER_PW", password);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.d(e.toString());
        }
        // Set after the branch above because that branch may change loginType from its incoming
        // value.
        loginParams.put("LOGIN_GB", loginType);

        progressDialog = new CustomDialog(NewMBILoginActivity.this, 0, null);
        progressDialog.setMessage("데이터 수신 중");
        progressDialog.enableProgress();
        // showDialog(false) shows the progress dialog; loginCallback closes it through
        // CustomDialog.dismissCurrent.
        progressDialog.showDialog(false);
        // Marks this as a non-CI login; loginCallback uses it to pick LAST_LOGIN_SPASS and the
        // failure dialogs.
        spassLogin=false;
        NewMbiLoginCoroutine loginCorutine = new NewMbiLoginCoroutine("sso_lgn_001", loginCallback, NewMBILoginActivity.this);
        loginCorutine.setEnabled(false);
        loginCorutine.execute(loginParams, requestParams);
    }
    /**
     * Shared by alertDialog and the failure dialogs; the request code picks the action taken on
     * confirm.
     */
    private DialogActionListener dialogListener = new DialogActionListener() {
        public void onExtraAction(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }

        public void onConfirm(Dialog dialog, int requestCode) {
            dialog.dismiss();

            switch (requestCode) {
                case 0:
                    // Code 0 comes from onError and the plain failure dialogs, so confirming an
                    // error resets the login state events.
                    postLoginStateEvents();
                    break;
                case 6001:
                    loginType = "D";
                    fingerLogin = false;
                    break;
                case 6004: // 지문인증 해제
                    // Code 6004 comes from onReleaseClick; confirming forgets the stored
                    // fingerprint login, saves LOGIN_TYPE "D" and returns to the first tab.
                    fingerId = null;
                    loginType = "D";
                    fingerLogin = false;
                    EventBus.getDefault().postSticky(new CodeLabel(3, "Y"));
                    LoginHelper.putCommonPref(NewMBILoginActivity.this, "LOGIN_TYPE", "D");
                    viewPager.setCurrentItem(0);
                    break;
                case 6006: // 취소
                    // Clears afterHClass so the caller gets nothing to open after a cancel.
                    if (afterHClass != null) {
                        afterHClass = "";
                    }
                    // The cancel result still carries the current loginType under TYPE.
                    intent.putExtra("TYPE", loginType);
                    intent.putExtra("LOGIN_DATA", "로그인을 취소하였습니다.");
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                    break;
                case 6010:
                    // Same security-settings prompt as the ERROR_NO_BIOMETRICS case in
                    // startBiometricLogin.
                    CustomDialog customDialog = new CustomDialog(NewMBILoginActivity.this,0,new DialogActionListener() {
                        public void onExtraAction(Dialog dialog, int requestCode) {

                        }

                        public void onConfirm(Dialog dialog, int requestCode) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            startActivityForResult(intent, 5834);
                        }

                        public void onCancel(Dialog dialog, int requestCode) {
                            dialog.dismiss();
                        }
                    });
                    customDialog.setMessage("등록된 생체정보가 없습니다. 휴대전화의 설정에서 정보를 먼저 등록해주세요.");
                    customDialog.setLayoutType(2);
                    customDialog.setButtonTexts("확인", "취소", null);
                    customDialog.show();
                    return;
                default:
                    break;
            }

        }

        public void onCancel(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }
    };

    private void showLoginFailDialog(String title) {
        // Used when the server marks pwdFailYn "Y"; confirming goes on to the find-password page,
        // cancelling only resets state.
        CustomDialog dialog = new CustomDialog(NewMBILoginActivity.this, 0, new DialogActionListener() {
            public void onExtraAction(Dialog dialog, int requestCode) {
            }

            public void onConfirm(Dialog dialog, int requestCode) {
                dialog.dismiss();
                postLoginStateEvents();
                findPwButton.callOnClick();
            }

            public void onCancel(Dialog dialog, int requestCode) {
                dialog.dismiss();
                postLoginStateEvents();
            }
        });
        // Not cancelable, so the user must choose a button and postLoginStateEvents always runs.
        dialog.setCancelable(false);
        dialog.setMessage(title);
        dialog.setLayoutType(2);
        dialog.show();
    }

    private void postLoginStateEvents() {
        // Events 5 always, and 7 or 6 plus 4 depending on idCheck, are posted sticky so later
        // subscribers still receive them.
        fingerLogin = false;
        if (idCheck) {
            EventBus.getDefault().postSticky(new CodeLabel(7, ""));
        } else {
            EventBus.getDefault().postSticky(new CodeLabel(6, ""));
            EventBus.getDefault().postSticky(new CodeLabel(4, ""));
        }
        EventBus.getDefault().postSticky(new CodeLabel(5, ""));
    }
    private ValueListener loginCallback = new ValueListener() {
        @Override
        public void onValue(String key, Object data) {
            String message = "";
            // The progress dialog is closed through the static dismissCurrent, not through the
            // progressDialog reference.
            if(progressDialog!=null)
                CustomDialog.dismissCurrent();
            try {
                // Any response that is not JSON or lacks RETURN_CODE throws, and the catch shows a
                // dialog with the message gathered so far, possibly "".
                JSONObject resultObj = new JSONObject(data.toString());
                CustomDialog loginDialog = null;
                if (resultObj.getString("RETURN_CODE").equals("S")) {
                    // Any type other than "D" is reported to the caller as "G", so an "F" login
                    // returns LOGIN_TYPE "G".
                    resultObj.put("LOGIN_TYPE", loginType.equals("D") ? loginType : "G");
                    resultObj.put("ID_CHECK", idCheck);
                    resultObj.put("AUTO_LOGIN", autoLogin);
                    intent.putExtra("LOGIN_DATA", resultObj.toString());

                    try {
                        // A dormant account goes to a self-check page and returns before setResult
                        // and finish, so this screen stays open. The local headerJson and intent
                        // shadow the fields, leaving the shared header and the result intent
                        // unchanged.
                        if ("Y".equals(resultObj.getString("dormancyYn"))) {
                            //휴면계정
                            JSONObject headerJson = new JSONObject();
                            headerJson.put("DEVICE_ID", android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                            headerJson.put("TOKEN_ID", resultObj.getString("TOKEN_ID"));
                            headerJson.put("userId", resultObj.getString("userId"));
                            headerJson.put("APPL_PKG_NM", getPackageName());
                            headerJson.put("dormancyYn", "Y");

                            //자가식별페이지로 이동
                            Intent intent = new Intent(NewMBILoginActivity.this, SocialWebActivity.class);
                            intent.putExtra("SOCIAL", "https://www.medical-center.example/m/member/selfChk.do");
                            intent.putExtra("TYPE", "WEB_LOGIN");
                            intent.putExtra("TITLE", "휴면회원 찾기");
                            intent.putExtra("HEADER", headerJson.toString());
                            startActivity(intent);
                            return;
                        }
                    } catch (JSONException e) { Logger.d(e.toString()); }
                    // Each userInfo field is read in its own try, so a missing field only skips
                    // that step, not the whole success path.
                    try {
                        //PWD_MODIFY_YN
                        LoginHelper.pwdModifyYn = resultObj.getJSONObject("userInfo").getString("PWD_MODIFY_YN");
                    } catch (JSONException e) { Logger.d(e.toString()); }
                    try {
                        //HAND_NO
                        LoginHelper.putPref(NewMBILoginActivity.this, "HAND_NO", resultObj.getJSONObject("userInfo").getString("HAND_NO"));
                    } catch (JSONException e) { Logger.d(e.toString()); }
                    try {
                        if (spassLogin){
                            LoginHelper.putCommonPref(NewMBILoginActivity.this, "LAST_LOGIN_SPASS", "Y");
                            showSpassSuccess();
                            LoginHelper.putPref(NewMBILoginActivity.this, "RESULT_CASE", "Y");
                        }else{
                            LoginHelper.putCommonPref(NewMBILoginActivity.this, "LAST_LOGIN_SPASS", "N");
                        }
                    } catch (Exception e) { }
                    // afterHClass comes from the launch intent and goes back to the caller on
                    // success.
                    intent.putExtra("afterHClass", afterHClass);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }else{
                    // Only an "E" code from a CI login gets the sign-up offer; any other failure
                    // goes to the else branch below.
                    if(resultObj.getString("RETURN_CODE").equals("E")&&spassLogin) {
                        showSpassSuccess();
                        message = resultObj.getString("RETURN_MSG");
                        Logger.d(message);
                        Logger.d(resultObj.toString());
                        // With no pwdFailYn key the CI has no account, so confirming starts the
                        // sign-up page.
                        if (!resultObj.has("pwdFailYn")) {
                            loginDialog = new CustomDialog(NewMBILoginActivity.this, 0, new DialogActionListener() {
                                public void onExtraAction(Dialog dialog, int requestCode) {
                                }

                                public void onConfirm(Dialog dialog, int requestCode) {
                                    dialog.dismiss();
                                    signInButton.callOnClick();
                                }

                                public void onCancel(Dialog dialog, int requestCode) {
                                    dialog.dismiss();
                                }
                            });
                            loginDialog.setCancelable(false);
                            loginDialog.setMessage("가입된 정보가 없습니다.\n" + "회원가입을 진행하시겠습니까?");
                            loginDialog.setLayoutType(2);
                            loginDialog.setButtonTexts("회원가입", "취소", "");
                        } else {
                            if (TextUtils.equals("Y", resultObj.getString("pwdFailYn"))) {
                                showLoginFailDialog(message);
                                return;
                            }
                            loginDialog = new CustomDialog(NewMBILoginActivity.this, 0, dialogListener);
                            loginDialog.setMessage(message);
                            loginDialog.setLayoutType(1);
                        }
                    }
                    else{
                        message = resultObj.getString("RETURN_MSG");
                        if (idCheck) {
                            EventBus.getDefault().postSticky(new CodeLabel(7, ""));
                        }
                        // getString throws when pwdFailYn is absent; the catch then shows the same
                        // dialog with RETURN_MSG, because message was assigned just above.
                        if (TextUtils.equals("Y", resultObj.getString("pwdFailYn"))) {
                            showLoginFailDialog(message);
                            return;
                        }
                        loginDialog = new CustomDialog(NewMBILoginActivity.this, 0, dialogListener);
                        loginDialog.setMessage(message);
                        loginDialog.setLayoutType(1);
                    }
                }
                // Every path that reaches here has set loginDialog; the success and pwdFailYn
                // paths return earlier.
                loginDialog.show();
            } catch (JSONException e) {
                Logger.d(e.toString());
                CustomDialog loginDialog = new CustomDialog(NewMBILoginActivity.this, 0, dialogListener);
                loginDialog.setMessage(message);
                loginDialog.setLayoutType(1);
                loginDialog.show();
            }
        }
        @Override
        public void onError(String key, Object data) {
            if(progressDialog!=null)
                CustomDialog.dismissCurrent();
            // Request code 0 makes confirming run postLoginStateEvents through dialogListener.
            alertDialog.setRequestCode(0);
            alertDialog.setMessage(data.toString());
            alertDialog.setLayoutType(1);
            alertDialog.show();
        }
    };

    /**
     * alertDialog is created here, and onBackPressed, onError and the tab listener all use it, so
     * this must run before any of them. The priority order is a stored fingerprint login, then a
     * last login through PASS, then the ID/password page.
     */
    private void selectInitialTab() {
        alertDialog = new CustomDialog(this, 0, dialogListener);
        if (fingerLogin) {
            // Page 1 is the AuthFragment tab; "G" with an empty password makes the prompt's
            // success go through the token branch of requestLogin.
            viewPager.setCurrentItem(1);
            loginType = "G";
            startBiometricLogin(fingerId,"");
        } else if (LoginHelper.getCommonPref(this, "LAST_LOGIN_SPASS").equals("Y")) {
            viewPager.setCurrentItem(1);
            new PassAuthHelper(this,authCallback).startLoginAuth();
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    private void initTabs() {
        viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // The tab strip's first child is the LinearLayout of tabs, and setting a divider on it
        // draws separators between tabs.
        LinearLayout lnMenu = (LinearLayout) tabLayout.getChildAt(0);
        lnMenu.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable drawable = new GradientDrawable();
        // In #AARRGGBB form, the leading 66 is the alpha, so the divider is about 40 percent
        // opaque.
        drawable.setColor(Color.parseColor("#66f2f3f7"));
        drawable.setSize(1, 1);
        lnMenu.setDividerPadding(LoginHelper.dpToPx(NewMBILoginActivity.this, 21));
        lnMenu.setDividerDrawable(drawable);

        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager(), 0, tabLayout.getTabCount(), intent.getExtras());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps up to two pages on each side of the current one alive, so tab
        // fragments keep their input when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        // Paired with the tab listener below to keep pager and tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                try {
                    com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(NewMBILoginActivity.this);
                } catch (Exception e) { }
            }
        });

        ((LoginFragment) pagerAdapter.getItem(0)).setLoginCallback((id, password) -> loginWithIdPassword(id, password));
        ((AuthFragment) pagerAdapter.getItem(1)).setAuthListener(new AuthFragment.AuthListener() {
            @Override
            public void onSpassClick() {
                new PassAuthHelper(NewMBILoginActivity.this, authCallback).startLoginAuth();
            }
            @Override
            public void onBioAuth(String bioLoginType) {
                // bioLoginType becomes loginType. "F" first collects an ID and password in a popup,
                // whose result arrives as request code 1003; "G" uses the stored fingerId with the
                // token.
                loginType = bioLoginType;
                // "F" first asks for an ID and password in AuthBioPopupActivity, and
                // onActivityResult 1003 then starts the prompt.
                if (loginType.equals("F")) {
                    Intent intent = new Intent(NewMBILoginActivity.this, AuthBioPopupActivity.class);
                    startActivityForResult(intent, 1003);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                } else if (loginType.equals("G")) {
                    startBiometricLogin(fingerId,"");
                }
            }
            @Override
            public void onReleaseClick() {
                // Set before the confirm dialog; confirming code 6004 clears it again, while
                // cancelling leaves it true.
                fingerLogin = true;
                alertDialog.setRequestCode(6004);
                alertDialog.setMessage(getResources().getString(R.string.finger_logout_check));
                alertDialog.setLayoutType(2);
                alertDialog.show();
            }
        });
    }
    private void setUI() {
        findIdButton = findViewById(R.id.btn_find_id);
        findPwButton = findViewById(R.id.btn_find_pw);
        signInButton = findViewById(R.id.btn_sign_in);
        // Taps on the background reach clickListener so the keyboard can be hidden.
        rootView = findViewById(R.id.root_view);
        findIdButton.setOnClickListener(clickListener);
        findPwButton.setOnClickListener(clickListener);
        signInButton.setOnClickListener(clickListener);
        rootView.setOnClickListener(clickListener);
        ConstraintLayout footer = findViewById(R.id.footer);
        footer.findViewById(R.id.iv_security_1).setOnClickListener(clickListener);
        footer.findViewById(R.id.iv_security_2).setOnClickListener(clickListener);
        footer.findViewById(R.id.iv_security_4).setOnClickListener(clickListener);
        footer.findViewById(R.id.iv_security_5).setOnClickListener(clickListener);
        footer.findViewById(R.id.btn_private_terms).setOnClickListener(clickListener);
        footer.findViewById(R.id.btn_member_terms).setOnClickListener(clickListener);
        footer.findViewById(R.id.btn_patient_terms).setOnClickListener(clickListener);
    }

    /**
     * Replaces loginParams with a fresh map, so anything put into it earlier is dropped. Values
     * are read with getString, so an extra that is not a String is stored as null.
     */
    public void copyExtrasToParams() {
        loginParams = new HashMap<>();
        // extrasBundle is non-null here because onCreate falls back to
        // LoginHelper.buildLoginBundle.
        Set<String> keys = extrasBundle.keySet();
        for (String key : keys) {
            loginParams.put(key, extrasBundle.getString(key));
        }
    }

    /**
     * Sticky and MAIN_ORDERED, so events posted before registration are delivered on registering,
     * queued on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(CodeLabel event) {
        switch (event.getCode()) {
            case 1: {
                // Code 1 sets autoLogin and code 2 sets idCheck, each true only for label "Y";
                // other codes are only removed.
                autoLogin = event.getLabel().equals("Y");
                break;
            }
            case 2: {
                idCheck = event.getLabel().equals("Y");
                break;
            }
        }
        // Removing the sticky event stops it from being delivered again the next time this screen
        // registers.
        EventBus.getDefault().removeStickyEvent(event);
    }
    AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onDataReceived(String tag, String ci) {
            // Refreshes the fields like requestLogin, then sends LOGIN_GB "P" without changing
            // loginType.
            requestParams = new HashMap<>();
            copyExtrasToParams();
            loginParams.put("LOGIN_GB", "P");

            // This local map shadows the field, so the request carries only the CI.
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("CI", ci);

            progressDialog = new CustomDialog(NewMBILoginActivity.this, 0, null);
            progressDialog.setMessage("데이터 수신 중");
            progressDialog.enableProgress();
            progressDialog.showDialog(false);
            // Marks the response as a CI login for loginCallback: it records LAST_LOGIN_SPASS "Y"
            // and enables the sign-up offer on failure.
            spassLogin=true;
            NewMbiLoginCoroutine loginCorutine = new NewMbiLoginCoroutine("sso_lgn_001", loginCallback, NewMBILoginActivity.this);
            loginCorutine.setEnabled(false);
            loginCorutine.execute(loginParams, requestParams);
        }

        @Override
        public void onAuthResult(boolean isSuccess, boolean savedCert, String userName, String ci, String X509, boolean fidoRegi) {

        }

        @Override
        public void onPassUnavailable(String message, String tag) {

        }
        @Override
        public void onCiMatched(String tag) {

        }
        @Override
        public void onMessage(String jsonMessage) {
            Logger.d(jsonMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before any content is set, so the window is secured from its first frame.
        WindowSecurity.enableSecureWindow(this);

        intent = getIntent();
        // Without BUNDLE (WebAUTHActivity passes none) the one LoginHelper builds is used.
        extrasBundle = intent.getBundleExtra("BUNDLE");
        // The fallback keeps extrasBundle non-null for the URL reads below and for
        // copyExtrasToParams.
        if (extrasBundle == null) extrasBundle = LoginHelper.buildLoginBundle(this);
        fingerLogin = intent.getBooleanExtra("FINGER", false);
        fingerId = intent.getStringExtra("FINGER_ID");
        tokenId = intent.getStringExtra("TOKEN_ID");
        intent.getStringExtra("IDCHECK");
        idSearchUrl = extrasBundle.getString("ID_SEARCH");
        pwSearchUrl = extrasBundle.getString("PW_SEARCH");
        memberJoinUrl = extrasBundle.getString("MEMBER_JOIN");
        // May be null when the extra is missing; it is still passed back on success.
        afterHClass = intent.getStringExtra("afterHClass");
        headerJson = new JSONObject();
        try {

            // JSONObject.put skips a null value and throws only for invalid numbers, so missing
            // extras just leave keys out.
            headerJson.put("DEVICE_ID", extrasBundle.getString("DEVICE_ID"));
            headerJson.put("TOKEN_ID", extrasBundle.getString("WEB_TOKEN_ID"));
            headerJson.put("APPL_PKG_NM", extrasBundle.getString("APPL_PKG_NM"));
        } catch (Exception e) { Logger.d(e.toString()); }
        loginType = "D";

        ViewGroup group = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.new_mbi_login, null);
        TypefaceUtil.applyTypeface(group);
        setContentView(group);
        // Registered before the tabs are built, so pending sticky CodeLabel events set idCheck and
        // autoLogin early.
        EventBus.getDefault().register(this);
        setUI();
        initTabs();
        // Must follow initTabs because it uses viewPager and creates alertDialog for later
        // callbacks.
        selectInitialTab();
        // Reset after selectInitialTab; a CI flow started there sets it to true only later, in
        // onDataReceived.
        spassLogin=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a redirect URL whose error query parameter is "200" triggers a login; any other
        // intent is ignored.
        String url = intent.getStringExtra("EXTRA_URL");
        if (TextUtils.isEmpty(url))
            return;
        // For example "...?error=200&MST_ID=abc&PASS=x" logs in as "abc"; getQueryParameter
        // decodes the ID, and URLEncoder encodes it again.
        Uri uri = Uri.parse(url);
        if (TextUtils.equals("200", uri.getQueryParameter("error"))) {
            try {
                copyExtrasToParams();
                // Uses whatever loginType is current, with no progress dialog and without changing
                // spassLogin.
                loginParams.put("LOGIN_GB", loginType);

                Map<String, Object> requestParams = new HashMap<>();
                requestParams.put("USER_ID", URLEncoder.encode(uri.getQueryParameter("MST_ID"), "utf-8"));
                requestParams.put("USER_PW", uri.getQueryParameter("PASS"));

                NewMbiLoginCoroutine loginCorutine = new NewMbiLoginCoroutine("sso_lgn_001", loginCallback, NewMBILoginActivity.this);
                loginCorutine.setEnabled(false);
                loginCorutine.execute(loginParams, requestParams);
            } catch (UnsupportedEncodingException e) {
                Logger.d(e.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        // The screen view is logged before the superclass resume runs.
        LoginHelper.logScreenView(this, getClass().getSimpleName());
        super.onResume();
    }

}
