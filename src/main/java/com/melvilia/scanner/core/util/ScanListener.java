package com.melvilia.scanner.core.util;

/**
 * Told by ScanTimer when the Bluetooth adapter is found switched on or off.
 */
public interface ScanListener {
    /**
     * @param requester the number of the timer check that saw the change
     */
    void onBluetoothStateChanged(int requester, boolean enabled);
}
