// Stand-in for the outside pass SDK: reads the pass service's state word, written from its callers
// (ProcessPass, PassAuthHelper: 0 is the only state in which the flows go on).
package com.samsung.android.authfw.pass.sdk;

public class PassStatus {
    /** Every other value (16/17 not registered, 32 unsupported, 2048 updating, errors) carries a flag. */
    public static boolean isActivated(long state) {
        return state == 0;
    }
}
