// Stand-in for the outside pass SDK: the arguments of a service authentication, written from its
// caller (ProcessPass).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class AuthenticateArgs {
    private String appId;
    private String appVer;
    private String svcUserId;
    private String svcEventId;
    private String svcBizCode;
    private String authenticator;
    private String additionalData;

    public static AuthenticateArgs fromJson(String json) {
        return new Gson().fromJson(json, AuthenticateArgs.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public String getAdditionalData() {
        return additionalData;
    }
}
