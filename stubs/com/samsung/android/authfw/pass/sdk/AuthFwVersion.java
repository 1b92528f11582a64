// Stand-in for the outside pass SDK: the framework versions ProcessPass gates on, written from its
// callers.
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;

public enum AuthFwVersion {
    V20004(20004), V20010(20010), V40000(40000);

    private final int version;

    AuthFwVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /** True when the installed framework is older than the given one (or its version is unknown). */
    public static boolean isNotSupportVersion(Context context, AuthFwVersion required) {
        return ProcessPass.getVersion(context) < required.getVersion();
    }
}
