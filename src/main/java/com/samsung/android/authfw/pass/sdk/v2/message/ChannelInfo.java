/*
 * Holds a channel identifier and secret, both of which must be non-empty strings, and converts
 * them to and from JSON with the shared GsonHelper. This class uses Guava's Preconditions, so a
 * failed check in validate() throws IllegalArgumentException. fromJson uses that same type for
 * parse errors.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class ChannelInfo implements Message {
    private final String channelId;
    private final String channelSecret;

    public static final class Builder implements Message.Builder {
        private final String channelId;
        private final String channelSecret;

        /**
         * Private; callers obtain a Builder through newBuilder.
         */
        private Builder(String channelId, String channelSecret) {
            this.channelId = channelId;
            this.channelSecret = channelSecret;
        }

        @Override
        public ChannelInfo build() {
            ChannelInfo instance = new ChannelInfo(this);
            instance.validate();
            return instance;
        }
    }

    private ChannelInfo(Builder builder) {
        this.channelId = builder.channelId;
        this.channelSecret = builder.channelSecret;
    }

    public static ChannelInfo fromJson(String json) {
        ChannelInfo instance;
        try {
            // Gson bypasses the Builder, so the validate() call after parsing is what rejects
            // empty or absent fields.
            instance = GsonHelper.fromJson(json, ChannelInfo.class);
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

    public static Builder newBuilder(String channelId, String channelSecret) {
        return new Builder(channelId, channelSecret);
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getChannelSecret() {
        return this.channelSecret;
    }

    /**
     * There is no toString override here, so toJson is the method that renders the field values as
     * text.
     */
    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        // The message is concatenated before checkArgument runs, even when the check passes. A
        // missing id gives "ChannelId is invalid [null]".
        Preconditions.checkArgument(!TextUtils.isEmpty(this.channelId), "ChannelId is invalid [" + this.channelId + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.channelSecret), "ChannelSecret is invalid [" + this.channelSecret + "]");
    }
}
