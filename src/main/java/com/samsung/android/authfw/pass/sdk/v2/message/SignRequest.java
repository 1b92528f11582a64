/*
 * Immutable message carrying relying-party info, a token, plain bytes and optional additional
 * data, built through newBuilder(...).build() or parsed from JSON. Unlike the other builders in
 * this package, this one takes additional data in newBuilder and has no setter. validate requires
 * rpInfo, a non-empty token and a non-null byte array. Both build and fromJson run it and throw
 * IllegalArgumentException on failure.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.args.AdditionalData;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SignRequest implements Message {

    public static final String KEY_SIGN_RESPONSE = "key_sign_response";
    private final RpInfo rpInfo;
    private final String token;
    private final byte[] plainData;
    private final AdditionalData additionalData;

    private SignRequest(Builder builder) {
        rpInfo = builder.rpInfo;
        token = builder.token;
        plainData = builder.plainData;
        additionalData = builder.additionalData;
    }

    /**
     * Pass null for additionalData when there is none; it is never checked.
     */
    public static Builder newBuilder(RpInfo rpInfo, String token, byte[] plainData, AdditionalData additionalData) {
        return new Builder(rpInfo, token, plainData, additionalData);
    }

    /**
     * Parser failures are wrapped in IllegalArgumentException. validate runs after the try, so a
     * missing token or byte array fails with the same type.
     */
    public static SignRequest fromJson(String json) {
        SignRequest request;
        try {
            request = GsonHelper.fromJson(json, SignRequest.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        request.validate();
        return request;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    /**
     * Returns the stored array, not a copy; the builder also keeps the caller's array as passed.
     */
    public byte[] getPlainData() {
        return plainData;
    }

    public RpInfo getRpInfo() {
        return rpInfo;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(rpInfo != null, "RpInfo is null");
        Preconditions.checkArgument(!TextUtils.isEmpty(token), "Token is invalid");
        Preconditions.checkArgument(plainData != null, "PlainData is null");
    }

    public static final class Builder implements Message.Builder {
        private final RpInfo rpInfo;
        private final String token;
        private final byte[] plainData;
        private final AdditionalData additionalData;

        private Builder(RpInfo rpInfo, String token, byte[] plainData, AdditionalData additionalData) {
            this.rpInfo = rpInfo;
            this.token = token;
            this.plainData = plainData;
            this.additionalData = additionalData;
        }

        /**
         * Constructs and then validates, so a failing instance is never returned.
         */
        public SignRequest build() {
            SignRequest request = new SignRequest(this);
            request.validate();
            return request;
        }

    }

}
