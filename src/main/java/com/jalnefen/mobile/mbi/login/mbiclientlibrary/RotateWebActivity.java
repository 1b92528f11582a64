package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.jalnefen.mobile.mbi.util.WebViewUrlClient;

public class RotateWebActivity extends SocialWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after super.onCreate so this client replaces whatever client the parent set there.
        super.onCreate(savedInstanceState);

        webView.setWebViewClient(new UrlOverrideClient(this, loginCallback));
    }

    private class UrlOverrideClient extends WebViewUrlClient {

        private UrlOverrideClient(Context context, ValueListener listener) {
            super(context, listener);
        }

        private boolean isWindowCloseUrl(WebView view, String url) {
            if (url.startsWith("smc://windowclose")) {
                finish();

                return true;
            }

            return false;
        }

        /**
         * Both overloads share one check, so behaviour is the same whichever one the WebView
         * calls. Returning false lets the WebView load the URL normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return isWindowCloseUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return isWindowCloseUrl(view, url);
        }
    }
}
