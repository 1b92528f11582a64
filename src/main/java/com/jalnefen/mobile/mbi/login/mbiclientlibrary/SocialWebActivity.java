package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.util.AppWebChromeClient;
import com.jalnefen.mobile.mbi.util.WebViewUrlClient;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.MenuActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialWebActivity extends androidx.appcompat.app.AppCompatActivity {
    private HeaderLayout headerLayout;
    public WebView webView;
    private WebSettings webSettings;
    private String url;
    private HashMap<String, String> extraHeaders;
    /**
     * The launching intent is reused as the result intent, so its original extras go back to the
     * caller along with SOCIAL_LOGIN_DATA.
     */
    private Intent intent;
    private String header;
    /**
     * Comes from the TYPE extra. Null or empty means a plain result with no login data, WEB_LOGIN
     * means finish once a value mentions login, and any other value is stored as LOGIN_TYPE and
     * TOKEN_ID.
     */
    private String loginType;
    private AppWebChromeClient chromeClient;
    private LinearLayout progressLayout;

    /**
     * Opens the menu screen with an empty Name extra and a slide transition. Both the gfAppMenu
     * command and the script call showMenu() use it.
     */
    public void openMenu() {
        Intent intent = new Intent(SocialWebActivity.this, MenuActivity.class);
        intent.putExtra("Name", "");
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked: any child activity that returns 1 makes the current
        // page reload, whatever the request code.
        switch (resultCode) {
            case 1:
                webView.reload();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows page-specific rules before falling back to history. Some pages close the
        // screen. The card-open steps move back one fixed step (02 to 01, 01 to the first page)
        // and clear history, so back keeps walking that chain rather than the WebView's own
        // history.
        if (webView.canGoBack()) {
            if (webView.getUrl().contains("sboard.do")) {
                // Leaving from the board page reports RESULT_OK; the other finishes here set no
                // result.
                setResult(RESULT_OK);
                finish();
            } else if (webView.getUrl().contains("checkplus.cb?m=auth_main")) {
                finish();
            } else if (webView.getUrl().contains("cert.cardcert.co.kr/auth")) {
                finish();
            } else if (webView.getUrl().contains("/apphome/opencard/openCard02.do")) {
                webView.loadUrl("https://www.clinic.example/apphome/opencard/openCard01.do");
                webView.clearHistory();
            } else if (webView.getUrl().contains("/apphome/opencard/openCard01.do")) {
                webView.loadUrl("https://www.clinic.example/apphome/opencard/openCard.do");
                webView.clearHistory();
            } else if (webView.getUrl().contains("/apphome/opencard/openCard.do")) {
                finish();
            } else {
                webView.goBack();
            }
        } else {
            // With no history left, the screen closes.
            finish();
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_layout);
        progressLayout = findViewById(R.id.progressLinear);
        progressLayout.setVisibility(View.GONE);
        WindowSecurity.enableSecureWindow(this);
        intent = getIntent();
        // SOCIAL is the page to open, while TYPE and HEADER drive the login result and the request
        // header.
        url = intent.getStringExtra("SOCIAL");
        loginType = intent.getStringExtra("TYPE");
        header = intent.getStringExtra("HEADER");
        headerLayout = findViewById(R.id.header);

        // setUI() must run before the lines below because it assigns webView.
        setUI();
        try {
            // WebView timers are process-wide, so this resumes them before loading. Any exception
            // is swallowed so the page still loads.
            webView.resumeTimers();
        } catch (Exception e) {

        }
        extraHeaders = new HashMap<>();
        // The HEADER extra is sent as a request header named param with this first load only.
        extraHeaders.put("param", header);
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view keyed by the start URL, not by the page currently shown.
        LoginHelper.logScreenView(this, url);
    }

    @SuppressLint("NewApi")
    protected void setUI() {
        // The header colour is fixed, and the header is hidden when no TITLE extra is given.
        String bgColor = "#384464";
        headerLayout.setBackGroudColor(bgColor);
        String title = getIntent().getStringExtra("TITLE");

        if (TextUtils.isEmpty(title)) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setTitle(title);
        }

        webView = findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this WebView's layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Wide viewport, overview mode and an initial scale of 1 together open the page zoomed out
        // to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webView.setInitialScale(1);

        JsInterface jInterface = new JsInterface(getApplicationContext());
        // Page scripts reach JsInterface as window.android.
        webView.addJavascriptInterface(jInterface, "android");
        chromeClient = new AppWebChromeClient(this) {
            @Override
            public void onCloseWindow(WebView window) {
                // Closing a window on a chat page or one specific host finishes this activity;
                // other closes use AppWebChromeClient's handling.
                if (window.getUrl().contains("chatbot") || window.getUrl().contains("203.0.113.74")) {
                    finish();
                } else {
                    super.onCloseWindow(window);
                }
            }
        };
        webView.setWebChromeClient(chromeClient);
        // loginCallback is a field initialiser, so it is already set when onCreate() reaches this
        // line.
        webView.setWebViewClient(new SocialWebViewClient(this, loginCallback, header));
    }

    /**
     * Receives the login outcome from the URL client. Both callbacks first dismiss the chrome
     * client's progress, then set a result on the reused launch intent and finish. The exceptions
     * are WEB_LOGIN values that don't mention login and values with a null key, which leave the
     * screen open.
     */
    public ValueListener loginCallback = new ValueListener() {
        @Override
        public void onError(String key, Object message) {
            chromeClient.dismissProgress();
            // Without a login type, the activity finishes with no explicit result, so the caller
            // sees RESULT_CANCELED.
            if (loginType != null && !loginType.equals("")) {
                intent.putExtra("SOCIAL_LOGIN_DATA", message.toString());
                setResult(RESULT_CANCELED, intent);
            }
            finish();
        }

        @Override
        public void onValue(String key, Object data) {
            chromeClient.dismissProgress();
            if (loginType != null && !loginType.equals("")) {
                try {
                    if (loginType.equals("WEB_LOGIN")) {
                        // Example: data text containing login finishes with RESULT_OK and no added
                        // data. Other WEB_LOGIN values are ignored and the page stays.
                        if (data.toString().contains("login")) {
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        return;
                    }
                    // A null key means the value is ignored and the screen stays open.
                    if (key == null)
                        return;

                    // Example: data {"ID":"i","NAME":"n","PHOTO":"p","SOCIAL_GB":"g"} with TYPE K
                    // becomes that object plus LOGIN_TYPE K, TOKEN_ID K, ID_CHECK and AUTO_LOGIN
                    // false, userInfo {ATCH_FILE_PATH p, USER_NM n, socialId i, loginGb g} and
                    // inpat {inpatient N}.
                    JSONObject jsonObj = new JSONObject(data.toString());
                    jsonObj.put("LOGIN_TYPE", loginType);
                    jsonObj.put("ID_CHECK", false);
                    jsonObj.put("AUTO_LOGIN", false);
                    jsonObj.put("TOKEN_ID", loginType);
                    JSONObject info = new JSONObject();
                    // getString throws if PHOTO, NAME, ID or SOCIAL_GB is missing, which sends the
                    // raw data back through the catch below.
                    info.put("ATCH_FILE_PATH", jsonObj.getString("PHOTO"));
                    info.put("USER_NM", jsonObj.getString("NAME"));
                    info.put("socialId", jsonObj.getString("ID"));
                    info.put("loginGb", jsonObj.getString("SOCIAL_GB"));
                    jsonObj.put("userInfo", info);
                    JSONObject inpat = new JSONObject();
                    inpat.put("inpatient", "N");
                    jsonObj.put("inpat", inpat);
                    intent.putExtra("SOCIAL_LOGIN_DATA", jsonObj.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    Logger.d(e.toString());
                    intent.putExtra("SOCIAL_LOGIN_DATA", data.toString());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            } else {
                // With no login type, any value just closes the screen with RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    class SocialWebViewClient extends WebViewUrlClient {
        SocialWebViewClient(Context context, ValueListener callback, String headerData) {
            super(context, callback, headerData);
        }

        /**
         * Close action of the header shown on the certification main page: it returns to card step
         * 02 and hides the header.
         */
        private void resetCardPage() {
            webView.loadUrl("https://www.clinic.example/apphome/opencard/openCard02.do");
            headerLayout.setVisibility(View.GONE);
        }

        private void hideProgress() {
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean handleUrl(WebView view, String url) {
            // The cancel prefix is tested before the general auth prefix because it also starts
            // with it. The main page adds the header and close button only when the header is
            // hidden, so repeated loads don't reset it.
            if (url != null && url.startsWith("https://cert.cardcert.co.kr/gauth/main")) {
                if (headerLayout.getVisibility() == View.GONE) {
                    headerLayout.setTitle("오픈카드");
                    headerLayout.setVisibility(View.VISIBLE);
                    headerLayout.setCloseBut(
                            () -> resetCardPage());
                }
            } else if (url != null && url.startsWith("https://cert.cardcert.co.kr/auth/cancel")) {
                webView.loadUrl("https://www.clinic.example/apphome/opencard/openCard02.do");
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    headerLayout.setVisibility(View.GONE);
                }
                // Cancel is handled fully here: card step 02 replaces the certification page and
                // the URL client never sees it.
                return true;
            } else if (url != null && url.startsWith("https://cert.cardcert.co.kr/auth/")) {
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    headerLayout.setVisibility(View.GONE);
                }
            }
            if (url != null && url.startsWith("smc://")) {
                Intent intent;
                if (url.indexOf("gfWebViewHide") > 0) {
                    progressLayout.setVisibility(View.GONE);
                    return true;
                } else if (url.indexOf("gfWebViewShow") > 0) {
                    // The shown progress hides itself after 10 seconds even if gfWebViewHide never
                    // arrives.
                    progressLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(
                            () -> hideProgress(),
                            10 * 1000);
                    return true;
                } else if (url.indexOf("gfWebViewLoad") > 0) {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    // Brings an existing MainActivity to the front instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                    return true;

                } else if (url.indexOf("gfLayerProcCnt") > 0) {
                    String mode = url.substring(url.indexOf("?") + 1);
                    if (mode.equals("1")) {
                        WebView webView = SocialWebActivity.this.webView;
                        if (webView != null) {
                            webView.reload();
                        }
                    } else if (mode.equals("2")) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                    }
                    return true;
                } else if (url.indexOf("gfAppMenu") > 0) {
                    openMenu();
                    return true;
                } else if (url.indexOf("gfHistoryGoBack") > 0) {
                    onBackPressed();
                    return true;
                } else if (url.indexOf("gfHome") > 0) {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    // Clears activities above an existing MainActivity and reuses that instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } else if (url.indexOf("gfEnd") > 0) {
                    // Exit confirmation: confirm closes every activity of this task's affinity and
                    // ends the process, while cancel only closes the dialog.
                    CustomDialog dialog = new CustomDialog(SocialWebActivity.this, 1,
                            new DialogActionListener() {
                                @Override
                                public void onExtraAction(Dialog dialog, int resultCode) {
                                }

                                @Override
                                public void onConfirm(Dialog dialog, int resultCode) {
                                    dialog.dismiss();
                                    androidx.core.app.ActivityCompat.finishAffinity(SocialWebActivity.this);
                                    System.exit(0);
                                }

                                @Override
                                public void onCancel(Dialog dialog, int resultCode) {
                                    dialog.dismiss();
                                }
                            });
                    String message = null;
                    // The message depends on login state. With auto-login on, it says the login is
                    // kept; otherwise it warns of logout only when a TOKEN_ID is stored.
                    boolean autoLogin = LoginHelper.getBooleanPref(SocialWebActivity.this, "AUTO_LOGIN", false);
                    if (!autoLogin) {
                        if (!LoginHelper.getPref(SocialWebActivity.this, "TOKEN_ID").equals("")) {
                            message = "앱을 종료하시겠습니까?\n(로그아웃 됩니다.)";
                        } else {
                            message = "앱을 종료하시겠습니까?";
                        }
                    } else {
                        message = "앱을 종료하시겠습니까?\n(앱 종료시에도 로그인이 유지됩니다.)";
                    }
                    dialog.setMessage(message);
                    // Layout type 2 shows footerLayout1, and the null third text keeps the
                    // layout's own label.
                    dialog.setLayoutType(2);
                    dialog.setButtonTexts("확인", "취소", null);
                    dialog.show();
                    return true;
                } else if (url.indexOf("login") > 0) {
                    // Any other command containing login opens the login screen and passes the
                    // full command URL as EXTRA_URL.
                    intent = new Intent(getApplicationContext(), NewMBILoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("EXTRA_URL", url);
                    startActivity(intent);
                    finish();
                    return true;
                }

            }
            // Non-command URLs and unmatched commands go to WebViewUrlClient, and this method
            // reports every URL as handled.
            super.handleUrl(view, url);
            return true;
        }
    }

    /**
     * Page scripts call these methods as window.android. It is built with the application context,
     * so a toast doesn't hold a reference to this activity.
     */
    private class JsInterface {
        Context context;

        JsInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void showToast(String mesage) {
            Toast.makeText(context, mesage, Toast.LENGTH_SHORT).show();
        }

        @android.webkit.JavascriptInterface
        public void showMenu() {
            openMenu();
        }

        @android.webkit.JavascriptInterface
        public void windowClose() {
            finish();
        }
    }
}
