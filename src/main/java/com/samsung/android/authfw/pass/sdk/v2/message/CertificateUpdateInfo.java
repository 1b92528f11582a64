/*
 * Bundles the inputs of a certificate update: an algorithm name, the encoded certificate, a CA
 * address, an extra byte array and a token. Creation goes through the public Builder, directly or
 * via newBuilder, or through fromJson, and both paths end in validate(). toJson and toString
 * produce the same Gson output.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateUpdateInfo implements Message {
    private final String algorithm;
    private final byte[] encodedX509Certificate;
    private final String caAddress;
    private final byte[] magicCode;
    private final String certificationToken;

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final byte[] encodedX509Certificate;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        /**
         * Arguments are kept as given; nothing is checked or copied before build().
         */
        public Builder(String algorithm, byte[] encodedX509Certificate, String caAddress, byte[] magicCode, String certificationToken) {
            this.algorithm = algorithm;
            this.encodedX509Certificate = encodedX509Certificate;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateUpdateInfo build() {
            // Because the built instance is validated, build() throws rather than returning an
            // object with a missing algorithm, certificate, address or token.
            CertificateUpdateInfo instance = new CertificateUpdateInfo(this);
            instance.validate();
            return instance;
        }
    }

    private CertificateUpdateInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.encodedX509Certificate = builder.encodedX509Certificate;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    public static CertificateUpdateInfo fromJson(String json) {
        CertificateUpdateInfo instance;
        try {
            // Gson sets the final fields reflectively and skips the Builder, so the validate()
            // call after the catch blocks holds parsed instances to the same rules.
            instance = GsonHelper.fromJson(json, CertificateUpdateInfo.class);
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException, NullPointerException, ClassCastException and JsonIOException
            // are each rewrapped as IllegalArgumentException, keeping the cause.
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

    public static Builder newBuilder(String algorithm, byte[] encodedX509Certificate, String caAddress, byte[] magicCode, String certificationToken) {
        return new Builder(algorithm, encodedX509Certificate, caAddress, magicCode, certificationToken);
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public String getCaAddress() {
        return this.caAddress;
    }

    public String getCertificationToken() {
        return this.certificationToken;
    }

    /**
     * The stored array is returned as is, not a copy.
     */
    public byte[] getEncodedX509Certificate() {
        return this.encodedX509Certificate;
    }

    public byte[] getMagicCode() {
        return this.magicCode;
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
        // The order of checks decides which message a caller sees when several fields are bad:
        // algorithm is reported first, then the certificate, address and token.
        Preconditions.checkArgument(!TextUtils.isEmpty(this.algorithm), "algorithm is invalid");
        // Only null is rejected for the certificate; an empty array passes. magicCode is never
        // checked.
        Preconditions.checkArgument(this.encodedX509Certificate != null, "encodedX509Certificate is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.caAddress), "caAddress is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.certificationToken), "certificationToken is invalid");
    }
}
