/*
 * Describes a request made of an operation code, a phase type and a request payload string, with
 * JSON conversion. The accepted codes and types sit in two static lists that the static block
 * fills once from the Operation and Type constants. validate() matches against those lists, and
 * AuthenticationResponse reuses the same lists. Both the builder and fromJson finish with
 * validate(), so a bad value throws IllegalArgumentException when the object is created.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class AuthenticationRequest implements Message{
    /**
     * Package-visible and mutable. A constant added to Operation or Type is still rejected by
     * validate() until it is also added in the static block below.
     */
    static ArrayList<String> OPERATION_LIST = new ArrayList<>();
    static ArrayList<String> TYPE_LIST = new ArrayList<>();

    static {
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_BIND);
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_AUTH);
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_UNBIND);
        OPERATION_LIST.add(Operation.AUTHENTICATION_CI_AUTH);

        TYPE_LIST.add(Type.TYPE_PRE);
        TYPE_LIST.add(Type.TYPE_POST);
        TYPE_LIST.add(Type.TYPE_ALL);
    }

    private final String authenticationCode;
    private final String type;
    private final String request;

    private AuthenticationRequest(Builder builder) {
        this.authenticationCode = builder.authenticationCode;
        this.type = builder.type;
        this.request = builder.request;
    }

    public static AuthenticationRequest fromJson(final String json) {
        AuthenticationRequest data;
        try {
            data = GsonHelper.fromJson(json, AuthenticationRequest.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static Builder newBuilder(@Operation String authenticationCode, @Type String type, String request) {
        return new Builder(authenticationCode, type, request);
    }

    @Operation
    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public String getRequest() {
        return request;
    }

    @Type
    public String getType() {
        return type;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    /**
     * Produces the same JSON as toJson, so logging the object prints the whole request payload.
     */
    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // List.contains compares with equals, so "type_pre" passes while "TYPE_PRE" or null fails,
        // for example with "Type is invalid [TYPE_PRE]".
        Preconditions.checkArgument(OPERATION_LIST.contains(authenticationCode), "OperationCode is invalid [" + authenticationCode + "]");
        Preconditions.checkArgument(TYPE_LIST.contains(type), "Type is invalid [" + type + "]");
        // Only emptiness is checked here; the payload's content is not parsed.
        Preconditions.checkArgument(!TextUtils.isEmpty(request), "request is invalid");
    }

    public static final class Builder implements Message.Builder {

        private final String authenticationCode;
        private final String type;
        private final String request;

        private Builder(@Operation String authenticationCode, @Type String type, String request) {
            this.authenticationCode = authenticationCode;
            this.type = type;
            this.request = request;
        }

        @Override
        public AuthenticationRequest build() {
            AuthenticationRequest data = new AuthenticationRequest(this);
            data.validate();
            return data;
        }
    }

    /**
     * Used both as an annotation on String parameters and as the holder of the allowed string
     * values.
     */
    public @interface Operation {
        String AUTHENTICATION_SAAS_BIND = "authentication_saas_bind";
        String AUTHENTICATION_SAAS_AUTH = "authentication_saas_auth";
        String AUTHENTICATION_SAAS_UNBIND = "authentication_saas_unbind";
        String AUTHENTICATION_CI_AUTH = "authentication_ci_auth";
    }

    public @interface Type {
        String TYPE_PRE = "type_pre";
        String TYPE_POST = "type_post";
        String TYPE_ALL = "type_all";
    }
}
