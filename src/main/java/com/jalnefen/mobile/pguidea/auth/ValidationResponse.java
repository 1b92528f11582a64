package com.jalnefen.mobile.pguidea.auth;

import f.b.c.y.c;

/**
 * ciEnc and prefillAccessTokenEnc are Base64 AES ciphertext, decrypted with the key from
 * encryptKeysWithCertificate.
 */
public class ValidationResponse {
    @c("resultCode")
    private String resultCode;
    @c("resultMessage")
    private String resultMessage;
    @c("ciEnc")
    private String ciEnc;
    @c("prefillAccessTokenEnc")
    private String prefillAccessTokenEnc;
    @c("userIdEnc")
    private String userIdEnc;

    public String getCiEnc() {
        return this.ciEnc;
    }

    public String getPrefillAccessTokenEnc() {
        return this.prefillAccessTokenEnc;
    }
}
