/*
 * Immutable request naming an operation code, an operation string and relying-party info, plus a
 * random request code drawn at construction. The static list of six allowed operation codes is
 * filled when the class initializes. Both validate here and SamsungPassResponse.validate read that
 * list, so a response must carry a code a request could carry. build and fromJson each validate
 * before returning and throw IllegalArgumentException on bad input. toString returns the JSON
 * form.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Random;

public class SamsungPassRequest implements Message {
    public static final String KEY_SAMSUNG_PASS_REQUEST = "key_samsung_pass_request";

    /**
     * Package-private and mutable, and shared with SamsungPassResponse: a code added here becomes
     * valid for responses as well. Reading this field from SamsungPassResponse triggers this
     * class's initialization, so the static block below has filled the list before it is used.
     */
    static ArrayList<String> PASS_OPERATION_LIST = new ArrayList<>();
    /**
     * A single generator is shared by all builds.
     */
    private static final Random REQUEST_CODES = new Random();
    private final int requestCode;
    @Operation
    private final String operationCode;
    private final String operation;
    private final RpInfo rpInfo;

    static {
        PASS_OPERATION_LIST.add(Operation.OPERATION_AUTHENTICATION);
        PASS_OPERATION_LIST.add(Operation.OPERATION_AUTHENTICATION_SIGN);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE_P7SIGN);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE_P7VERIFY);
        PASS_OPERATION_LIST.add(Operation.OPERATION_SIMPLE_LOG_IN);
    }

    private SamsungPassRequest(Builder builder) {
        // This value is not taken from the builder, because each build draws a fresh code in
        // 0..Integer.MAX_VALUE-1, so it is never negative. One generator serves every build, so
        // two requests built in the same millisecond still get different draws.
        requestCode = REQUEST_CODES.nextInt(Integer.MAX_VALUE);
        this.operationCode = builder.operationCode;
        this.operation = builder.operation;
        this.rpInfo = builder.rpInfo;
    }

    /**
     * All three values are fixed here; the builder has no setters.
     */
    public static Builder newBuilder(@Operation String operationCode, String operation, RpInfo rpInfo) {
        return new Builder(operationCode, operation, rpInfo);
    }

    /**
     * Parser failures are wrapped in IllegalArgumentException. validate runs after the try and
     * throws the same type, so an unknown or empty operation code in the JSON fails like a syntax
     * error does.
     */
    public static SamsungPassRequest fromJson(String json) {
        SamsungPassRequest request;
        try {
            request = GsonHelper.fromJson(json, SamsungPassRequest.class);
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

    public String getOperation() {
        return operation;
    }

    @Operation
    public String getOperationCode() {
        return operationCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public RpInfo getRpInfo() {
        return rpInfo;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        Preconditions.checkArgument(!TextUtils.isEmpty(operationCode) && PASS_OPERATION_LIST.contains(this.operationCode), "OperationCode is invalid [" + operationCode + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(operation), "operation is invalid");
    }

    public static final class Builder implements Message.Builder {
        private String operationCode;
        private String operation;
        private RpInfo rpInfo;

        private Builder(@Operation String operationCode, String operation, RpInfo rpInfo) {
            this.operationCode = operationCode;
            this.operation = operation;
            this.rpInfo = rpInfo;
        }

        /**
         * Validates before returning, so an unlisted operation code throws
         * IllegalArgumentException and no request is handed out.
         */
        public SamsungPassRequest build() {
            SamsungPassRequest request = new SamsungPassRequest(this);
            request.validate();
            return request;
        }

    }

    /**
     * The annotation only marks parameters, fields and the getter; the runtime check is the list
     * membership test in validate. Its constants are the values that list holds.
     */
    public @interface Operation {
        String OPERATION_AUTHENTICATION = "operation_authentication";
        String OPERATION_AUTHENTICATION_SIGN = "operation_authentication_sign";
        String OPERATION_CERTIFICATE = "operation_certificate";
        String OPERATION_CERTIFICATE_P7SIGN = "operation_certificate_p7sign";
        String OPERATION_CERTIFICATE_P7VERIFY = "operation_certificate_p7verify";
        String OPERATION_SIMPLE_LOG_IN = "operation_simple_log_in";
    }

}
