/*
 * Bundles what a certificate revocation needs: the encoded certificate bytes, an integer reason, a
 * CA address string, an extra byte array and a token. A Builder or fromJson creates the instance,
 * and validate() runs last in either case. toJson and toString emit the JSON form through
 * GsonHelper.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateRevokeInfo implements Message {
    private final byte[] encodedX509Certificate;
    private final int revokeReason;
    private final String caAddress;
    private final byte[] magicCode;
    private final String certificationToken;

    public static final class Builder implements Message.Builder {
        private final byte[] encodedX509Certificate;
        private final int revokeReason;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        /**
         * Stores every argument by reference without checks; validation waits for build().
         */
        public Builder(byte[] encodedX509Certificate, int revokeReason, String caAddress, byte[] magicCode, String certificationToken) {
            this.encodedX509Certificate = encodedX509Certificate;
            this.revokeReason = revokeReason;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateRevokeInfo build() {
            CertificateRevokeInfo instance = new CertificateRevokeInfo(this);
            instance.validate();
            return instance;
        }
    }

    private CertificateRevokeInfo(Builder builder) {
        this.encodedX509Certificate = builder.encodedX509Certificate;
        this.revokeReason = builder.revokeReason;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    public static CertificateRevokeInfo fromJson(String json) {
        CertificateRevokeInfo instance;
        try {
            // Gson creates the object without the Builder, so validate() below is what enforces
            // the field rules for parsed input. Parse errors become IllegalArgumentException.
            instance = GsonHelper.fromJson(json, CertificateRevokeInfo.class);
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

    public static Builder newBuilder(byte[] encodedX509Certificate, int revokeReason, String caAddress, byte[] magicCode, String certificationToken) {
        return new Builder(encodedX509Certificate, revokeReason, caAddress, magicCode, certificationToken);
    }

    public String getCaAddress() {
        return this.caAddress;
    }

    public String getCertificationToken() {
        return this.certificationToken;
    }

    /**
     * Returns the internal array itself, so changes the caller makes to it are seen by this
     * message.
     */
    public byte[] getEncodedX509Certificate() {
        return this.encodedX509Certificate;
    }

    public byte[] getMagicCode() {
        return this.magicCode;
    }

    public int getRevokeReason() {
        return this.revokeReason;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public String toString() {
        // Gson writes byte arrays as JSON number arrays, e.g. {1, 2} becomes [1,2]. The string
        // therefore carries every field, including the token.
        return toJson();
    }

    @Override
    public void validate() {
        // A non-null array is enough here, even a zero-length one. revokeReason and magicCode are
        // not checked at all.
        Preconditions.checkArgument(this.encodedX509Certificate != null, "encodedX509Certificate is invalid");
        // TextUtils.isEmpty treats null and "" alike, so both fail for caAddress and
        // certificationToken.
        Preconditions.checkArgument(!TextUtils.isEmpty(this.caAddress), "caAddress is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.certificationToken), "certificationToken is invalid");
    }
}
