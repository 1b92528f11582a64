/*
 * Receives scan result rows and errors; returning true from onResults stops the scan.
 */
package com.melvilia.scanner.scan;

import android.content.ContentValues;

import java.util.ArrayList;

public interface ScanResultListener {
    boolean onResults(ArrayList<ContentValues> results);

    void onError(Exception e);
}
