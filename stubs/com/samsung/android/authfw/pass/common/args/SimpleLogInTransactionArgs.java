// Stand-in for the outside pass SDK: the arguments of the simple log-in transaction, written from
// its callers (PassAuthHelper builds them, ProcessPass reads them).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class SimpleLogInTransactionArgs {
    private String appId;
    private String appVer;
    private String svcEventId;
    private String svcBizCode;
    private String sessionKeyEnc;
    private boolean isUseCI;
    private String attachment;

    public static Builder newBuilder(String appId, String appVer, String svcEventId, String svcBizCode,
                                     String sessionKeyEnc, boolean isUseCI) {
        Builder builder = new Builder();
        builder.args.appId = appId;
        builder.args.appVer = appVer;
        builder.args.svcEventId = svcEventId;
        builder.args.svcBizCode = svcBizCode;
        builder.args.sessionKeyEnc = sessionKeyEnc;
        builder.args.isUseCI = isUseCI;
        return builder;
    }

    public static SimpleLogInTransactionArgs fromJson(String json) {
        return new Gson().fromJson(json, SimpleLogInTransactionArgs.class);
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

    public String getSessionKeyEnc() {
        return sessionKeyEnc;
    }

    public boolean getIsUseCI() {
        return isUseCI;
    }

    public String getAttachment() {
        return attachment;
    }

    public static final class Builder {
        private final SimpleLogInTransactionArgs args = new SimpleLogInTransactionArgs();

        public SimpleLogInTransactionArgs build() {
            return args;
        }
    }
}
