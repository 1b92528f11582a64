/*
 * Immutable message holding channel info, authentication info, a prepare token, a wrapped byte
 * payload and optional additional data, converted to and from JSON through GsonHelper. Instances
 * come from newBuilder(...).build(), where setAdditionalData is the only optional step, or from
 * fromJson. Both paths run validate before returning, so a returned instance has non-null
 * authentication info and a non-empty prepare token. Parse failures and rule failures both reach
 * the caller as IllegalArgumentException.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.args.AdditionalData;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SaasPostInfo implements Message {
    private final ChannelInfo channelInfo;
    private final AuthenticationInfo authenticationInfo;
    private final String prepareToken;
    private final byte[] wrappedData;
    private final AdditionalData additionalData;

    private SaasPostInfo(Builder builder) {
        channelInfo = builder.channelInfo;
        authenticationInfo = builder.authenticationInfo;
        prepareToken = builder.prepareToken;
        wrappedData = builder.wrappedData;
        additionalData = builder.additionalData;
    }

    public static Builder newBuilder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo, String prepareToken, byte[] wrappedData) {
        return new Builder(channelInfo, authenticationInfo, prepareToken, wrappedData);
    }

    /**
     * Each of the four parser failures caught below is rethrown as IllegalArgumentException with
     * the original as its cause. validate runs after the try, and its Guava Preconditions failures
     * are IllegalArgumentException too, so callers handle one exception type for any bad input.
     */
    public static SaasPostInfo fromJson(String json) {
        SaasPostInfo postInfo;
        try {
            postInfo = GsonHelper.fromJson(json, SaasPostInfo.class);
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

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public String getPrepareToken() {
        return prepareToken;
    }

    /**
     * Returns the stored array itself, not a copy, so writes by the caller change this message and
     * any later toJson output.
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
     * Required values are fixed when newBuilder creates this, and additional data stays null
     * unless setAdditionalData is called.
     */
    public static final class Builder implements Message.Builder {
        private final ChannelInfo channelInfo;
        private final AuthenticationInfo authenticationInfo;
        private final String prepareToken;
        private final byte[] wrappedData;
        private AdditionalData additionalData = null;

        private Builder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo, String prepareToken, byte[] wrappedData) {
            this.channelInfo = channelInfo;
            this.authenticationInfo = authenticationInfo;
            this.prepareToken = prepareToken;
            this.wrappedData = wrappedData;
        }

        /**
         * The message is constructed first and then validated, so an instance that breaks a rule
         * is dropped and the caller gets IllegalArgumentException. Each call yields a new message
         * that shares the builder's references.
         */
        public SaasPostInfo build() {
            SaasPostInfo postInfo = new SaasPostInfo(this);
            postInfo.validate();
            return postInfo;
        }

        /**
         * The last call wins, and it must come before build because the message copies this field
         * at construction. Returns this for chaining.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

    }
}
