// Stand-in for the outside pass SDK: the verification types a request may name, written from its
// caller (AuthenticationInfo.validate); the values are those AuthenticatorType gives.
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.samsung.android.authfw.pass.common.AuthenticatorType;

public class UserVerification {
    public static boolean contains(int verificationType) {
        return AuthenticatorType.NAMES.containsValue(verificationType);
    }
}
