/*
 * Holds the parameters for issuing a certificate, with JSON conversion: an algorithm, a reference
 * number, an auth code, a CA code and address, a byte array and a certification token. Both
 * fromJson and the builder's build() end with validate(). validate() requires the five string
 * fields to be non-empty and leaves caCode and magicCode unchecked. The checks go through the
 * project's own Preconditions class rather than Guava's.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateIssueInfo implements Message {
    private final String algorithm;
    private final String refNumber;
    private final String authCode;
    private final int caCode;
    private final String caAddress;
    /**
     * The array reference from the builder is stored and returned by getMagicCode unchanged, so
     * any later change the caller makes to that array shows through this object.
     */
    private final byte[] magicCode;
    private final String certificationToken;

    private CertificateIssueInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.refNumber = builder.refNumber;
        this.authCode = builder.authCode;
        this.caCode = builder.caCode;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    /**
     * The listed parse failures become IllegalArgumentException. The fields then come straight
     * from the JSON, and validate() checks them.
     */
    public static CertificateIssueInfo fromJson(final String json) {
        CertificateIssueInfo data;
        try {
            data = GsonHelper.fromJson(json, CertificateIssueInfo.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static Builder newBuilder(String algorithm, String refNumber, String authCode, int caCode, String caAddress,
            byte[] magicCode, String certificationToken) {
        return new Builder(algorithm, refNumber, authCode, caCode, caAddress, magicCode, certificationToken);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCaAddress() {
        return caAddress;
    }

    public int getCaCode() {
        return caCode;
    }

    public String getCertificationToken() {
        return certificationToken;
    }

    public byte[] getMagicCode() {
        return magicCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    /**
     * Returns the same text as toJson, so printing the object shows every field, including the
     * codes and the token.
     */
    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // TextUtils.isEmpty makes both null and "" fail. A caCode of 0 and a null or empty
        // magicCode still pass.
        Preconditions.checkArgument(!TextUtils.isEmpty(algorithm), "algorithm is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(refNumber), "refNumber is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(authCode), "authCode is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(caAddress), "caAddress is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(certificationToken),
                "certificationToken is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final String refNumber;
        private final String authCode;
        private final int caCode;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        /**
         * Public, so callers may construct the builder directly. It behaves exactly like
         * newBuilder and takes the arguments in the same order.
         */
        public Builder(String algorithm, String refNumber, String authCode, int caCode, String caAddress,
                byte[] magicCode, String certificationToken) {
            this.algorithm = algorithm;
            this.refNumber = refNumber;
            this.authCode = authCode;
            this.caCode = caCode;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateIssueInfo build() {
            CertificateIssueInfo data = new CertificateIssueInfo(this);
            data.validate();
            return data;
        }
    }
}
