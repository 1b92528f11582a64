// Stand-in for the outside pass SDK: authenticator names and their verification-type bits, written
// from its callers (ProcessPass: "None", "Fingerprint"; the bits are those of the FIDO UAF
// user-verification registry).
package com.samsung.android.authfw.pass.common;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorType {
    public static final Map<String, Integer> NAMES = new HashMap<>();

    static {
        NAMES.put("Fingerprint", 0x02);
        NAMES.put("Iris", 0x40);
        NAMES.put("None", 0x200);
    }

    /** 0 for a name the pass service does not know; no verification type has that value. */
    public static int integerValueOf(String authenticator) {
        Integer value = NAMES.get(authenticator);
        return value == null ? 0 : value;
    }
}
