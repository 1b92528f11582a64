// Stand-in for the outside pass SDK: argument checks, written from the v2 message classes.
package com.samsung.android.authfw.pass.common.utils;

public class Preconditions {
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
