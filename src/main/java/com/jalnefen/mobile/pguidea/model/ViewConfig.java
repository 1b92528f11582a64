/*
 * Gson model that maps short JSON keys such as view, test and weburl onto descriptive field names.
 * Only the view type, text, test mode, web URL and webview have getters. status, the customer id
 * and name, and ipinAuthCi are deserialized but never read back through this class.
 */
package com.jalnefen.mobile.pguidea.model;

import com.google.gson.annotations.SerializedName;

public class ViewConfig {
    @SerializedName("status")
    private String status;
    @SerializedName("view")
    private String viewType;
    @SerializedName("text")
    private String text;
    @SerializedName("test")
    private String testMode;
    @SerializedName("ucstmid")
    private String customerId;
    @SerializedName("cstmNm")
    private String customerName;
    @SerializedName("ipinAuthCi")
    private String ipinAuthCi;
    /**
     * webUrl and webView come from the separate keys weburl and webview, so keep the two apart
     * when editing.
     */
    @SerializedName("weburl")
    private String webUrl;
    @SerializedName("webview")
    private String webView;

    public ViewConfig() {
    }

    public String getViewType() {
        return viewType;
    }

    public String getText() {
        return text;
    }

    public String getTestMode() {
        return testMode;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getWebView() {
        return webView;
    }
}
