// Stand-in for the outside pass SDK: thrown when the pass service cannot be used, written from its
// callers (PassConnector, ProcessPass, BaseApplication).
package com.samsung.android.authfw.pass.sdk;

public class PassUnsupportedException extends Exception {
    public static final int DEVICE_NOT_SUPPORTED = 1;

    public PassUnsupportedException(int code) {
        super(code == DEVICE_NOT_SUPPORTED ? "Device not supported" : "Pass unsupported (" + code + ")");
    }
}
