/*
 * Immutable message holding authentication info, a session key, a boolean flag, an attachment
 * string and optional additional data. It is built via newBuilder(...), an optional
 * setAdditionalData, then build, or parsed from JSON. Both build and fromJson call validate, which
 * requires non-null authentication info and a non-empty session key. Everything else, including a
 * null attachment, is accepted. Failures of either kind reach the caller as
 * IllegalArgumentException.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.args.AdditionalData;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SimpleLogInPreInfo implements Message {

    private final AuthenticationInfo authenticationInfo;
    private final String sessionKey;
    /**
     * A primitive, so it is never null; validate ignores it.
     */
    private final boolean useCI;
    /**
     * Optional: validate accepts null or empty.
     */
    private final String attachment;
    private final AdditionalData additionalData;

    private SimpleLogInPreInfo(Builder builder) {
        this.authenticationInfo = builder.authenticationInfo;
        this.sessionKey = builder.sessionKey;
        this.useCI = builder.useCI;
        this.attachment = builder.attachment;
        this.additionalData = builder.additionalData;
    }

    /**
     * All values except additional data are fixed here; newBuilder(info, "", true, null).build()
     * throws because the session key is empty.
     */
    public static Builder newBuilder(AuthenticationInfo authenticationInfo, String sessionKey, boolean useCI, String attachment) {
        return new Builder(authenticationInfo, sessionKey, useCI, attachment);
    }

    /**
     * Parser failures become IllegalArgumentException. validate runs after the try and throws the
     * same type for a missing session key or authentication info.
     */
    public static SimpleLogInPreInfo fromJson(String json) {
        SimpleLogInPreInfo preInfo;
        try {
            preInfo = GsonHelper.fromJson(json, SimpleLogInPreInfo.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        preInfo.validate();
        return preInfo;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public String getAttachment() {
        return attachment;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isUseCI() {
        return useCI;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(authenticationInfo != null, "authenticationInfo is null");
        Preconditions.checkArgument(!TextUtils.isEmpty(sessionKey), "sessionKey is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final AuthenticationInfo authenticationInfo;
        private final String sessionKey;
        private final boolean useCI;
        private final String attachment;
        private AdditionalData additionalData = null;

        private Builder(AuthenticationInfo authenticationInfo, String sessionKey, boolean useCI, String attachment) {
            this.authenticationInfo = authenticationInfo;
            this.sessionKey = sessionKey;
            this.useCI = useCI;
            this.attachment = attachment;
        }

        /**
         * Validates the new instance before returning it, so a message with an empty session key
         * is never handed out.
         */
        public SimpleLogInPreInfo build() {
            SimpleLogInPreInfo preInfo = new SimpleLogInPreInfo(this);
            preInfo.validate();
            return preInfo;
        }

        /**
         * Must be called before build, because the message copies the value at construction.
         * Returns this for chaining.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

    }

}
