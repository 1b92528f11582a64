package com.jalnefen.mobile.pguidea.auth;

import f.b.c.y.c;

/**
 * Flags stay as the strings received, and callers compare their text. A missing key leaves null.
 */
public class PrefillResponse {
    @c("inActiveYn")
    private String inActiveYn;

    @c("success")
    private String success;
    @c("prefillYn")
    private String prefillYn;
    @c("userYn")
    private String userYn;
    @c("prefillInfoEnc")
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
