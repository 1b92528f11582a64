/*
 * Immutable response carrying an int request code, an operation code and a result string, built
 * via its Builder or parsed from JSON. validate reuses SamsungPassRequest's allowed-code list, so
 * a response can name only one of the six request operations, and it requires a non-null result.
 * Both build and fromJson validate, turning any bad input into IllegalArgumentException.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class SamsungPassResponse implements Message {
    public static final String KEY_SAMSUNG_PASS_RESPONSE = "key_samsung_pass_response";
    private final int requestCode;
    private final String operationCode;
    private final String result;

    private SamsungPassResponse(Builder builder) {
        requestCode = builder.requestCode;
        operationCode = builder.operationCode;
        result = builder.result;
    }

    /**
     * The request code is accepted as any int, including negative values; nothing here compares it
     * with a request.
     */
    public static Builder newBuilder(int requestCode, String operationCode, String result) {
        return new Builder(requestCode, operationCode, result);
    }

    /**
     * Parser failures are wrapped in IllegalArgumentException, and validate, run after the try,
     * throws the same type.
     */
    public static SamsungPassResponse fromJson(String json) {
        SamsungPassResponse response;
        try {
            response = GsonHelper.fromJson(json, SamsungPassResponse.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        response.validate();
        return response;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getResult() {
        return result;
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
        Preconditions.checkArgument(!TextUtils.isEmpty(operationCode) && SamsungPassRequest.PASS_OPERATION_LIST.contains(operationCode), "OperationCode is invalid [" + operationCode + "]");
        Preconditions.checkArgument(result != null, "result is null");
    }

    public static final class Builder implements Message.Builder {
        private final int requestCode;
        private final String operationCode;
        private final String result;

        private Builder(int requestCode, String operationCode, String result) {
            this.requestCode = requestCode;
            this.operationCode = operationCode;
            this.result = result;
        }

        /**
         * Validates before returning, so an operation code outside the request list throws
         * IllegalArgumentException.
         */
        public SamsungPassResponse build() {
            SamsungPassResponse response = new SamsungPassResponse(this);
            response.validate();
            return response;
        }

    }

}
