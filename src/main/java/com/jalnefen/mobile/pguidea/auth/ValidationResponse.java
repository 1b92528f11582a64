/*
 * Gson model of the validation reply. Only ciEnc and prefillAccessTokenEnc have getters, and both
 * hold Base64 AES ciphertext that PassAuthHelper.decryptAes opens with the flow's session key.
 */
package com.jalnefen.mobile.pguidea.auth;

import com.google.gson.annotations.SerializedName;

public class ValidationResponse {
    @SerializedName("resultCode")
    private String resultCode;
    @SerializedName("resultMessage")
    private String resultMessage;
    @SerializedName("ciEnc")
    private String ciEnc;
    @SerializedName("prefillAccessTokenEnc")
    private String prefillAccessTokenEnc;
    @SerializedName("userIdEnc")
    private String userIdEnc;

    public String getCiEnc() {
        return this.ciEnc;
    }

    public String getPrefillAccessTokenEnc() {
        return this.prefillAccessTokenEnc;
    }
}
