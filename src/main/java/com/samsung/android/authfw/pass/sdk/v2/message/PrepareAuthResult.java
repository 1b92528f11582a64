/*
 * Carries a challenge byte array and a pre-token, plus optional expiry seconds and sent time. The
 * two numbers are kept as decimal strings: the Builder setters convert them with String.valueOf
 * and the getters parse them back. As a result, the JSON form holds them as strings. Both build()
 * and fromJson finish with validate(), which checks only the challenge and pre-token.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class PrepareAuthResult implements Message {
    private final byte[] challenge;
    private final String preToken;
    private final String expiredSec;
    private final String sentTime;

    public static final class Builder implements Message.Builder {
        private final byte[] challenge;
        /**
         * Non-final because these fields are optional and set after construction; they stay null
         * if the setters are never called.
         */
        private String expiredSec;
        private final String preToken;
        private String sentTime;

        private Builder(byte[] challenge, String preToken) {
            this.challenge = challenge;
            this.preToken = preToken;
        }

        @Override
        public PrepareAuthResult build() {
            PrepareAuthResult instance = new PrepareAuthResult(this);
            instance.validate();
            return instance;
        }

        public Builder setExpiredSec(int expiredSec) {
            // For example, setExpiredSec(300) stores "300". toJson writes it as the string "300",
            // and getExpiredSec turns it back into 300.
            this.expiredSec = String.valueOf(expiredSec);
            return this;
        }

        public Builder setSentTime(long sentTime) {
            this.sentTime = String.valueOf(sentTime);
            return this;
        }
    }

    private PrepareAuthResult(Builder builder) {
        this.challenge = builder.challenge;
        this.preToken = builder.preToken;
        this.expiredSec = builder.expiredSec;
        this.sentTime = builder.sentTime;
    }

    public static PrepareAuthResult fromJson(String json) {
        PrepareAuthResult instance;
        try {
            // Gson fills the fields without the Builder, so validate() after parsing applies the
            // same checks as build(). Parse errors become IllegalArgumentException.
            instance = GsonHelper.fromJson(json, PrepareAuthResult.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        instance.validate();
        return instance;
    }

    public static Builder newBuilder(byte[] challenge, String preToken) {
        return new Builder(challenge, preToken);
    }

    public byte[] getChallenge() {
        return this.challenge;
    }

    public int getExpiredSec() {
        // If expiredSec was never set, or the parsed JSON held a non-numeric value,
        // Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(this.expiredSec);
    }

    public String getPreToken() {
        return this.preToken;
    }

    public long getSentTime() {
        // Same conversion as getExpiredSec, but to long; a null or non-numeric sentTime throws
        // NumberFormatException.
        return Long.parseLong(this.sentTime);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // Any non-null challenge passes, including an empty array. expiredSec and sentTime are not
        // checked here.
        Preconditions.checkArgument(this.challenge != null, "challenge is null");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.preToken), "preToken is invalid");
    }
}
