/*
 * Drives BeaconScanner the way a host screen does. It loads the beacon table from the list
 * address, caches it as beaconData.json, scans through a bound WTBeaconService, and reports a
 * resolved position to the WardListener. A local HttpServer with BeaconHandler serves the table
 * for each test and is stopped afterwards. Scan results are pushed into the shadow LE scanner's
 * callback with real sleeps, because batching is timed by the wall clock.
 */
package com.melvilia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melvilia.scanner.scan.BeaconScanManagerTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BeaconHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the scanner needs none of the app's Application
public class BeaconScannerTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler is given the server's own base address before the server starts.
        BeaconHandler.register(server, "http://127.0.0.1:" + server.getAddress().getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void beaconOfTheListFiresTheWardListenerForItsWard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both location permissions are granted before any scan is attempted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();

        final Beacon[] found = new Beacon[1];
        // initWithKey starts loading the table from the beacon.list.url property, and addUuid
        // names the UUID that the test's record carries.
        BeaconScanner scanner = new BeaconScanner(activity)
                .initWithKey(System.getProperty("beacon.list.url"), true)
                .addUuid("1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B")
                .setWardListener(new WardListener() {
                    @Override
                    public void onBeaconFound(Beacon beacon) {
                        found[0] = beacon;
                    }

                    @Override
                    public void onBeaconChanged(Beacon beacon, boolean wardChanged, boolean beaconChanged) {
                    }
                })
                .setBluetoothEnable(true);
        // the table comes from the stand-in on an AsyncTask thread; applyData caches it
        for (int i = 0; i < 100 && !activity.getFileStreamPath("beaconData.json").exists(); i++) {
            // Up to 100 rounds of 50 ms, about 5 s, each idling the main looper so the loaded
            // table gets applied and written.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getFileStreamPath("beaconData.json").exists());

        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        // The record carries major 3001 and minor 1, received at -62 dBm.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("D0:39:72:A1:30:01"),
                ScanRecord.parseFromBytes(BeaconScanManagerTest.iBeaconRecord(3001, 1)), -62, 0L);
        shadowOf(leScanner).addScanResult(result);
        WTBeaconService service = Robolectric.setupService(WTBeaconService.class);
        // Binding to WTBeaconService is routed to this instance, so the scanner drives the service
        // the test holds.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, WTBeaconService.class), service.onBind(null));
        scanner.resume();
        // resume registers a callback with the LE scanner, and the test feeds results straight
        // into it.
        ScanCallback callback = shadowOf(leScanner).getScanCallbacks().iterator().next();
        // a batch is processed when a result comes over 2 s (wall clock) after the last one;
        // a new position needs two batches in a row
        for (int i = 0; i < 3 && found[0] == null; i++) {
            // 2100 ms exceeds the 2 s gap. Three rounds give the two batches a new position needs,
            // plus one spare.
            Thread.sleep(2100);
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        assertNotNull(found[0]);
        assertEquals(3001, found[0].getMajor());
        assertEquals(1, found[0].getMinor());
        assertTrue(scanner.isBeaconDetected());
        // The building and floor of major 3001, minor 1 resolve to ward name "3" in the table.
        assertEquals("3", scanner.getWardName(found[0].getPosBuilding(), found[0].getPosFloor()));

        // the ward map opens for a ward with a layout only
        assertFalse(scanner.showWardLocation("01", "5W"));
        // A refused ward starts no activity, so nothing is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(scanner.showWardLocation("01", "3W"));
        // 3W has a layout, so WTLocationActivity starts with the Ward as a serializable extra.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(WTLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("3", ((Ward) map.getSerializableExtra("BeaconWard")).getCode());

        // removing the app's task stops the scan through the bound service
        shadowOf(Looper.getMainLooper()).idle();
        // onTaskRemoved on the bound service ends the scan, which removes its callback from the LE
        // scanner.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(leScanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void resumeWhileBluetoothIsOffScansOnceLoadingTheDataSwitchesItOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter starts disabled, so no scan can begin at resume.
        shadowOf(adapter).setEnabled(false);

        BeaconScanner scanner = new BeaconScanner(activity).setBluetoothEnable(true);
        // resume is called before any beacon data has been loaded.
        scanner.resume();
        // without a list address the bundled data loads at once, and it switches Bluetooth on
        scanner.initWithKey(null, true);

        assertTrue(adapter.isEnabled());
        // A scan callback is registered after loading even though resume came first.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        scanner.destroy();
    }
}
