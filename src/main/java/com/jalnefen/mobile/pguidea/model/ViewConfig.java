package com.jalnefen.mobile.pguidea.model;

import f.b.c.y.c;

/**
 * Holds view settings as received. Each getter returns null when its field was never filled.
 */
public class ViewConfig {
    @c("status")
    private String status;
    @c("view")
    private String testMode;
    @c("text")
    private String text;
    @c("test")
    private String viewType;
    @c("ucstmid")
    private String customerId;
    @c("cstmNm")
    private String customerName;
    @c("ipinAuthCi")
    private String ipinAuthCi;
    @c("weburl")
    private String webUrl;
    @c("webview")
    private String webView;

    public ViewConfig() {
    }

    public String getViewType() {
        return testMode;
    }

    public String getText() {
        return text;
    }

    public String getTestMode() {
        return viewType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getWebView() {
        return webView;
    }
}
