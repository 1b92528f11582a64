/*
 * Carries the four service identifiers for one authentication call and converts them to and from
 * JSON. An instance comes from either newBuilder(...).build() or fromJson, and both paths end in
 * validate(), so any instance they return has passed its checks. validate() rejects a null or
 * empty id and any verificationType that UserVerification.contains does not accept, throwing
 * IllegalArgumentException through Guava's Preconditions.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class AuthenticationInfo implements Message {

    private final String svcUserId;
    private final String svcEventId;
    private final String svcBizCode;
    /**
     * Checked only through UserVerification.contains; this class puts no numeric range on the int
     * itself.
     */
    private final int verificationType;

    private AuthenticationInfo(Builder builder) {
        this.svcUserId = builder.svcUserId;
        this.svcEventId = builder.svcEventId;
        this.svcBizCode = builder.svcBizCode;
        this.verificationType = builder.verificationType;
    }

    /**
     * The listed parse failures are rethrown as IllegalArgumentException, the same type validate()
     * throws, so one catch covers both malformed and incomplete input. The fields come from the
     * JSON rather than the builder, which is why validate() must still run afterwards.
     */
    public static AuthenticationInfo fromJson(final String json) {
        AuthenticationInfo data;
        try {
            data = GsonHelper.fromJson(json, AuthenticationInfo.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        data.validate();
        return data;
    }

    public static AuthenticationInfo.Builder newBuilder(String svcUserId, String svcEventId, String svcBizCode,
            int verificationType) {
        return new AuthenticationInfo.Builder(svcUserId, svcEventId, svcBizCode, verificationType);
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public int getVerificationType() {
        return verificationType;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // TextUtils.isEmpty is true for both null and "", so a missing id fails with a message
        // such as "SvcUserId is invalid [null]".
        Preconditions.checkArgument(!TextUtils.isEmpty(svcUserId), "SvcUserId is invalid [" + svcUserId + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(svcEventId), "SvcEventId is invalid [" + svcEventId + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(svcBizCode), "SvcBizCode is invalid [" + svcBizCode + "]");
        Preconditions.checkArgument(UserVerification.contains(verificationType),
                "Invalid verificationType [" + verificationType + "]");
    }

    /**
     * Receives all four values from newBuilder and has no setters, so build() only copies them and
     * validates.
     */
    public static final class Builder implements Message.Builder {

        private final String svcUserId;
        private final String svcEventId;
        private final String svcBizCode;
        private final int verificationType;

        private Builder(String svcUserId, String svcEventId, String svcBizCode, int verificationType) {
            this.svcUserId = svcUserId;
            this.svcEventId = svcEventId;
            this.svcBizCode = svcBizCode;
            this.verificationType = verificationType;
        }

        @Override
        public AuthenticationInfo build() {
            AuthenticationInfo data = new AuthenticationInfo(this);
            data.validate();
            return data;
        }
    }
}
