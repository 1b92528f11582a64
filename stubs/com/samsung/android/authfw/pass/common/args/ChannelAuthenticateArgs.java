// Stand-in for the outside pass SDK: service authentication arguments with a channel, written from
// its caller (ProcessPass).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class ChannelAuthenticateArgs {
    private AuthenticateArgs authenticateArgs;
    private String channelId;
    private String channelSecret;

    public static ChannelAuthenticateArgs fromJson(String json) {
        return new Gson().fromJson(json, ChannelAuthenticateArgs.class);
    }

    public AuthenticateArgs getAuthenticateArgs() {
        return authenticateArgs;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelSecret() {
        return channelSecret;
    }
}
