// Stand-in for the outside pass SDK: extra request data as a JSON object, written from its callers
// (ProcessPass, the v2 messages that carry it).
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AdditionalData {
    private final JsonObject data;

    private AdditionalData(JsonObject data) {
        this.data = data;
    }

    public static AdditionalData fromJson(String json) {
        return new AdditionalData(JsonParser.parseString(json).getAsJsonObject());
    }
}
