/*
 * Checks the scan layer below BeaconScanner. BeaconScanManager turns a raw iBeacon advertisement
 * into a row of named ContentValues and hands batches to a ScanResultListener. ADRecordParser is
 * checked to read both kinds of 128-bit service UUID list the same way. iBeaconRecord is shared
 * with BeaconScannerTest, which feeds the same bytes through the LE scanner.
 */
package com.melvilia.scanner.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the scanner needs none of the app's Application
public class BeaconScanManagerTest {

    /** Flags, then Apple manufacturer data: iBeacon 1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B, major 3001, minor 1, -59 dBm at 1 m. */
    public static byte[] iBeaconRecord(int major, int minor) {
        byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0x1F, (byte) 0xDB, (byte) 0xCC, 0x00, 0x13, (byte) 0xEE, 0x11, (byte) 0xE4,
                (byte) 0x9B, 0x6C, 0x00, 0x02, (byte) 0xA5, (byte) 0xD5, (byte) 0xC5, 0x1B };
        // The record is the fixed head plus five bytes: major and minor as two big-endian bytes
        // each, then the one-byte power at 1 m. For major 3001 the bytes are 11 and 185, since 11
        // × 256 + 185 = 3001.
        byte[] record = new byte[head.length + 5];
        System.arraycopy(head, 0, record, 0, head.length);
        // A cast to byte keeps the low eight bits, so major >> 8 gives the high byte and major
        // alone gives the low byte.
        record[head.length] = (byte) (major >> 8);
        record[head.length + 1] = (byte) major;
        record[head.length + 2] = (byte) (minor >> 8);
        record[head.length + 3] = (byte) minor;
        record[head.length + 4] = (byte) 0xC5;
        return record;
    }

    @Test
    public void iBeaconAdvertisementBecomesARow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The BLE system feature and an enabled adapter are set up before start is called.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();

        final List<ArrayList<ContentValues>> batches = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        BeaconScanManager manager = new BeaconScanManager(app, new ScanResultListener() {
            @Override
            public boolean onResults(ArrayList<ContentValues> results) {
                batches.add(results);
                return false;
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        // A 500 ms interval keeps the wait for the first batch short.
        manager.setScanInterval(500);
        assertTrue(manager.start());

        BluetoothDevice device = adapter.getRemoteDevice("D0:39:72:A1:30:01");
        // The advertisement goes to every LE callback the manager registered with the shadow
        // adapter, at -61 dBm.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -61, iBeaconRecord(3001, 1));
        }
        // the engine batches on its own thread in real time and posts to the main looper
        for (int i = 0; i < 100 && batches.isEmpty(); i++) {
            // Up to 100 rounds of 50 ms, idling the main looper each time so that posted batches
            // reach the listener.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopping before the asserts means the scan always ends, whatever their outcome.
        manager.stop();

        assertTrue(errors.isEmpty());
        assertFalse(batches.isEmpty());
        // The first row of the first batch is the device fed above. RSSI_POWER is the received
        // -61, and RSSIAt1M is the record's last byte read as signed: 0xC5 gives -59.
        ContentValues row = batches.get(0).get(0);
        assertEquals("D0:39:72:A1:30:01", row.getAsString("MAC_ADDRESS"));
        assertEquals("1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B", row.getAsString("UUID"));
        assertEquals(3001, (int) row.getAsInteger("MAJOR"));
        assertEquals(1, (int) row.getAsInteger("MINOR"));
        assertEquals(-61, (int) row.getAsInteger("RSSI_POWER"));
        assertEquals(-59, (int) row.getAsInteger("RSSIAt1M"));
    }

    @Test
    public void incompleteListOf128BitUuidsKeepsTheWholeUuidLikeTheCompleteList() throws Exception {
        // Two AD structures of 18 bytes each: a length byte of 17 (type plus 16 data bytes), the
        // type, then UUID bytes 0xA0 to 0xAF. The first starts at 0 with type 6 and the second at
        // 18 with type 7, together filling all 36 bytes.
        byte[] record = new byte[36];
        record[0] = 17;
        record[1] = 6; // incomplete list of 128-bit service UUIDs
        record[18] = 17;
        record[19] = 7; // complete list, same UUID
        for (int i = 0; i < 16; i++) {
            record[2 + i] = record[20 + i] = (byte) (0xA0 + i);
        }
        com.melvilia.scanner.advertising.ADRecordParser parser =
                new com.melvilia.scanner.advertising.ADRecordParser("D0:39:72:A1:30:01");
        // parseRecords accepts the record, and each UUID list lands under its own key in parsed.
        assertTrue(parser.parseRecords(record));
        // Both keys must hold the same string, so the incomplete list keeps all 16 bytes just as
        // the complete one does.
        assertEquals(parser.parsed.getString("GAP_KEY_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS"),
                parser.parsed.getString("GAP_KEY_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS"));
    }
}
