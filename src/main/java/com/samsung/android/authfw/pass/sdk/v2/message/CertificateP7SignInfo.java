/*
 * Bundles the inputs for producing a p7 signature: an algorithm, an authenticator, a
 * certificate-token JSON string, an additional-data JSON string and an encoded X.509 certificate.
 * It also holds the data to sign, either as a byte array or as a ParcelFileDescriptor, plus a
 * detached-mode flag. The builder and fromJson both finish with validate(), which requires only
 * algorithm, certTokenJson and additionalDataJson to be non-empty. The code that reads this object
 * decides which data source is used and what detachedMode changes.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.utils.Preconditions;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class CertificateP7SignInfo implements Message {
    private final String algorithm;
    private final String authenticator;
    private final String certTokenJson;
    private final String additionalDataJson;
    private final byte[] encodedX509Certificate;
    /**
     * validate() requires neither plainData nor largePlainData, so an object with both null still
     * builds.
     */
    private final byte[] plainData;
    /**
     * The descriptor is held by reference, and this class never opens or closes it.
     */
    private final ParcelFileDescriptor largePlainData;
    private final boolean detachedMode;

    private CertificateP7SignInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.authenticator = builder.authenticator;
        this.certTokenJson = builder.certTokenJson;
        this.additionalDataJson = builder.additionalDataJson;
        this.encodedX509Certificate = builder.encodedX509Certificate;
        this.plainData = builder.plainData;
        this.largePlainData = builder.largePlainData;
        this.detachedMode = builder.detachedMode;
    }

    /**
     * Parse failures become IllegalArgumentException. After that, validate() enforces the three
     * required strings.
     */
    public static CertificateP7SignInfo fromJson(final String json) {
        CertificateP7SignInfo data;
        try {
            data = GsonHelper.fromJson(json, CertificateP7SignInfo.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static Builder newBuilder(String algorithm, String authenticator, String certTokenJson,
            String additionalDataJson, byte[] encodedX509Certificate, byte[] plainData,
            ParcelFileDescriptor largePlainData, boolean detachedMode) {
        return new Builder(algorithm, authenticator, certTokenJson, additionalDataJson, encodedX509Certificate,
                plainData, largePlainData, detachedMode);
    }

    public String getAdditionalDataJson() {
        return additionalDataJson;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public String getCertTokenJson() {
        return certTokenJson;
    }

    /**
     * Named getDetachedMode rather than isDetachedMode. It is whatever the builder or JSON
     * supplied.
     */
    public boolean getDetachedMode() {
        return detachedMode;
    }

    public byte[] getEncodedX509Certificate() {
        return encodedX509Certificate;
    }

    public ParcelFileDescriptor getLargePlainData() {
        return largePlainData;
    }

    public byte[] getPlainData() {
        return plainData;
    }

    /**
     * There is no toString override here, unlike some sibling messages. toString therefore gives
     * the default Object form, not this JSON.
     */
    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // authenticator and encodedX509Certificate are not checked either, so a null authenticator
        // passes.
        Preconditions.checkArgument(!TextUtils.isEmpty(algorithm), "algorithm is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(certTokenJson), "certTokenJson is invalid");
        Preconditions.checkArgument(!TextUtils.isEmpty(additionalDataJson), "additionalDataJson is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final String authenticator;
        private final String certTokenJson;
        private final String additionalDataJson;
        private final byte[] encodedX509Certificate;
        private final byte[] plainData;
        private final ParcelFileDescriptor largePlainData;
        private final boolean detachedMode;

        /**
         * Public and identical to newBuilder. With eight positional arguments, two JSON strings
         * sit side by side, so swapping certTokenJson and additionalDataJson still compiles and
         * still passes validate() when both are non-empty.
         */
        public Builder(String algorithm, String authenticator, String certTokenJson, String additionalDataJson,
                byte[] encodedX509Certificate, byte[] plainData, ParcelFileDescriptor largePlainData,
                boolean detachedMode) {
            this.algorithm = algorithm;
            this.authenticator = authenticator;
            this.certTokenJson = certTokenJson;
            this.additionalDataJson = additionalDataJson;
            this.encodedX509Certificate = encodedX509Certificate;
            this.plainData = plainData;
            this.largePlainData = largePlainData;
            this.detachedMode = detachedMode;
        }

        @Override
        public CertificateP7SignInfo build() {
            CertificateP7SignInfo data = new CertificateP7SignInfo(this);
            data.validate();
            return data;
        }
    }
}
