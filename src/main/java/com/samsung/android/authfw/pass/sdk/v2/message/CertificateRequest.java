/*
 * Models a certificate operation request: an operation code and a free-form info string. It is
 * created through newBuilder and build, or parsed with fromJson, and written back with toJson. The
 * static OPERATION_LIST, filled once when the class loads, is the set of accepted codes.
 * validate() checks membership in that list and runs at the end of both creation paths.
 * CertificateResponse reads the same list, so changing it affects both message types.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class CertificateRequest implements Message {
    private final String certificateCode;
    private final String certificateInfo;
    /**
     * Package-visible and mutable. The static block below fills it with the five
     * CertificateOperation values, and CertificateResponse.validate reads it too.
     */
    static ArrayList<String> OPERATION_LIST;

    /**
     * Used both as a holder of the accepted code strings and as an annotation on Builder
     * parameters. The annotation itself enforces nothing; the real check is the list lookup in
     * validate().
     */
    public @interface CertificateOperation {
        String CERTIFICATE_ISSUE = "certificate_issue";
        String CERTIFICATE_ONLINE_VERIFY = "certificate_online_verify";
        String CERTIFICATE_REVOKE = "certificate_revoke";
        String CERTIFICATE_RE_ISSUE = "certificate_re_issue";
        String CERTIFICATE_UPDATE = "certificate_update";
    }

    public static final class Builder implements Message.Builder {
        private final String certificateCode;
        private final String certificateInfo;

        /**
         * Private, so newBuilder is the way to obtain a Builder.
         */
        private Builder(@CertificateOperation String certificateCode, String certificateInfo) {
            this.certificateCode = certificateCode;
            this.certificateInfo = certificateInfo;
        }

        @Override
        public CertificateRequest build() {
            CertificateRequest instance = new CertificateRequest(this);
            instance.validate();
            return instance;
        }
    }

    static {
        OPERATION_LIST = new ArrayList<>();
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_ISSUE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_RE_ISSUE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_REVOKE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_UPDATE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_ONLINE_VERIFY);
    }

    private CertificateRequest(Builder builder) {
        this.certificateCode = builder.certificateCode;
        this.certificateInfo = builder.certificateInfo;
    }

    public static CertificateRequest fromJson(String json) {
        CertificateRequest certificateRequestmessage;
        try {
            // Gson sets the fields reflectively and skips the Builder, so validate() after the
            // catch blocks applies the same checks as build(). Parse errors become
            // IllegalArgumentException.
            certificateRequestmessage = GsonHelper.fromJson(json, CertificateRequest.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        certificateRequestmessage.validate();
        return certificateRequestmessage;
    }

    public static Builder newBuilder(String certificateCode, String certificateInfo) {
        return new Builder(certificateCode, certificateInfo);
    }

    public String getCertificateCode() {
        return this.certificateCode;
    }

    public String getCertificateInfo() {
        return this.certificateInfo;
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
        // contains uses String.equals, so the match is exact and case-sensitive:
        // "certificate_issue" passes, while "CERTIFICATE_ISSUE" or null fails.
        boolean valid = OPERATION_LIST.contains(this.certificateCode);
        Preconditions.checkArgument(valid, "certificationCode is invalid");
        // certificateInfo must be non-null and non-empty; its content is not inspected.
        Preconditions.checkArgument(!TextUtils.isEmpty(this.certificateInfo), "certificateInfo is invalid");
    }
}
