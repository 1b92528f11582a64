/*
 * Carries a signed-data byte array, a result hash and a file descriptor as one message, built in
 * code or parsed from JSON. Both the Builder path and fromJson end in validate(), so every
 * instance they hand out has a non-empty p7SignedData. resultHash and largePlainData are not
 * checked. toJson writes the fields through the shared GsonHelper instance.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.os.ParcelFileDescriptor;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateP7VerifyInfo implements Message {
    private final byte[] p7SignedData;
    private final byte[] resultHash;
    private final ParcelFileDescriptor largePlainData;

    public static final class Builder implements Message.Builder {
        private final byte[] p7SignedData;
        private final byte[] resultHash;
        private final ParcelFileDescriptor largePlainData;

        /**
         * Public, so callers may use it without newBuilder. The arrays and the descriptor are kept
         * by reference, and nothing is checked until build().
         */
        public Builder(byte[] p7SignedData, byte[] resultHash, ParcelFileDescriptor largePlainData) {
            this.p7SignedData = p7SignedData;
            this.resultHash = resultHash;
            this.largePlainData = largePlainData;
        }

        @Override
        public CertificateP7VerifyInfo build() {
            // Validation runs on the finished instance, so a null or empty p7SignedData makes
            // build() throw instead of returning.
            CertificateP7VerifyInfo instance = new CertificateP7VerifyInfo(this);
            instance.validate();
            return instance;
        }
    }

    private CertificateP7VerifyInfo(Builder builder) {
        this.p7SignedData = builder.p7SignedData;
        this.resultHash = builder.resultHash;
        this.largePlainData = builder.largePlainData;
    }

    public static CertificateP7VerifyInfo fromJson(String json) {
        CertificateP7VerifyInfo instance;
        try {
            // Gson fills the fields reflectively without going through the Builder, which is why
            // validate() is repeated after parsing.
            instance = GsonHelper.fromJson(json, CertificateP7VerifyInfo.class);
        } catch (JsonSyntaxException e) {
            // Each parsing failure is rethrown as IllegalArgumentException with the original as
            // cause, so callers handle one exception type.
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

    public static Builder newBuilder(byte[] p7SignedData, byte[] resultHash, ParcelFileDescriptor largePlainData) {
        return new Builder(p7SignedData, resultHash, largePlainData);
    }

    public ParcelFileDescriptor getLargePlainData() {
        return this.largePlainData;
    }

    public byte[] getP7SignedData() {
        return this.p7SignedData;
    }

    public byte[] getResultHash() {
        return this.resultHash;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        byte[] signedData = this.p7SignedData;
        // Only p7SignedData is enforced: both null and a zero-length array fail, while resultHash
        // and largePlainData may be null.
        Preconditions.checkArgument(signedData != null && signedData.length != 0, "p7SignedData is invalid");
    }
}
