// Stand-in for the outside pass SDK: the result of one operation as handed to a PassListener,
// written from its callers (ProcessPass builds it, the sdk.callback classes read it).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class ResultDataArgs {
    private int opcode;
    private int errorCode;
    private String authenticateResult;
    private String additionalData;
    private String simpleLoginAuthToken;

    public static Builder newBuilder(int opcode, int errorCode) {
        Builder builder = new Builder();
        builder.args.opcode = opcode;
        builder.args.errorCode = errorCode;
        return builder;
    }

    public static ResultDataArgs fromJson(String json) {
        return new Gson().fromJson(json, ResultDataArgs.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public int getOpcode() {
        return opcode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthenticateResult() {
        return authenticateResult;
    }

    public String getSimpleLoginAuthToken() {
        return simpleLoginAuthToken;
    }

    public static final class Builder {
        private final ResultDataArgs args = new ResultDataArgs();

        public Builder setAuthenticateResult(String authenticateResult) {
            args.authenticateResult = authenticateResult;
            return this;
        }

        public Builder setAdditionalData(String additionalData) {
            args.additionalData = additionalData;
            return this;
        }

        public Builder setSimpleLoginAuthToken(String token) {
            args.simpleLoginAuthToken = token;
            return this;
        }

        public ResultDataArgs build() {
            return args;
        }
    }
}
