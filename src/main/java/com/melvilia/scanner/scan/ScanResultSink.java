/*
 * Implemented by BeaconScanManager to accept result rows and errors and to expose its live hit
 * list.
 */
package com.melvilia.scanner.scan;

import android.content.ContentValues;

import java.util.ArrayList;

interface ScanResultSink {
    void deliverResults(ArrayList<ContentValues> results);

    void deliverError(Exception e);

    ArrayList<BeaconDevice> currentResults();
}
