/*
 * Models the reply to a certificate operation: the operation code it answers, an integer error
 * code and an optional additional-result string. Instances come from the Builder or from fromJson.
 * Each path ends in validate(), which accepts the code only if it is in
 * CertificateRequest.OPERATION_LIST.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateResponse implements Message {
    private final String certificateCode;
    private final int errorCode;
    private final String additionalResult;

    public static final class Builder implements Message.Builder {
        private String additionalResult;
        private final String certificateCode;
        private final int errorCode;

        /**
         * Only the code and error code are required. additionalResult starts as null and is filled
         * only if setAdditionalResult is called.
         */
        private Builder(@CertificateRequest.CertificateOperation String certificateCode, int errorCode) {
            this.additionalResult = null;
            this.certificateCode = certificateCode;
            this.errorCode = errorCode;
        }

        @Override
        public CertificateResponse build() {
            CertificateResponse instance = new CertificateResponse(this);
            instance.validate();
            return instance;
        }

        /**
         * Returns this so it can be chained before build().
         */
        public Builder setAdditionalResult(String additionalResult) {
            this.additionalResult = additionalResult;
            return this;
        }
    }

    private CertificateResponse(Builder builder) {
        this.certificateCode = builder.certificateCode;
        this.errorCode = builder.errorCode;
        this.additionalResult = builder.additionalResult;
    }

    public static CertificateResponse fromJson(String json) {
        CertificateResponse instance;
        try {
            // Parse failures below are rethrown as IllegalArgumentException. validate() then
            // applies the same code check as build().
            instance = GsonHelper.fromJson(json, CertificateResponse.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        instance.validate();
        return instance;
    }

    public String getAdditionalResult() {
        return this.additionalResult;
    }

    public String getCertificateCode() {
        return this.certificateCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // Only the code is checked; any errorCode, including 0 or negative values, is accepted,
        // and so is a null additionalResult. With Gson's default settings a null additionalResult
        // is left out of toJson output.
        boolean valid = CertificateRequest.OPERATION_LIST.contains(this.certificateCode);
        Preconditions.checkArgument(valid, "certificationCode is invalid");
    }
}
