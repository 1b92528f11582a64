/*
 * Describes the answer to an AuthenticationRequest, with JSON conversion: the echoed operation
 * code and type, an int error code and a result string. Creation through the builder or through
 * fromJson runs validate(). validate() checks only the code and the type, against
 * AuthenticationRequest's shared lists.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class AuthenticationResponse implements Message{
    private final String authenticationCode;
    private final String type;

    /**
     * Not validated, so any int is accepted, including negative values.
     */
    private final int errorCode;
    /**
     * May be null or empty; validate() never reads it.
     */
    private final String authenticationResult;

    private AuthenticationResponse(Builder builder) {
        this.authenticationCode = builder.authenticationCode;
        this.type = builder.type;
        this.errorCode = builder.errorCode;
        this.authenticationResult = builder.authenticationResult;
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException, the same type validate() throws, so
     * one catch handles both.
     */
    public static AuthenticationResponse fromJson(final String json) {
        AuthenticationResponse data;
        try {
            data = GsonHelper.fromJson(json, AuthenticationResponse.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static Builder newBuilder(String authenticationCode, String type, int errorCode,
            String authenticationResult) {
        return new AuthenticationResponse.Builder(authenticationCode, type, errorCode, authenticationResult);
    }

    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public String getAuthenticationResult() {
        return authenticationResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // Unlike the request's checks, these messages leave out the rejected value, so an unknown
        // code yields only "authenticationCode is invalid".
        Preconditions.checkArgument(AuthenticationRequest.OPERATION_LIST.contains(authenticationCode), "authenticationCode is invalid");
        Preconditions.checkArgument(AuthenticationRequest.TYPE_LIST.contains(type), "type is invalid");
    }

    public static final class Builder implements Message.Builder {

        private final String authenticationCode;
        private final String type;

        private final int errorCode;
        private final String authenticationResult;

        private Builder(String authenticationCode, String type, int errorCode, String authenticationResult) {
            this.authenticationCode = authenticationCode;
            this.type = type;
            this.errorCode = errorCode;
            this.authenticationResult = authenticationResult;
        }

        @Override
        public AuthenticationResponse build() {
            AuthenticationResponse data = new AuthenticationResponse(this);
            data.validate();
            return data;
        }
    }
}
