/*
 * Sends legacy scan messages to the Android log under one tag, at error or debug level.
 */
package com.melvilia.scanner.core.util;

import android.util.Log;

/**
 * Log of the legacy scan pipeline (BeaconScanManager, the advertising parsers). Level "ERR" goes
 * to the error log, anything else (usually null) to the debug log.
 */
public class BeaconLog {
    private static final String TAG = "BeaconScan";

    public static void log(String level, String msg) {
        if ("ERR".equals(level)) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void logException(Exception e) {
        // String.valueOf turns a missing message into the text "null", and passing e makes the log
        // entry carry its stack trace.
        Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
    }
}
