// Stand-in for the outside pass SDK: what a service authentication gives back, written from its
// caller (ProcessPass's callbacks).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class AuthenticateResult {
    private String svcUserId;
    private String authToken;
    private String authenticator;
    private String svcEventId;
    private String deviceRootKeyCert;
    private String accountKeyCert;
    private String bindAssertion;

    public static Builder newBuilder(String svcUserId, String authToken, String authenticator) {
        Builder builder = new Builder();
        builder.result.svcUserId = svcUserId;
        builder.result.authToken = authToken;
        builder.result.authenticator = authenticator;
        return builder;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static final class Builder {
        private final AuthenticateResult result = new AuthenticateResult();

        public Builder setSvcEventId(String svcEventId) {
            result.svcEventId = svcEventId;
            return this;
        }

        public Builder setDeviceRootKeyCert(String cert) {
            result.deviceRootKeyCert = cert;
            return this;
        }

        public Builder setAccountKeyCert(String cert) {
            result.accountKeyCert = cert;
            return this;
        }

        public Builder setBindAssertion(String bindAssertion) {
            result.bindAssertion = bindAssertion;
            return this;
        }

        public AuthenticateResult build() {
            return result;
        }
    }
}
