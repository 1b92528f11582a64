// Stand-in for the outside pass SDK: the arguments of the simple log-in authentication, written from
// its callers (PassAuthHelper builds them, ProcessPass reads them).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class SimpleLogInAuthArgs {
    private String appId;
    private String appVer;
    private String svcEventId;
    private String svcBizCode;
    private String authenticator;
    private byte[] wrappedData;

    public static Builder newBuilder(String appId, String appVer, String svcEventId, String svcBizCode,
                                     String authenticator, byte[] wrappedData) {
        Builder builder = new Builder();
        builder.args.appId = appId;
        builder.args.appVer = appVer;
        builder.args.svcEventId = svcEventId;
        builder.args.svcBizCode = svcBizCode;
        builder.args.authenticator = authenticator;
        builder.args.wrappedData = wrappedData;
        return builder;
    }

    public static SimpleLogInAuthArgs fromJson(String json) {
        return new Gson().fromJson(json, SimpleLogInAuthArgs.class);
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

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public byte[] getWrappedData() {
        return wrappedData;
    }

    public static final class Builder {
        private final SimpleLogInAuthArgs args = new SimpleLogInAuthArgs();

        public SimpleLogInAuthArgs build() {
            return args;
        }
    }
}
