/*
 * start() schedules runBatch with a fixed delay of scanInterval between the end of one batch and
 * the start of the next; setScanInterval replaces that schedule and stop() ends it for good. Each
 * batch pulls from the sink, filters, and pushes back to the same sink. minRssi may change from
 * any thread between batches, while failures is touched only inside runBatch.
 */
package com.melvilia.scanner.scan;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The batch loop of the legacy scan. Every scanInterval ms it drains the devices the sink has
 * collected since the last batch, turns each into one row (BEACON_INFO and BEACON_SCAN keys
 * merged), keeps rows at or above minRssi whose UUID passes the filter, and hands a non-empty
 * batch to the sink. A batch that fails is retried with the next tick; once more than retryCount
 * batches in a row have failed the error goes to the sink. The first batch runs reportDelay ms
 * after start.
 */
class ScanEngine {
    private final ScanResultSink sink;
    private final String[] uuidFilter;
    private final int reportDelay;
    private final int retryCount;
    /**
     * Volatile because setMinRssi is not synchronized: a threshold set from another thread is seen
     * by the next batch.
     */
    private volatile int minRssi;
    private int scanInterval;
    /**
     * Count of consecutive failed batches; any batch that finishes without an exception sets it
     * back to 0.
     */
    private int failures = 0;

    private final ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> loop = null;

    ScanEngine(Context context, ScanResultSink sink, int minRssi, int scanInterval, int threadCount,
               String[] uuidFilter, int reportDelay, int retryCount) {
        this.sink = sink;
        this.minRssi = minRssi;
        this.scanInterval = scanInterval;
        this.uuidFilter = uuidFilter;
        this.reportDelay = reportDelay;
        this.retryCount = retryCount;
        this.executor = new ScheduledThreadPoolExecutor(threadCount);
    }

    synchronized void start() {
        schedule(reportDelay);
    }

    synchronized void stop() {
        // shutdownNow is final: schedule() then returns at once, so start() or setScanInterval
        // after stop() never resumes batches.
        executor.shutdownNow();
        loop = null;
    }

    synchronized void setThreadCount(int count) {
        executor.setCorePoolSize(count);
    }

    void setMinRssi(int rssi) {
        minRssi = rssi;
    }

    synchronized void setScanInterval(int ms) {
        scanInterval = ms;
        // Before start() there is no loop; the new interval is only stored and takes effect when
        // start() schedules.
        if (loop != null) {
            loop.cancel(false);
            // The new interval is also the initial delay, so after a change the next batch comes
            // ms later, not reportDelay later.
            schedule(ms);
        }
    }

    private void schedule(long initialDelay) {
        if (executor.isShutdown()) {
            return;
        }
        loop = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                runBatch();
            }
        }, initialDelay, scanInterval, TimeUnit.MILLISECONDS);
    }

    private void runBatch() {
        try {
            ArrayList<BeaconDevice> live = sink.currentResults();
            // No collection yet counts as a success and clears the failure streak.
            if (live == null) {
                failures = 0;
                return;
            }
            ArrayList<BeaconDevice> devices;
            // The copy and the clear happen in one step under the list's monitor; code that adds
            // while holding the same monitor cannot slip a device in between them.
            synchronized (live) {
                devices = new ArrayList<BeaconDevice>(live);
                live.clear();
            }

            ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
            for (BeaconDevice device : devices) {
                ContentValues row = device.toBeaconInfoValues();
                if (row == null) {
                    continue;
                }
                // A missing RSSIAt1M is passed as 0 to toScanValues.
                Integer txPower = row.getAsInteger("RSSIAt1M");
                ContentValues scan = device.toScanValues(txPower == null ? 0 : txPower);
                if (scan == null) {
                    continue;
                }
                // Keys present in both maps take the scan value.
                row.putAll(scan);
                if (row.getAsInteger("RSSI_POWER") < minRssi || !passesUuidFilter(row.getAsString("UUID"))) {
                    continue;
                }
                rows.add(row);
            }
            failures = 0;
            if (!rows.isEmpty()) {
                sink.deliverResults(rows);
            }
        } catch (Exception e) {
            // With retryCount 2, the first and second failures in a row stay silent and the third
            // goes to deliverError and restarts the count; with 0, every failure is reported.
            if (++failures > retryCount) {
                failures = 0;
                sink.deliverError(e);
            }
        }
    }

    private boolean passesUuidFilter(String uuid) {
        // No filter, or an empty one, accepts every UUID.
        if (uuidFilter == null || uuidFilter.length == 0) {
            return true;
        }
        for (String allowed : uuidFilter) {
            // Matching ignores case, so a lower-case entry still matches the upper-case form
            // HexUtils produces; a null uuid matches nothing.
            if (allowed != null && allowed.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }
}
