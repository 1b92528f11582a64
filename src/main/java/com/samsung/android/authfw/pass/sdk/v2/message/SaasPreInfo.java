/*
 * Immutable message holding channel info, authentication info and optional additional data, built
 * through its Builder or parsed from JSON via GsonHelper. build and fromJson both call validate
 * before returning. Its only rule is that authentication info is non-null; channel info is never
 * checked. Any parse or validation failure reaches the caller as IllegalArgumentException.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.samsung.android.authfw.pass.common.args.AdditionalData;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SaasPreInfo implements Message {
    private final ChannelInfo channelInfo;
    private final AuthenticationInfo authenticationInfo;
    private final AdditionalData additionalData;

    private SaasPreInfo(Builder builder) {
        channelInfo = builder.channelInfo;
        authenticationInfo = builder.authenticationInfo;
        additionalData = builder.additionalData;
    }

    public static Builder newBuilder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo) {
        return new Builder(channelInfo, authenticationInfo);
    }

    /**
     * Parser failures are wrapped in IllegalArgumentException, and validate, run after the try,
     * throws the same type, so a caller needs only one catch for malformed or incomplete JSON.
     */
    public static SaasPreInfo fromJson(String json) {
        SaasPreInfo saasPreInfo;
        try {
            saasPreInfo = GsonHelper.fromJson(json, SaasPreInfo.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        saasPreInfo.validate();
        return saasPreInfo;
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

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(authenticationInfo != null, "authenticationInfo is null");
    }

    public static final class Builder implements Message.Builder {
        private final ChannelInfo channelInfo;
        private final AuthenticationInfo authenticationInfo;
        private AdditionalData additionalData = null;

        private Builder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo) {
            this.channelInfo = channelInfo;
            this.authenticationInfo = authenticationInfo;
        }

        /**
         * Validation runs on the new instance before it is returned, so a null authentication info
         * fails here as IllegalArgumentException "authenticationInfo is null".
         */
        public SaasPreInfo build() {
            SaasPreInfo preInfo = new SaasPreInfo(this);
            preInfo.validate();
            return preInfo;
        }

        /**
         * Optional. It must be called before build, since the message copies the value at
         * construction. Returns this for chaining.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

    }
}
