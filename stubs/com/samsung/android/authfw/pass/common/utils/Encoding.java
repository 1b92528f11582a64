// Stand-in for the outside pass SDK: its encoding helpers, written from the caller
// (ProcessPass.getCertificate).
package com.samsung.android.authfw.pass.common.utils;

public class Encoding {
    public static class Base64 {
        public static byte[] decode(String text) {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        }
    }
}
