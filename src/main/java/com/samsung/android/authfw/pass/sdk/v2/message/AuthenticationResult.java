/*
 * Carries the outcome of an authentication, with JSON conversion: a required auth token plus
 * optional certificates, a bind assertion and a certification token. The builder takes the token
 * up front and the four optional values through chainable setters. build() and fromJson both call
 * validate(), which requires only that the token be non-empty.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class AuthenticationResult implements Message {

    private final String authToken;
    private final String deviceRootKeyCert;
    private final String accountKeyCert;
    private final String bindAssertion;
    /**
     * This field and the other three non-token fields stay null unless their setter is called or
     * the JSON supplies them.
     */
    private final String certificationToken;

    private AuthenticationResult(AuthenticationResult.Builder builder) {
        this.authToken = builder.authToken;
        this.deviceRootKeyCert = builder.deviceRootKeyCert;
        this.accountKeyCert = builder.accountKeyCert;
        this.bindAssertion = builder.bindAssertion;
        this.certificationToken = builder.certificationToken;
    }

    public static AuthenticationResult fromJson(final String json) {
        AuthenticationResult data;
        try {
            data = GsonHelper.fromJson(json, AuthenticationResult.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    /**
     * newBuilder("") or newBuilder(null) succeeds; the failure only appears when build()
     * validates.
     */
    public static AuthenticationResult.Builder newBuilder(String authToken) {
        return new Builder(authToken);
    }

    public String getAccountKeyCert() {
        return accountKeyCert;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getBindAssertion() {
        return bindAssertion;
    }

    public String getCertificationToken() {
        return certificationToken;
    }

    public String getDeviceRootKeyCert() {
        return deviceRootKeyCert;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(!TextUtils.isEmpty(authToken), "authToken is invalid");
    }

    /**
     * Unlike the other message builders, this one keeps its optional fields mutable. Setters can
     * therefore be called in any order and more than once, and the last value wins.
     */
    public static final class Builder implements Message.Builder {

        private final String authToken;
        private String deviceRootKeyCert;
        private String accountKeyCert;
        private String bindAssertion;
        private String certificationToken;

        private Builder(String authToken) {
            this.authToken = authToken;
        }

        /**
         * Each call creates a new instance from the builder's current values. One builder can
         * therefore produce several results, and later setter calls leave results already built
         * unchanged.
         */
        @Override
        public AuthenticationResult build() {
            AuthenticationResult data = new AuthenticationResult(this);
            data.validate();
            return data;
        }

        /**
         * Returns this so calls can be chained, for example
         * newBuilder(token).setAccountKeyCert(a).setBindAssertion(b).build().
         */
        public Builder setAccountKeyCert(String accountKeyCert) {
            this.accountKeyCert = accountKeyCert;
            return this;
        }

        public Builder setBindAssertion(String bindAssertion) {
            this.bindAssertion = bindAssertion;
            return this;
        }

        public Builder setCertificationToken(String certificationToken) {
            this.certificationToken = certificationToken;
            return this;
        }

        public Builder setDeviceRootKeyCert(String deviceRootKeyCert) {
            this.deviceRootKeyCert = deviceRootKeyCert;
            return this;
        }
    }
}
