/*
 * Polls the Bluetooth adapter on a background timer and calls its listener only when the enabled
 * state differs from the last one read.
 */
package com.melvilia.scanner.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the Bluetooth adapter while a legacy scan runs: every reportDelay ms (1 s when 0 or
 * less) it reads whether the adapter is enabled and reports each change to its listener. It
 * starts when made and runs until stop().
 */
public class ScanTimer {
    private static final int DEFAULT_PERIOD = 1000;

    private final Timer timer = new Timer("ScanTimer", true);

    public ScanTimer(Context context, final ScanListener listener, int reportDelay) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // One-element arrays serve as mutable cells the timer task can update; the state is first
        // read here, so a change is reported only relative to the state at construction.
        final boolean[] enabled = { isEnabled(manager) };
        final int[] checks = { 0 };
        int period = reportDelay > 0 ? reportDelay : DEFAULT_PERIOD;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Counts every check, not only changes, so the numbers passed to the listener can
                // skip: a change seen at the third tick reports 3.
                checks[0]++;
                boolean now = isEnabled(manager);
                if (now != enabled[0]) {
                    enabled[0] = now;
                    listener.onBluetoothStateChanged(checks[0], now);
                }
            }
        }, period, period);
    }

    private static boolean isEnabled(BluetoothManager manager) {
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void stop() {
        // A cancelled Timer cannot be scheduled again, so a stopped ScanTimer stays stopped and a
        // new one must be made.
        timer.cancel();
    }
}
