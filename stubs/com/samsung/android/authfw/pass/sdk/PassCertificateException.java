// Stand-in for the outside pass SDK: a certificate signing refusal, written from its caller
// (ProcessPass.p7Sign).
package com.samsung.android.authfw.pass.sdk;

public class PassCertificateException extends Exception {
    public static final int DEFAULT = 0;
    public static final int UVI_MISMATCH = 1;
    public static final int VERIFICATION_METHOD_MISMATCH = 2;

    public PassCertificateException(int code) {
        super("Certificate operation refused (" + code + ")");
    }
}
