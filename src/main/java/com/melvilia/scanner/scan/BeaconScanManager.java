/*
 * Runs one BLE scan session. start() needs an already enabled adapter. It begins the legacy LE
 * scan with this object as callback, then creates the handler, the shared hit list, a ScanTimer
 * and a ScanEngine, each given this object. onLeScan appends hits to the list. ScanResultSink
 * calls from other threads post results or errors to the handler, and handleMessage delivers them
 * to the ScanResultListener on the handler's thread. An error, a true return from onResults, or a
 * failed restart calls stop(), which tears down in roughly reverse order and nulls the fields that
 * other threads check.
 */
package com.melvilia.scanner.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvilia.scanner.core.util.BeaconLog;
import com.melvilia.scanner.core.util.ScanListener;
import com.melvilia.scanner.core.util.ScanTimer;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BeaconScanManager implements BluetoothAdapter.LeScanCallback, Handler.Callback, ScanResultSink, ScanListener {
    /**
     * Message codes routed through handleMessage. The Bundle key below carries the result list
     * from deliverResults to the SCAN_RESULT case.
     */
    private static final int WHAT_SCAN_MANAGER_SCAN_RESULT = 100;
    private static final int WHAT_SCAN_MANAGER_ERROR = 200;
    private static final int WHAT_SCAN_MANAGER_RESTART = 300;
    private static final String PARAMETER_BEACON_SCAN_RESULTS = "1.4";

    private Context context = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private ScanEngine scanEngine = null;
    private ScanTimer scanTimer = null;
    private ScanResultListener resultListener = null;

    private Handler handler = null;

    /**
     * Starts at the lowest value setMinRssi allows.
     */
    private int minRssi = -120;
    private int scanInterval = 2000;
    private int threadCount = 3;
    /**
     * Nothing in this class changes reportDelay or retryCount, so ScanTimer and ScanEngine always
     * receive 0 for them.
     */
    private int reportDelay = 0;
    private int retryCount = 0;
    /**
     * The RESTART message restarts the LE scan only while this is false, so by default the LE
     * scan is restarted every second.
     */
    private boolean scanning = false;
    /**
     * Applies only to positive RSSI values in onLeScan: 0 keeps them, 1 drops the hit, and any
     * other value replaces the RSSI. With the default, a reading of 127 is stored as -120.
     */
    private int rssiMode = -120;

    /**
     * Keys are MAC addresses. When the filter is null or empty, every device passes.
     */
    private JSONObject macFilter = null;
    private String[] uuidFilter = null;
    /**
     * Shared between the LE callback and the scan engine. It is null outside a start..stop
     * session.
     */
    private ArrayList<BeaconDevice> results = null;

    //---------------------------------------------------------------------------------------------
    //	Constructor
    //---------------------------------------------------------------------------------------------
    public BeaconScanManager( Context context, ScanResultListener listener ){
        this.context = context;
        resultListener = listener;

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get( Calendar.YEAR );

        // Fails fast with IllegalStateException, so a manager can't be built on a device without
        // the BLE feature.
        checkBleSupport();
    }

    private void checkBleSupport(){
        if( context.getPackageManager().hasSystemFeature( "android.hardware.bluetooth_le" ) == false ){
            throw new IllegalStateException( "Device is not supported BLE" );
        }
    }

    //---------------------------------------------------------------------------------------------
    //	Enable Bluetooth
    //---------------------------------------------------------------------------------------------
    private static boolean enableBluetooth( Context context, boolean autoRequest ){
        // Returns true at once when the adapter is enabled. With autoRequest it calls
        // adapter.enable(), whose true result only means enabling has begun. start() passes false,
        // so there it is only a check. Any exception, such as a missing manager, gives false.
        try{
            BluetoothManager manager = (BluetoothManager)context.getSystemService( Context.BLUETOOTH_SERVICE );
            BluetoothAdapter adapter = manager.getAdapter();
            boolean enabled = adapter.isEnabled();

            if( enabled == true ){
                return true;
            }
            else if( (autoRequest == true) && (adapter.enable() == true) ){
                return true;
            }
        }
        catch( Exception e ){
            BeaconLog.logException( e );
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    //	100 - Results
    //---------------------------------------------------------------------------------------------
    @Override
    public void deliverResults( ArrayList<ContentValues> values ){
        // May be called from other threads. Results arriving after stop (when the handler is null)
        // are dropped. Local copy taken because stop() sets the field to null.
        Handler tmphandler = handler;
        if( tmphandler != null ){
            Bundle bundle = new Bundle();
            // Results cross threads as a parcelable list in a Bundle. The SCAN_RESULT case reads
            // it back under the same key.
            bundle.putParcelableArrayList( PARAMETER_BEACON_SCAN_RESULTS, values );

            Message msg = tmphandler.obtainMessage( WHAT_SCAN_MANAGER_SCAN_RESULT );
            msg.setData( bundle );
            msg.sendToTarget();
        }
    }

    //---------------------------------------------------------------------------------------------
    //	Bluetooth State Changed
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBluetoothStateChanged( int requester, boolean enabled ){
        // Only a disable matters. It becomes an ERROR message, so stop() and onError run on the
        // handler's thread.
        BeaconLog.log( null, "[BeaconScanManager][onBluetoothStateChanged] RequestNum[" + requester + "]" );
        Handler tmphandler = handler;
        if( (tmphandler != null) && (enabled == false) ){
            IllegalAccessException e = new IllegalAccessException( "Bluetooth is disabled" );
            tmphandler.obtainMessage( WHAT_SCAN_MANAGER_ERROR, e ).sendToTarget();
        }
    }

    //---------------------------------------------------------------------------------------------
    //	200 - Error
    //---------------------------------------------------------------------------------------------
    @Override
    public void deliverError( Exception e ){
        // Only the log remains when this arrives after stop().
        BeaconLog.log( null, "[BeaconScanManager][onDeviceScanError] error[" + e.getLocalizedMessage() + "]" );
        Handler tmphandler = handler;
        if( tmphandler != null ){
            tmphandler.obtainMessage( WHAT_SCAN_MANAGER_ERROR, e ).sendToTarget();
        }
    }

    //---------------------------------------------------------------------------------------------
    //	Current Results
    //---------------------------------------------------------------------------------------------
    @Override
    public ArrayList<BeaconDevice> currentResults(){
        // Returns null rather than an empty list. Otherwise it returns the live list, which stop()
        // clears. Callers lock the list while they read it.
        ArrayList<BeaconDevice> list = results;
        if( (list == null) || list.isEmpty() ){
            return null;
        }

        return list;
    }

    //---------------------------------------------------------------------------------------------
    //	Running ?
    //---------------------------------------------------------------------------------------------
    public boolean isRunning(){
        // scanEngine is set only at the end of a successful start() and cleared in stop(), so it
        // marks a live session.
        return (scanEngine != null);
    }

    //---------------------------------------------------------------------------------------------
    //	Set Thread Count
    //	(1 ~ 10)
    //---------------------------------------------------------------------------------------------
    public void setThreadCount( int count ){
        // Clamps the value, so 0 becomes 1 and 25 becomes 10. It is pushed to a running engine at
        // once, otherwise used at the next start().
        if( count < 1 ){
            threadCount = 1;
        }
        else if( count > 10 ){
            threadCount = 10;
        }
        else{
            threadCount = count;
        }
        if( scanEngine != null ){
            scanEngine.setThreadCount( threadCount );
        }
    }

    @Override
    public boolean handleMessage( Message msg ){
        try{
            switch( msg.what ){

                case WHAT_SCAN_MANAGER_SCAN_RESULT: {
                    if( resultListener != null ){
                        // peekData returns the Bundle that deliverResults attached. A true reply
                        // from the listener ends the session after delivery.
                        ArrayList<ContentValues> values = msg.peekData().getParcelableArrayList( PARAMETER_BEACON_SCAN_RESULTS );
                        boolean stopRun = resultListener.onResults( values );
                        if( stopRun == true ){
                            stop();
                        }
                    }
                    break;
                }

                case WHAT_SCAN_MANAGER_ERROR: {
                    // The session stops before the listener is told, so isRunning() is already
                    // false inside onError.
                    stop();
                    if (this.resultListener != null) {
                        this.resultListener.onError((Exception) msg.obj);
                    }
                    break;
                }

                // Restarts the LE scan while not scanning and reschedules itself every second
                case WHAT_SCAN_MANAGER_RESTART: {
                    Handler tmphandler = this.handler;
                    if (tmphandler != null) {
                        // Clears any pending RESTART so that only one periodic chain is ever
                        // queued.
                        tmphandler.removeMessages(WHAT_SCAN_MANAGER_RESTART);
                        if( scanning == false ){
                            if( (bluetoothAdapter != null) ){
                                // The scan is stopped before it starts again so the callback isn't
                                // registered twice. A failed start throws into the catch below,
                                // which stops the session and reports the error.
                                bluetoothAdapter.stopLeScan( this );
                                if( bluetoothAdapter.startLeScan( this ) == false ){
                                    throw new Exception( "Restarting scan is failed" );
                                }
                            }
                        }

                        // Rescheduled every 1000 ms whether or not a restart ran. The chain ends
                        // only when stop() removes the message and nulls the handler.
                        tmphandler.sendEmptyMessageDelayed( WHAT_SCAN_MANAGER_RESTART, 1000 );
                    }
                    break;
                }
            }
        }
        catch( Exception e ){
            // Any exception here, including one thrown by the listener, ends the session and is
            // reported through onError.
            BeaconLog.logException( e );
            stop();
            if( resultListener != null ){
                resultListener.onError( e );
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    //	Set Min. RSSI
    //	(-120 ~ -1)
    //---------------------------------------------------------------------------------------------
    public void setMinRssi( int rssi ){
        // Clamps to -120..-1, so 5 becomes -1 and -150 becomes -120. It is applied live if an
        // engine is running.
        if( rssi > -1 ){
            minRssi = -1;
        }
        else if( rssi < -120 ){
            minRssi = -120;
        }
        else{
            minRssi = rssi;
        }
        if( scanEngine != null ){
            scanEngine.setMinRssi( minRssi );
        }
    }

    //---------------------------------------------------------------------------------------------
    //	Set Scan Interval
    //	(500 ~ 10000)
    //---------------------------------------------------------------------------------------------
    public void setScanInterval( int ms ){
        // Clamps to 500..10000 ms, so 100 becomes 500. It is applied live if an engine is running.
        if( ms < 500 ){
            scanInterval = 500;
        }
        else if( ms > 10000 ){
            scanInterval = 10000;
        }
        else{
            scanInterval = ms;
        }
        if( scanEngine != null ){
            scanEngine.setScanInterval( scanInterval );
        }
    }

    //---------------------------------------------------------------------------------------------
    //	Start
    //---------------------------------------------------------------------------------------------
    public boolean start(){
        // do/while(false) lets each failed check break to one cleanup path that calls stop() and
        // returns false.
        do{
            if( enableBluetooth( context, false ) == false ){
                break;
            }

            BluetoothManager manager = (BluetoothManager)context.getSystemService( Context.BLUETOOTH_SERVICE );
            bluetoothAdapter = manager.getAdapter();
            if( bluetoothAdapter.isEnabled() == false ){
                break;
            }

            // If startLeScan fails, the break leads to stop(), which also calls stopLeScan on this
            // adapter.
            if( bluetoothAdapter.startLeScan( this ) == false ){
                break;
            }

            /*
             * ResultHandler
             */
            handler = new Handler( this );
            // Handler(this) binds to the calling thread's Looper, so start() needs a Looper
            // thread, and every result and error runs there. The first RESTART is queued one
            // second out.
            handler.sendEmptyMessageDelayed( WHAT_SCAN_MANAGER_RESTART, 1000 );
            // Hits that arrive between startLeScan and this assignment find a null list and are
            // dropped.
            results = new ArrayList<BeaconDevice>();

            /*
             * Scan Timer
             */
            scanTimer = new ScanTimer( context, this, reportDelay );

            /*
             * Scan Thread
             */
            scanEngine = new ScanEngine( context, this, minRssi, scanInterval, threadCount, uuidFilter, reportDelay, retryCount );
            // The engine is started last, once the handler, hit list and timer it may use already
            // exist.
            scanEngine.start();
            return true;

        }while( false );

        stop();
        return false;
    }

    //---------------------------------------------------------------------------------------------
    //	Stop
    //---------------------------------------------------------------------------------------------
    public void stop(){
        // Every step is null-checked, so calling stop() again, or after a partial start(), skips
        // what is already gone.
        BeaconLog.log( null, "[BeaconScanManager][stop]" );

        /*
         * Scan Timer
         */
        if( scanTimer != null ){
            scanTimer.stop();
            scanTimer = null;
        }

        /*
         * Scan Thread
         */
        if( scanEngine != null ){
            scanEngine.stop();
            scanEngine = null;
        }

        /*
         * Bluetooth Adapter
         */
        if( bluetoothAdapter != null ){
                try{
                    // A failure here is only logged, so the handler and hit list are still torn
                    // down.
                    bluetoothAdapter.stopLeScan( this );
                }
                catch( Exception e ){
                    BeaconLog.logException( e );
                }
            bluetoothAdapter = null;
        }

        /*
         * Handler
         */
        if( handler != null ){
            // Pending messages are removed so no result, error or restart is handled after stop.
            handler.removeMessages( WHAT_SCAN_MANAGER_SCAN_RESULT );
            handler.removeMessages( WHAT_SCAN_MANAGER_ERROR );
            handler.removeMessages( WHAT_SCAN_MANAGER_RESTART );
            handler = null;
        }

        /*
         * Results
         */
        if( results != null ){
            // The list is cleared under its own lock so the clear doesn't interleave with a holder
            // of that lock. The field is then nulled so later callbacks drop their hits.
            synchronized( results ){
                results.clear();
            }
            results = null;
        }
    }

    //---------------------------------------------------------------------------------------------
    //	onLeScan
    //---------------------------------------------------------------------------------------------
    @Override
    public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord ){
        BeaconLog.log( null, "[BeaconScanManager][onLeScan] device.getAddress()[" + device.getAddress() + "] rssi[" + rssi + "]" );

        // results is null outside start..stop, so scan callbacks in that window are ignored.
        // Local copy taken because stop() sets the field to null.
        ArrayList<BeaconDevice> list = results;
        if( list == null ){
            return;
        }

        try{
            // A failure in the MAC lookup is only logged, and the hit is kept.
            if( (macFilter != null) && (macFilter.length() > 0) ){
                if( macFilter.has( device.getAddress() ) == false ){
                    return;
                }
            }
        }
        catch( Exception e ){
            BeaconLog.logException( e );
        }

        if( rssi > 0 ){
            switch( rssiMode ){
                case 0:
                    // do nothing
                    break;

                case 1:
                    return;

                default:
                    rssi = rssiMode;
                    break;
            }
        }

        // Locked like the engine's read of the live list.
        synchronized( list ){
            // Every callback adds a new entry, so a device that keeps advertising appears many
            // times.
            list.add( new BeaconDevice( device, rssi, scanRecord ) );
        }
    }
}
