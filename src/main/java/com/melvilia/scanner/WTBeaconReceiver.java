/*
 * Filters system Bluetooth state broadcasts down to the two final states and forwards them to one
 * listener, set by the registering scanner.
 */
package com.melvilia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BeaconScanner for BluetoothAdapter.ACTION_STATE_CHANGED: tells its listener when
 * Bluetooth has come on or gone off.
 */
public class WTBeaconReceiver extends BroadcastReceiver {

    public interface StateListener {
        void onBluetoothOn();

        void onBluetoothOff();
    }

    private StateListener stateListener;

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener, or for any other action, the broadcast is dropped.
        if (stateListener == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // TURNING_ON, TURNING_OFF and a missing extra (read as ERROR) fall through both branches,
        // so each switch is reported once, in its end state.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            stateListener.onBluetoothOn();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            stateListener.onBluetoothOff();
        }
    }
}
