// Stand-in for the outside pass SDK: a certificate held by the pass service with its rValue and
// authenticator, written from its caller (ProcessPass.getCertificate).
package com.samsung.android.authfw.pass.sdk.operation;

import java.security.cert.X509Certificate;

public class SCertificate {
    private final X509Certificate certificate;
    private final byte[] rValue;
    private String authenticatorType;

    public SCertificate(X509Certificate certificate, byte[] rValue) {
        this.certificate = certificate;
        this.rValue = rValue;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.authenticatorType = authenticatorType;
    }
}
