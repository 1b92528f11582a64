package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnefen.mobile.mbi.util.AppWebChromeClient;
import com.jalnefen.mobile.mbi.util.WebViewUrlClient;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.MenuActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import java.util.HashMap;

public class CallViewActivity extends AppCompatActivity {
    public WebView webView;
    private String url, header;
    private WebSettings webSettings;
    private AppWebChromeClient chromeClient;
    private Intent intent;
    private ImageView closeButton;
    private LinearLayout overlayLayout;
    private HashMap<String, String> urlParams;

    class CallWebViewClient extends WebViewUrlClient {
        CallWebViewClient(Context context, ValueListener listener, String referer) {
            super(context, listener, referer);
        }

        private void hideOverlay() {
            overlayLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean handleUrl(WebView view, String url) {
            Intent intent;

            if (url != null && url.startsWith("smc://")) {
                // Keywords are matched as substrings anywhere in the URL, in this order, so a URL
                // that contains both gfWebViewHide and gfHome takes the hide branch.
                if (url.indexOf("gfWebViewHide") > 0) {
                    overlayLayout.setVisibility(View.GONE);
                    return true;
                } else if (url.indexOf("gfWebViewShow") > 0) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    // Shows the progress overlay and schedules it to hide again after 10000 ms, so
                    // it clears even if the page never sends gfWebViewHide.
                    new Handler().postDelayed(() -> hideOverlay(), 10000);
                    return true;
                } else if (url.indexOf("gfWebViewLoad") > 0) {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                    // creating a new one, and this screen then finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                    return true;
                } else {
                    int queryStart = url.indexOf("?");
                    if (url.indexOf("gfLayerProcCnt") > 0) {
                        String gfVal = url.substring(queryStart + 1);
                        if (gfVal.equals("1")) {
                            if (webView != null)
                                webView.reload();
                            return true;
                        } else if (gfVal.equals("2")) {
                            if (webView.canGoBack())
                                webView.goBack();
                            else
                                finish();
                            return true;
                        } else
                            return true;

                    } else if (url.indexOf("gfHistoryGoBack") > 0) {
                        onBackPressed();
                        return true;
                    } else if (url.indexOf("gfHome") > 0) {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                        // MainActivity and delivers the intent to it rather than recreating it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();

                        return true;
                    } else if (url.indexOf("login") > 0) {
                        intent = new Intent(getApplicationContext(), NewMBILoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("EXTRA_URL", url);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                }
            } else if (url.contains("/home/member/protect.do")) {
                webView.loadUrl("https://www.clinic.example/m/member/protect.do");
                return true;
            }

            // The return value of super.handleUrl is discarded; this method always reports the URL
            // as handled.
            super.handleUrl(view, url);
            return true;
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result code of 1 (RESULT_FIRST_USER) from a started activity reloads the current page;
        // RESULT_OK (-1) and RESULT_CANCELED (0) do not.
        if (resultCode == 1) {
            webView.reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity only when the WebView has no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cv_broadcns_act_main_form);

        WindowSecurity.enableSecureWindow(this);

        intent = getIntent();

        url = intent.getStringExtra("SOCIAL");
        String type = intent.getStringExtra("TYPE");

        header = intent.getStringExtra("HEADER");

        HeaderLayout headerLayout = findViewById(R.id.header);

        // setUI assigns webView, so it must come before resumeTimers and loadUrl.
        setUI();

        try {
            // resumeTimers resumes JavaScript timers for every WebView in the process, undoing any
            // earlier pauseTimers call; any exception it throws is ignored.
            webView.resumeTimers();
        } catch (Exception e) {
        }

        urlParams = new HashMap<>();

        // loadUrl(url, map) sends each entry as an extra HTTP header on this first request only,
        // so later navigations do not carry param.
        urlParams.put("param", header);

        webView.loadUrl(url, urlParams);
    }

    @Override
    protected void onResume() {
        // Logs the URL from the intent, not the page currently shown.
        LoginHelper.logScreenView(this, url);

        super.onResume();

    }


    private class JsInterface {
        Context context;

        JsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showMenu() {
            startActivity(new Intent(CallViewActivity.this, MenuActivity.class));
        }

        @JavascriptInterface
        public void windowClose() {
            finish();
        }
    }

    @SuppressLint("NewApi")
    protected void setUI() {
        closeButton = findViewById(com.melvilia.scanner.R.id.btn_close);
        closeButton.setOnClickListener((view) -> onCloseClick(view));

        webView = findViewById(R.id.webView);
        overlayLayout = findViewById(R.id.progressLinear);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Wide viewport, overview mode and an initial scale of 1 let the page's viewport settings
        // decide the width, and the page starts zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The WebView does not save form data typed into pages.
        webSettings.setSaveFormData(false);

        webView.setInitialScale(1);

        JsInterface jsInterface = new JsInterface(getApplicationContext());
        webView.addJavascriptInterface(jsInterface, "android");

        // A page calling window.close() finishes this activity; onCreateWindow only delegates to
        // AppWebChromeClient.
        chromeClient = new AppWebChromeClient(this) {
            @Override
            public void onCloseWindow(WebView window) {
                finish();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };

        webView.setWebChromeClient(chromeClient);
        // The HEADER extra also serves as the referer for the URL client, and no value listener is
        // passed.
        webView.setWebViewClient(new CallWebViewClient(this, null, header));
    }

}
