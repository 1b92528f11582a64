// Stand-in for the outside pass SDK: the answer to the simple log-in transaction, written from its
// callers (ProcessPass builds it, SvcAuthenticationCallback reads it).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class SimpleLoginTransactionResult {
    private int expiredSec;
    private long sentTime;

    public static Builder newBuilder(int expiredSec, long sentTime) {
        Builder builder = new Builder();
        builder.result.expiredSec = expiredSec;
        builder.result.sentTime = sentTime;
        return builder;
    }

    public static SimpleLoginTransactionResult fromJson(String json) {
        return new Gson().fromJson(json, SimpleLoginTransactionResult.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public int getExpiredSec() {
        return expiredSec;
    }

    public long getSentTime() {
        return sentTime;
    }

    public static final class Builder {
        private final SimpleLoginTransactionResult result = new SimpleLoginTransactionResult();

        public SimpleLoginTransactionResult build() {
            return result;
        }
    }
}
