/*
 * Routes every URL a hosted WebView tries to open. Both shouldOverrideUrlLoading overloads call
 * handleUrl. It builds a JSON header string once, then matches the URL by scheme and substring in
 * a fixed order. Each match either passes the URL to the ValueListener, starts another activity or
 * external app, finishes the current activity, or lets the WebView load it. The WebView passed in
 * is remembered so authCallback can later load pages or JavaScript into it. onPageFinished creates
 * the PassAuthHelper on the account-creation step-2 page, closes the loading dialog and carries
 * out a history clear requested through requestClearHistory.
 */
package com.jalnefen.mobile.mbi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.UserMainActivity;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All routing decisions live in handleUrl. The header string, the pending history clear and the
 * auth helper are kept per instance. Only firstPageLoad is shared across instances.
 */
public class WebViewUrlClient extends WebViewClient {

    private Context context;
    private ValueListener listener;
    /**
     * JSON string with DEVICE_ID, TOKEN_ID and APPL_PKG_NM. It comes from the three-argument
     * constructor, or is built on the first handleUrl call. It is then passed as the HEADER extra
     * to activities started from here.
     */
    private String headerJson;
    /**
     * When non-null, onPageFinished and onReceivedError dismiss the current CustomDialog and reset
     * this field to null.
     */
    private CustomDialog loadingDialog;
    /**
     * Set by requestClearHistory and consumed by the next onPageFinished. Clearing after the new
     * page has finished leaves that page as the only history entry.
     */
    private boolean clearHistoryPending = false;
    private PassAuthHelper spassSession = null;

    /**
     * Static, so it is shared by every instance for the life of the process. Only the first page
     * finished by any instance triggers the WebActivity pause/resume refresh.
     */
    public static boolean firstPageLoad = true;

