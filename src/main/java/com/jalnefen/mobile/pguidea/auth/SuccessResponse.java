package com.jalnefen.mobile.pguidea.auth;

import f.b.c.y.c;

/**
 * PassAuthHelper treats only the exact value "Y" in success as a match.
 */
public class SuccessResponse {
    @c("success")
    private String success;

    public String getSuccess() {
        return this.success;
    }
}
