/*
 * Gson model whose string fields hold the inActiveYn, prefillYn, userYn and prefillInfoEnc values.
 * success is read from the JSON but has no getter, and keys missing from the reply stay null
 * because no field has a default.
 */
package com.jalnefen.mobile.pguidea.auth;

import com.google.gson.annotations.SerializedName;

public class PrefillResponse {
    @SerializedName("inActiveYn")
    private String inActiveYn;

    @SerializedName("success")
    private String success;
    @SerializedName("prefillYn")
    private String prefillYn;
    @SerializedName("userYn")
    private String userYn;
    @SerializedName("prefillInfoEnc")
    private String prefillInfoEnc;

    public String getInActiveYn() {
        return inActiveYn;
    }

    public String getPrefillInfoEnc() {
        return prefillInfoEnc;
    }

    public String getPrefillYn() {
        return prefillYn;
    }

    public String getUserYn() {
        return userYn;
    }

}