    private Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    /**
     * Receives results from PassAuthHelper. Only onPassUnavailable and onAuthResult do anything;
     * the other callbacks are empty.
     */
    private final AuthCallback authCallback = new AuthCallback() {

        @Override
        public void onCiMatched(String tag) {
        }

        @Override
        public void onMessage(String msg) {
        }

        @Override
        public void onPassUnavailable(String message, String tag) {
            com.orhanobut.logger.Logger.d(message);
        }

        @Override
        public void onAuthResult(boolean isApp, boolean isSuccess, String prefillInfoEnc, String ci, String param, boolean isMemberYN) {
            // Starts as an empty object so the later puts still work when param is not valid JSON.
            // A parse failure is only printed.
            JSONObject paramObj = new JSONObject();

            try {
                paramObj = new JSONObject(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Escapes only '&' to %26 and '+' to %2B, so "a+b&c" becomes "a%2Bb%26c". All other
            // characters pass through unchanged.
            String ciEncoding = ci.replaceAll("&", "%26").replaceAll("[+]", "%2B");
            String url;
            // Three outcomes. isApp goes to step 4 with mode=app, plus inActiveYn=Y when
            // isMemberYN. A successful non-app result goes to step 2 with mode=createMap and
            // prefillInfoEnc. A failed non-app result only calls the page's gfAppSPassFail('N')
            // and returns.
            if(isApp){
                try {
                    paramObj.put("mode", "app");
                    if (isMemberYN)
                        paramObj.put("inActiveYn", "Y");
                } catch (JSONException e) {
                    com.orhanobut.logger.Logger.d(e.toString());
                }
                url = "https://www.medical-center.example" + "/home/create/createAccountStep4.do";
            } else {
                if(isSuccess) {
                    try {
                        paramObj.put("mode", "createMap");
                        paramObj.put("prefillInfoEnc", prefillInfoEnc);
                    } catch (JSONException e) {
                        com.orhanobut.logger.Logger.d(e.toString());
                    }
                    url = "https://www.medical-center.example" + "/home/create/createAccountStep2.do";
                } else {
                    // webView is the view most recently seen by handleUrl or onPageFinished.
                    webView.loadUrl("javascript:gfAppSPassFail('N')");
                    return;
                }
            }
            try {
                paramObj.put("ci", ciEncoding);
            } catch (JSONException e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
            // The whole parameter object travels as one "param" HTTP header on the request, not in
            // the query string.
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("param", paramObj.toString());

            webView.loadUrl(url, extraHeaders);

            // Shown for both the step-2 and step-4 paths, never for the failure path, which has
            // already returned.
            LoginHelper.showMessage(context, context.getResources().getString(R.string.spass_auth_success));

        }

        @Override
        public void onDataReceived(String requestCid, String receivedData) {

        }
    };
    private WebView webView;

    /**
     * headerJson stays null, so handleUrl builds it from the device on first use.
     */
    public WebViewUrlClient(Context context, ValueListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public WebViewUrlClient(Context context, ValueListener listener, String headerJson) {
        this.context = context;
        this.listener = listener;
        this.headerJson = headerJson;
    }

    /**
     * Only sets the flag; the actual clearHistory runs in the next onPageFinished.
     */
    public void requestClearHistory() {
        clearHistoryPending = true;
    }

    /**
     * Returns true when the URL was dealt with here. Branches are tested top to bottom and the
     * first match wins, so reordering changes routing. For example, a URL containing both
     * main/index.do and inquireReservation.do goes to MainActivity.
     */
    public boolean handleUrl(WebView view, String url) {

        com.orhanobut.logger.Logger.e(url);

        // Remembered so authCallback, which runs outside this call, can load URLs into the same
        // view.
        webView = view;

        // 헤더정보가 없으면 생성하자!
        if(headerJson == null) {
            // Built once per instance. If a JSONException occurs, headerJson stays null and the
            // next call tries again.
            JSONObject header = new JSONObject();
            try {
                String deviceId= Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String tokenId= LoginHelper.getPref(view.getContext(), "TOKEN_ID");

                header.put("DEVICE_ID",deviceId);
                header.put("TOKEN_ID",tokenId);
                header.put("APPL_PKG_NM",view.getContext().getPackageName());
                headerJson = header.toString();
            } catch (JSONException e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
        }


        // The "call" preference is only read and logged. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call.
        if (url.startsWith("tel:")) //전화걸기
        {
            SharedPreferences pref = null;
            pref = context.getSharedPreferences("SMCCOMMPref", Context.MODE_PRIVATE );
            boolean istokenUse = pref.getBoolean("call",false);
            com.orhanobut.logger.Logger.t("").d("SMCCOMMPref = " + istokenUse);

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("socialmbi:")) {

            try {
                // Decoded before splitting, so encoded "|" or "=" characters in the URL also act
                // as separators.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
            // Pieces are split on "||" and then on "=", and only pieces with exactly one "=" are
            // kept. For example, "socialmbi:a=1||b=2" yields the keys "socialmbi:a"→"1" and
            // "b"→"2". A value that itself contains "=" is dropped.
            String[] args = url.substring(url.indexOf("socialmbi:")).split("\\|\\|");
            JSONObject argobj = new JSONObject();
            try {
                for (int i = 0; i < args.length; i++) {
                    String[] arg = args[i].split("=");
                    if (arg.length == 2)

                        argobj.put(arg[0], arg[1]);
                }
            } catch (JSONException e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
            listener.onValue("social", argobj.toString());
            return true;

        } else if (url.startsWith("socialout:")) {
            // Uses the same "social" key as the socialmbi branch, but with an empty string as the
            // value.
            listener.onValue("social", "");
            return true;

        } else if (!url.startsWith("app:") && !url.contains("member/login.do") && !url.startsWith("smc://")) {
            // 실행가능 여부 확인 및 컨텐츠 여부 확인
            if (url.contains("contentDetail.do") || url.contains("contenView.do")) {

                // Content pages carrying CONT_ID go to the listener under "hybrid". Without
                // CONT_ID, the WebView loads them itself.
                if (url.contains("CONT_ID=")) {
                    // 하이브리드로 변경
                    listener.onValue("hybrid", url);
                    return true;
                } else {
                    view.loadUrl(url);
                    return false;

                }

            } else if(Uri.parse(url).getScheme().equals("market")) { // google play
                //플레이 스토어로 직접 연결
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // market: URLs are opened through ACTION_VIEW instead of in the WebView.
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;

            } else if (Uri.parse(url).getScheme().equals("intent")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Restricted before any launch, so an explicit component or selector in the
                    // URI cannot be used.
                    restrictToBrowsable(intent);
                    //앱존재 안할시 마켓 이동
                    if (context.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        context.startActivity(intent);
                    } else {
                        //플레이 마켓으로 이동
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        context.startActivity(marketLaunch);
                    }
                } catch (Exception e) {
                    com.orhanobut.logger.Logger.d(e.toString());
                    return clearHistoryPending;
                }
                return true;

            } else if(Uri.parse(url).getScheme().equals("sms")) {
                // sms: links are opened through ACTION_VIEW, like market: links.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;

            } else if (url.contains("main/index.do")) {
                // 메인으로 돌아가자!
                Intent intent = new Intent(view.getContext(), MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the
                // activities above it. This activity is then finished too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
                ((Activity) view.getContext()).finish();

                return true;

            } else if (url.contains("inquireReservation.do")) {
                // 예약조회 하이브리드
                listener.onValue("inquireReservation",url);
                return true;
            } else if (url.contains("reservation_step0.do")) {
                // 예약하기 맨 앞으로 하이브리드
                url = url.substring(0, url.lastIndexOf("/") + 1);
                listener.onValue(null,url + "reservation.do");
                return true;

            } else if (url.contains("protect.do")) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);

                return true;

            } else if (url.contains("memberJoinStep2_0.do?userType=")) {
                ((Activity) context).setResult(1);
                ((Activity) context).finish();
                // finish only requests closing, so the view still accepts this loadUrl call.
                view.loadUrl(url);
                return true;

            } else if (url.contains("14PjoinPlusPersist.do")) {

                ((Activity) context).setResult(1);
                ((Activity) context).finish();
                return true;
            } else if (url.contains("14PjoinIpinPersist.do")) {
                ((Activity) context).setResult(1);
                ((Activity) context).finish();
                return true;
            } else if (url.contains("14PjoinPlus")) {

                // 14PjoinPlusPersist.do also contains 14PjoinPlus, so the persist check must come
                // first; otherwise it would open SocialWebActivity instead of finishing. The same
                // holds for the Ipin pair.
                Intent intent = new Intent(context, SocialWebActivity.class);
                intent.putExtra("SOCIAL", url);
                intent.putExtra("TYPE", "WEB_LOGIN");
                intent.putExtra("HEADER", headerJson);
                ((Activity) context).startActivityForResult(intent, 1);
                return true;
            } else if (url.contains("14PjoinIpin")) {
                Intent intent = new Intent(context, SocialWebActivity.class);
                intent.putExtra("SOCIAL", url);
                intent.putExtra("TYPE", "WEB_LOGIN");
                intent.putExtra("HEADER", headerJson);
                ((Activity) context).startActivityForResult(intent, 1);
                return true;
            } else if(url.contains("myReserve.do")){
                // The full URL travels as the HClass extra, alongside the header string, and the
                // result is awaited with request code 1.
                Intent intent = new Intent(context, UserMainActivity.class);
                intent.putExtra("HClass", url);
                intent.putExtra("HEADER", headerJson);
                ((Activity) context).startActivityForResult(intent, 1);
                return true;

            } else if (url.startsWith("intent://")) { // 인트랜트 스킴 생슨일경우
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        restrictToBrowsable(intent);
                        view.getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    com.orhanobut.logger.Logger.d(e.toString());
                } catch (ActivityNotFoundException e) { //앱이 깔려있지 않아 실행시키지 못하면 구글마켓으로 이동시키는 코드
                    String packagename = intent.getPackage();
                    if (!packagename.equals("")) {
                        // When no activity can take the intent, this falls back to the web store
                        // page for its package.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
                    }
                }
                return true;

            } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://detail?id=")) {  //구글 마켓으로 보내는 경우
                Uri uri = Uri.parse(url);
                // Only the id query parameter is reused; any other parameters in the link are lost
                // when the store URL is rebuilt.
                String id = uri.getQueryParameter("id");
                if (id != null && !id.equals("")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
                return true;
            } else {
                // Any remaining http or other URL is loaded by the WebView itself.
                view.loadUrl(url);
                return false;
            }
        }

        if (url.startsWith("smc://gfSPassChk")) {
            if(spassSession.checkPassAvailable()){
                spassSession.startJoinAuth();
            }
            return true;
        } else if (url.startsWith("smc://login")) {
            // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a new
            // one. The full URL goes along as EXTRA_URL.
            Intent intent = new Intent(context, NewMBILoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("EXTRA_URL", url);
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("smc://gfLeaveMember")) {
            // The success and error callbacks both log out and finish when the key starts with
            // LOGOUT, so the user ends up logged out either way.
            LoginHelper.leaveMember(view.getContext(), new ValueListener() {
                @Override
                public void onValue(String key, Object value) {
                    if(key.startsWith("LOGOUT")) {
                        LoginHelper.logout(view.getContext());
                        ((Activity) view.getContext()).finish();
                    }
                }
                @Override
                public void onError(String key, Object message) {
                    if(key.startsWith("LOGOUT")) {
                        LoginHelper.logout(view.getContext());
                        ((Activity) view.getContext()).finish();
                    }
                }
            });
            return true;

        } else {
            if (url.indexOf("smc://gfHome") >= 0) {
                Intent intent = new Intent(view.getContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(intent);
                ((Activity) view.getContext()).finish();
                return true;
            }

            String target = url;
            if (url.startsWith("smc://")) {
                target = url + "find&login";
            }
            if(url.startsWith("app://")) {
                target = url.substring(6);
            }
            listener.onValue(null, target);
            return (!url.startsWith("app://social"));
        }
    }


    /**
     * Adds CATEGORY_BROWSABLE and clears any explicit component and selector. The intent can then
     * resolve only to activities that declare the browsable category.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Newer WebViews call this overload; it shares handleUrl with the String overload so both
     * route links the same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        return handleUrl(view, request.getUrl().toString());

    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The String overload is the older, deprecated entry point and gets identical routing.
        return handleUrl(view, url);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView = view;
        // This page is the only place where the auth helper is created.
        if(url.contains("/home/create/createAccountStep2.do")){

               // A new helper replaces the old one each time this page finishes loading.
               spassSession = new PassAuthHelper(context,authCallback);

            if(spassSession.checkPassAvailable()) {
                // Tells the page the feature is usable by calling its gfAppConnAjax('Y') function.
                view.loadUrl("javascript:gfAppConnAjax('Y')");
            }

        }
        if(firstPageLoad) {
            firstPageLoad = false;

            //화면 리프레쉬
            try {
                // Calls the activity's onPause and onResume directly, once per process. An
                // IllegalStateException from either call is logged and ignored.
                if(view.getContext() instanceof WebActivity) {
                    ((WebActivity) view.getContext()).onPause();
                    ((WebActivity) view.getContext()).onResume();
                }
            } catch (IllegalStateException e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
        }

        if (loadingDialog != null) {
            CustomDialog.dismissCurrent();
            loadingDialog = null;
        }

        // The flag is reset first, so the clear happens for one finished page only.
        if (clearHistoryPending) {
            clearHistoryPending = false;
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // A failed load closes the loading dialog the same way a finished page does.
        if (loadingDialog != null) {
            CustomDialog.dismissCurrent();
            loadingDialog = null;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        final StringBuffer strMessage=new StringBuffer();

        com.orhanobut.logger.Logger.t("sslerror").d("sslerror="+error.toString() +"////"+ "sslerror="+error.getPrimaryError());
        switch(error.getPrimaryError()){
            case android.net.http.SslError.SSL_NOTYETVALID://0
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.3\n");
                break;
            case android.net.http.SslError.SSL_EXPIRED://1

                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.1\n");
                break;
            case android.net.http.SslError.SSL_IDMISMATCH://2
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.2\n");
                break;
            case android.net.http.SslError.SSL_UNTRUSTED://3
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.4\n");
                break;
            case android.net.http.SslError.SSL_DATE_INVALID://4
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.5\n");
                break;
            case android.net.http.SslError.SSL_INVALID://5
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.6\n");
                break;
            case 6:
                strMessage.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.7\n");
                break;
            default:
                strMessage.append("보안 인증서에 오류가 있습니다.\n");
        }
        // The base WebViewClient cancels the request, so a page with any certificate error does
        // not load.
        super.onReceivedSslError(view, handler, error);

    }

}
