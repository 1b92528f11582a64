/*
 * Immutable message holding authentication info, a prepare token, a wrapped byte payload and
 * optional additional data, with no channel info. It is created through newBuilder(...), then an
 * optional setAdditionalData, then build, or parsed with fromJson. Both paths call validate, which
 * requires non-null authentication info and a non-empty prepare token and throws
 * IllegalArgumentException otherwise. toJson writes the same fields back out through GsonHelper.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.args.AdditionalData;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SimpleLogInPostInfo implements Message {
    private final AuthenticationInfo authenticationInfo;
    private final String prepareToken;
    private final byte[] wrappedData;
    private final AdditionalData additionalData;

    private SimpleLogInPostInfo(Builder builder) {
        this.authenticationInfo = builder.authenticationInfo;
        this.prepareToken = builder.prepareToken;
        this.wrappedData = builder.wrappedData;
        this.additionalData = builder.additionalData;
    }

    public static Builder newBuilder(AuthenticationInfo authenticationInfo, String prepareToken, byte[] wrappedData) {
        return new Builder(authenticationInfo, prepareToken, wrappedData);
    }

    /**
     * The four caught parser failures become IllegalArgumentException with the original as cause.
     * validate runs after the try, so rule failures surface with the same type.
     */
    public static SimpleLogInPostInfo fromJson(String json) {
        SimpleLogInPostInfo postInfo;
        try {
            postInfo = GsonHelper.fromJson(json, SimpleLogInPostInfo.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        postInfo.validate();
        return postInfo;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public String getPrepareToken() {
        return prepareToken;
    }

    /**
     * Returns the stored array directly; it may be null, since validate never checks it.
     */
    public byte[] getWrappedData() {
        return wrappedData;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(authenticationInfo != null, "AuthenticationInfo is null");
        Preconditions.checkArgument(!TextUtils.isEmpty(prepareToken), "PrepareToken is invalid [" + prepareToken + "]");
    }

    /**
     * The three required values are fixed at newBuilder; additional data starts as null.
     */
    public static final class Builder implements Message.Builder {
        private final AuthenticationInfo authenticationInfo;
        private final String prepareToken;
        private final byte[] wrappedData;
        private AdditionalData additionalData = null;

        private Builder(AuthenticationInfo authenticationInfo, String prepareToken, byte[] wrappedData) {
            this.authenticationInfo = authenticationInfo;
            this.prepareToken = prepareToken;
            this.wrappedData = wrappedData;
        }

        /**
         * The instance is constructed before validate, so a failing one is discarded and only
         * IllegalArgumentException reaches the caller.
         */
        public SimpleLogInPostInfo build() {
            SimpleLogInPostInfo postInfo = new SimpleLogInPostInfo(this);
            postInfo.validate();
            return postInfo;
        }

        /**
         * Optional, and the last value set before build is the one used. Returns this for
         * chaining.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

    }

}
