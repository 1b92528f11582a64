/*
 * Hooks a WebView's browser-side events into the hosting activity. A page that opens a new window
 * gets a child WebView added inside the opener and handed back through the window-creation
 * message. That child uses this same client, so all windows share the fields below. JavaScript
 * alert and confirm prompts appear as non-cancelable CustomDialogs whose buttons resolve the
 * stored JsResult, and load progress shows a progress dialog between 0 and 100. Titles go to the
 * optional listener, and a fullscreen request puts the page's view in a black overlay on the decor
 * view in landscape until the page hides it, which restores portrait.
 */
package com.jalnefen.mobile.mbi.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;

public class AppWebChromeClient extends WebChromeClient {
    private Activity activity;
    private CustomDialog progressDialog;
    /**
     * Holds only the result of the most recent alert or confirm; the shared listener resolves
     * whatever is stored here when a dialog with id 100 is answered.
     */
    private JsResult pendingJsResult;
    // 전체 화면을 위한 변수들
    private View customView; // 전체화면 커스텀 뷰
    private FullscreenContainer fullscreenContainer; // 전체화면 커스텀 레이아웃
    private int requestedOrientation; // 요청한 화면 방향
    private WebView parentWebView;
    private ValueListener titleListener;

    // JS 창 리스너
    private DialogActionListener dialogListener = new DialogActionListener() {
        @Override
        public void onExtraAction(Dialog dialog, int dialogId) {
            // The extra button only closes the dialog and leaves the stored JsResult unanswered.
            dialog.dismiss();
        }

        @Override
        public void onConfirm(Dialog dialog, int dialogId) {
            dialog.dismiss();
            if (dialogId == 100) { // JS창 동작 구분 및 예 버튼 동작
                pendingJsResult.confirm();
            }
        }

        @Override
        public void onCancel(Dialog dialog, int dialogId) {
            dialog.dismiss();
            if (dialogId == 100) { // JS창 동작 구분 및 아니오 버튼 동작
                pendingJsResult.cancel();
            }
        }
    };

    public AppWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    public AppWebChromeClient(Activity activity, ValueListener titleListener) {
        this.activity = activity;
        this.titleListener = titleListener;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // The dialog is closed through the static dismissCurrent() call rather than the stored
            // reference; the field only records that a progress dialog was shown.
            CustomDialog.dismissCurrent();
            progressDialog = null;
        }
    }

    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
        view.setVisibility(View.GONE);
        // The popup was added as a child of the opener in onCreateWindow, so it is removed from
        // there; before any popup there is no opener.
        if (parentWebView != null) parentWebView.removeView(view);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        try {
            // Remembered so onCloseWindow can detach the popup later; with several popups it
            // points at the opener of the latest one.
            parentWebView = view;
            WebView newWebView = new WebView(activity);
            parentWebView.addView(newWebView);
            // Reusing this client lets a popup open further popups and show the same dialogs and
            // progress UI.
            newWebView.setWebChromeClient(this);
            WebSettings settings = newWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            // Mixed-content mode and per-view third-party cookies exist only from API 21, hence
            // the version check; the cookie setting applies to the new view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(newWebView, true);
            }

            // The engine supplies a WebViewTransport in resultMsg.obj; setting the new view on it
            // and sending the message makes the popup's content load there.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        // True is returned even when the try block fails, in which case the exception is only
        // logged.
        return true;
    }

    @Override // 페이지에서 자체적으로 불린 전체화면 해제
    public void onHideCustomView() {
        // 전체화면에서 벗어날 때 초기화한다.
        if (customView == null) return;

        // 해제 시 커스텀 뷰 제거 및 화면 방향 초기화
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // Portrait is forced on exit regardless of the orientation before fullscreen started.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        activity.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Stored so the dialog listener can answer it later; returning true tells the WebView that
        // the prompt is handled here and to wait for that answer.
        pendingJsResult = result;
        // Alert 창 다이얼로그 생성
        CustomDialog dialog = new CustomDialog(activity, 100, dialogListener); // 100은 JS 창 ID
        dialog.setLayoutType(1); // Alert 창 Layout 설정
        dialog.setButtonTexts("확인", null, null); // Alert 창 버튼 이름 변경
        dialog.setMessage(message); // Alert 창 메세지 설정
        dialog.setCancelable(false); // 취소 비활성화
        dialog.show(); // 다이얼로그 출력
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        pendingJsResult = result;
        // Confirm 창 다이얼로그 생성
        CustomDialog dialog = new CustomDialog(activity, 100, dialogListener);
        // Same flow as onJsAlert with layout 2 and a second button text; the stored result is
        // resolved only through the listener's confirm or cancel path.
        dialog.setLayoutType(2);
        dialog.setButtonTexts("확인", "취소", null);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only the exact values 0 and 100 act: 0 opens a new progress dialog with id 0 and no
        // listener, and 100 closes it; values in between change nothing here.
        if (newProgress == 0) {
            progressDialog = new CustomDialog(activity, 0, null);
            progressDialog.setMessage("데이터 수신 중...");
            progressDialog.enableProgress();
            progressDialog.show();
        }

        if (newProgress == 100) {
            if (progressDialog != null) {
                CustomDialog.dismissCurrent();
                progressDialog = null;
            }
        }

        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Forwarded under the key "TITLE"; nothing happens when the client was built without a
        // listener.
        if (titleListener != null) titleListener.onValue("TITLE", title);
    }

    @Override // 전제화면 전환 시
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is showing is refused at once by reporting it
        // hidden, leaving the current one in place.
        if (customView != null) {
            // 이미 custom view가 활성화 중이라면 콜백 종료
            callback.onCustomViewHidden();
            return;
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 전체화면은 가로 방향

        // 커스텀 뷰 (전체 화면)
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        // The page's view fills a black container added on top of the whole decor view, covering
        // the activity's content; customView is set afterwards and is what onHideCustomView
        // checks.
        fullscreenContainer = new FullscreenContainer(activity);
        fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decorView.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        customView = view;
        activity.setRequestedOrientation(requestedOrientation);
    }

    // 전체 화면 레이아웃을 위한 내부 클래스
    private static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consuming every touch that reaches the container keeps taps from falling through to
            // the activity views underneath.
            return true;
        }
    }
}
