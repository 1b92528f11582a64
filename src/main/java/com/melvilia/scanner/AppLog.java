/*
 * Sends debug lines to logcat under WTBeacon.scan, WTBeacon.data or WTBeacon.bind, so each concern
 * can be filtered on its own tag.
 */
package com.melvilia.scanner;

import android.util.Log;

/**
 * Debug log of the scanner, one tag per concern: scanning, beacon data and the service binding.
 */
class AppLog {
    private static final String TAG = "WTBeacon";

    static void scan(String msg) {
        Log.d(TAG + ".scan", msg);
    }

    static void data(String msg) {
        Log.d(TAG + ".data", msg);
    }

    static void bind(String msg) {
        Log.d(TAG + ".bind", msg);
    }
}
