/*
 * Holds the input for an online verification call, with JSON conversion: the p7SignedData bytes, a
 * CA code, an ocspAddress and an optional additional-data JSON string. The builder and fromJson
 * both run validate(). validate() requires non-empty signed data and a non-empty ocspAddress, and
 * nothing else.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateOnlineVerifyInfo implements Message {
    private final byte[] p7SignedData;
    private final int caCode;
    private final String ocspAddress;
    private final String additionalDataJson;

    private CertificateOnlineVerifyInfo(Builder builder) {
        this.p7SignedData = builder.p7SignedData;
        this.caCode = builder.caCode;
        this.ocspAddress = builder.ocspAddress;
        this.additionalDataJson = builder.additionalDataJson;
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException so they match what validate() throws
     * afterwards.
     */
    public static CertificateOnlineVerifyInfo fromJson(final String json) {
        CertificateOnlineVerifyInfo data;
        try {
            data = GsonHelper.fromJson(json, CertificateOnlineVerifyInfo.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static Builder newBuilder(byte[] p7SignedData, int caCode, String ocspAddress,
            String additionalDataJson) {
        return new Builder(p7SignedData, caCode, ocspAddress, additionalDataJson);
    }

    public String getAdditionalDataJson() {
        return additionalDataJson;
    }

    public int getCaCode() {
        return caCode;
    }

    public String getOcspAddress() {
        return ocspAddress;
    }

    public byte[] getP7SignedData() {
        return p7SignedData;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    /**
     * Returns the JSON form, so printing the object includes the signed data bytes.
     */
    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // The null test comes first so a missing array fails the check instead of throwing when
        // .length is read. A zero-length array is rejected as well.
        Preconditions.checkArgument(p7SignedData != null && p7SignedData.length != 0, "p7SignedData is invalid");
        // caCode and additionalDataJson are not checked, so a null additionalDataJson passes.
        Preconditions.checkArgument(!TextUtils.isEmpty(ocspAddress), "ocspAddress is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final byte[] p7SignedData;
        private final int caCode;
        private final String ocspAddress;
        private final String additionalDataJson;

        /**
         * A public alternative to newBuilder with the same argument order. The array is kept by
         * reference.
         */
        public Builder(byte[] p7SignedData, int caCode, String ocspAddress, String additionalDataJson) {
            this.p7SignedData = p7SignedData;
            this.caCode = caCode;
            this.ocspAddress = ocspAddress;
            this.additionalDataJson = additionalDataJson;
        }

        @Override
        public CertificateOnlineVerifyInfo build() {
            CertificateOnlineVerifyInfo data = new CertificateOnlineVerifyInfo(this);
            data.validate();
            return data;
        }
    }
}
