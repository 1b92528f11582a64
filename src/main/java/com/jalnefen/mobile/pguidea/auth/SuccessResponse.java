/*
 * Gson model of the check-CI reply; only an exact "Y" in success counts as a match.
 */
package com.jalnefen.mobile.pguidea.auth;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {
    @SerializedName("success")
    private String success;

    public String getSuccess() {
        return this.success;
    }
}
