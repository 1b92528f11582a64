/*
 * Turns iBeacon advertisements into position events. JSON tables of known beacons (keyed by
 * zero-padded major,minor) and wards (keyed by building,floor) come from the service key's URL,
 * else from a cached file, else from a bundled asset. applyData fills both tables, prepares the LE
 * scanner (Lollipop and later) or BeaconScanManager (earlier), and marks Bluetooth usable. resume
 * only starts scanning after that; if called earlier it sets pendingStart, which applyData
 * honours. Scan results are buffered per device and processed in windows, and the first known
 * beacon feeds Positioner. A WardListener hears of a stable position change, and battery levels
 * are uploaded at most once per successful day.
 */
package com.melvilia.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.melvilia.scanner.scan.BeaconScanManager;
import com.melvilia.scanner.scan.ScanResultListener;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

public class BeaconScanner {

    /**
     * Lifecycle marker; the constructor initialises it to DESTROY.
     */
    private enum ScannerState { START, RESUME, PAUSE, STOP, DESTROY }

    /**
     * Accepted proximity UUIDs, compared case-insensitively with each advertisement's UUID text;
     * null entries are skipped, and an empty list means no advertisement ever matches.
     */
    private ArrayList<String> uuids = new ArrayList<String>();
    /**
     * Known beacons keyed by "%05d,%05d" of major and minor, e.g. major 12, minor 3 gives
     * "00012,00003"; rebuilt by applyData whenever the JSON carries a beaconData array.
     */
    private HashMap<String, Beacon> beaconsByPosition = new HashMap<String, Beacon>();
    /**
     * Wards keyed by "building,floor" built from piCenter and piDivision, the same format findWard
     * uses for lookups.
     */
    private HashMap<String, Ward> wardsByPosition = new HashMap<String, Ward>();
    private Activity activity = null;
    private WardListener wardListener = null;
    /**
     * True once any advertisement in the latest processing pass matched a configured UUID, even if
     * it was filtered out; cleared by stopScanning and read by isBeaconDetected.
     */
    private boolean beaconDetectedFlag = false;

    /**
     * When true, applyData asks the adapter to switch Bluetooth on if it is off.
     */
    private boolean enableBluetooth = false;
    /**
     * Chooses EUC-KR instead of the platform charset in readStream, which serves both the network
     * responses and the bundled asset.
     */
    private boolean useEucKr = false;

    /**
     * Battery upload endpoint, overridable through the beacon.api.url system property; major,
     * minor and battery are appended as query parameters.
     */
    private String apiUrl = System.getProperty("beacon.api.url", "http://beacon-api.example:19090/openapi/beacon.do");
    /**
     * Shared buffer for upload URLs, reset with setLength(0) before each use so no earlier query
     * leaks into the next.
     */
    private StringBuilder urlBuilder = new StringBuilder();

    private BluetoothAdapter         bluetoothAdapter;

    private BluetoothLeScanner leScanner;
    private ScanSettings.Builder scanSettingsBuilder;

    private BeaconScanManager legacyScanner = null;

    /**
     * Used verbatim as the URL for BeaconDataTask and handed to the location screen; null or empty
     * means only local data is loaded.
     */
    private String serviceKey;
    /**
     * Last beacon reported to the listener; each processing pass compares its major,minor with the
     * new candidate to detect movement.
     */
    private Beacon currentBeacon;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.KOREAN);

    /**
     * Runs after the location permissions are granted; it re-checks both and loads local data only
     * when there is no service key, because initWithKey with a key starts the remote load itself.
     */
    private Action<List<String>> permissionGrantedCallback = new Action<List<String>>() {
        public void onAction(List<String> list) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (serviceKey == null || serviceKey.isEmpty()) {
                    loadBeaconData();
                }
            }
        }
    };

    private Action<List<String>> permissionResultCallback = new Action<List<String>>() {
        @Override
        public void onAction(List<String> filtered) { }
    };

    /**
     * Set only by applyData once the adapter is on or was switched on; resume refuses to scan
     * until then.
     */
    private boolean bluetoothEnabled = false;
    /**
     * Records a resume that arrived before applyData; applyData calls resume again when it finds
     * this set.
     */
    private boolean pendingStart = false;

    /**
     * Set to true just before destroy when the bound service reports that the task was removed.
     */
    boolean beaconDetected;
    private ScannerState scannerState;

    private WTBeaconReceiver receiver;
    /**
     * Serves as both the length of a result-buffering window and the delay before a restart, in
     * milliseconds.
     */
    private long scanIntervalMs = 2000;

    /**
     * LE callback: results are collected in scanResults and processed in windows rather than one
     * by one.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            AppLog.scan("ScanCallback BatchScanResults :: " + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A failed scan is stopped and scheduled to start again after scanIntervalMs.
            BeaconScanner.this.restartScan();
            AppLog.scan("ScanCallback ScanFailed :: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            lastScanTime = System.currentTimeMillis();
            // Flushes before storing the new result, so that result opens the next window. On the
            // first callback, lastFlushTime is Long.MIN_VALUE and the subtraction wraps to a large
            // positive value, so an empty table is flushed (processScanResults returns at once)
            // and the window clock starts.
            if ( Math.abs(lastFlushTime - lastScanTime) > scanIntervalMs ) {
                processScanResults(scanResults);
                scanResults.clear();
                lastFlushTime = System.currentTimeMillis();
            }
            try {
                // Keyed by device address, so within one window only the latest advertisement per
                // device survives; a result without a device is dropped by the empty catch.
                scanResults.put(result.getDevice().getAddress(), result);
            } catch (Exception e) {
                //NullPointerException
            }
        }
    };

    private long lastScanTime = Long.MIN_VALUE;
    private long lastFlushTime = Long.MIN_VALUE;
    /**
     * Hashtable so that the scan callback and the flush share one synchronized map; its iteration
     * order decides which known beacon is picked first.
     */
    private Hashtable<String, ScanResult> scanResults = new Hashtable<String, ScanResult>();

    /**
     * Flips to true only when the service connection arrives, which happens asynchronously after
     * bindService.
     */
    private Boolean serviceBound = false;

    private Intent serviceIntent = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * restarts run there.
     */
    Handler handler = new Handler();
    /**
     * Starts scanning again without stopping first; posted by restartScan after scanIntervalMs and
     * cancelled by destroy.
     */
    Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(leScanner != null)
                        leScanner.startScan(null, scanSettingsBuilder.build(), scanCallback);
            } else {
                if(legacyScanner != null) {
                    if (!legacyScanner.isRunning()) {
                        legacyScanner.start();
                    }
                }
            }
        }
    };

    /**
     * Beacon mac to the "yyyy-MM-dd" date of its last successful battery upload. After a success,
     * uploads for that mac are skipped for the rest of that day; failed uploads leave no entry, so
     * they are retried on later passes.
     */
    private HashMap<String, String> lastBatteryUpdate = new HashMap<String, String>();

    private String todayDate() {
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(currentTime);
    }


    /**
     * Handles Bind / UnBind Function
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers serviceListener on the bound service so that removing the task from
            // recents tears this scanner down.
            WTBeaconService.LocalBinder serviceAccessor = ((WTBeaconService.LocalBinder) service);
            serviceAccessor.getService().setTaskRemovedListener(serviceListener);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reads a battery level from fixed scan-record offsets chosen by device-name substring; other
     * names or short records give 0. For the first name, byte 12's decimal text is parsed as
     * hexadecimal, e.g. byte 37 gives "37", which reads as 0x37 = 55. For the second name, byte 37
     * is taken as a signed byte, so values above 127 come back negative.
     */
    private int parseBattery(String deviceName, byte[] scanRecord) {

        long battery = 0;
        if (deviceName != null && deviceName.contains("Beepi")) {
            if (scanRecord != null && scanRecord.length > 12) {
                String tempBatt = String.valueOf(scanRecord[12]);
                battery = Long.parseLong(tempBatt, 16);
            }

        } else if (deviceName != null && deviceName.contains("thelake")) {
            if (scanRecord != null && scanRecord.length > 37) {
                battery = scanRecord[37];
            }
        }

        return (int) battery;
    }

    /**
     * Pre-Lollipop path: an error schedules a restart, and results go to processBeacons, whose
     * return value (always false) is passed back to the scan manager.
     */
    private ScanResultListener legacyScanListener = new ScanResultListener() {
        @Override
        public void onError(Exception e) {
            AppLog.scan("onBeaconScanError");
            BeaconScanner.this.restartScan();
        }

        @Override
        public boolean onResults(ArrayList<ContentValues> contentValues) {
            AppLog.scan("onBeaconScanned");
            AppLog.scan("onBeaconScanned Size :: " + contentValues.size());
            return BeaconScanner.this.processBeacons(contentValues);
        }
    };

    /**
     * Follows adapter state broadcasts once resume has registered the receiver; events arriving
     * after the activity starts finishing are ignored.
     */
    private WTBeaconReceiver.StateListener bluetoothStateListener = new WTBeaconReceiver.StateListener() {
        @Override
        public void onBluetoothOn() {

            AppLog.scan("Bluetooth State On");

            if (activity == null || activity.isFinishing()) {
                return;
            }
            BeaconScanner.this.startScanning();
        }

        @Override
        public void onBluetoothOff() {

            AppLog.scan("Bluetooth State Off");

            if (activity == null || activity.isFinishing()) {
                return;
            }
            BeaconScanner.this.stopScanning();
        }
    };

    private WTBeaconService.TaskRemovedListener serviceListener = new WTBeaconService.TaskRemovedListener() {
        @Override
        public void onTaskRemoved() {
            BeaconScanner.this.beaconDetected = true;
            BeaconScanner.this.destroy();
        }
    };


    /**
     * Stops whichever scanner the API level uses and posts restartRunnable. Each call posts one
     * more runnable, and destroy removes all pending ones. Without an activity it does nothing.
     */
    private void restartScan() {

        if (activity == null) {
            return;
        }

        AppLog.scan("reStartManager");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(leScanner != null)
                    leScanner.stopScan(scanCallback);
            } else {
                if(legacyScanner != null) {
                    if (legacyScanner.isRunning()) {
                        legacyScanner.stop();
                    }
                }
            }

            handler.postDelayed(restartRunnable, scanIntervalMs);

        } catch (Exception e) {
            Log.e("BeaconException", "Exception :: " + e.getMessage());
        }

    }


    /**
     * Reads an app-private file line by line, adding "\n" after every line, so "a\nb" comes back
     * as "a\nb\n"; any IOException yields null. Clearing the builder in finally happens after
     * toString, so the returned text is unaffected.
     */
    private String readFile(Context context, String fileName) {
        FileInputStream fis = null;
        BufferedReader br = null;
        StringBuilder builder = new StringBuilder();
        String readstring = null;

        try {
            fis = context.openFileInput(fileName);  // 파일명
            br = new BufferedReader(new InputStreamReader(fis));
            String str = null;


            while ((str = br.readLine()) != null) {
                builder.append(str);
                builder.append("\n");
            }

            readstring = builder.toString();

        } catch (IOException e) {
        } finally {
            builder.delete(0, builder.length());

            try {
                if (fis != null) fis.close();
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        return readstring;
    }

    /**
     * Reads a whole stream with an 8 KB buffer in the charset chosen by useEucKr, normalising line
     * endings to "\n"; returns null on IOException and always closes both the reader and the
     * stream.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        String readstring = null;

        try {
            if(useEucKr) {
                reader = new BufferedReader(new InputStreamReader(is, "EUC-KR"), 8 * 1024);
            } else {
                reader = new BufferedReader(new InputStreamReader(is), 8 * 1024);
            }

            String line = null;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            readstring = useEucKr ? new String(builder.toString().getBytes("EUC-KR"), "EUC-KR") : builder.toString();
        } catch (IOException e) {
        } finally {
            builder.delete(0, builder.length());

            try {
                if (reader != null) reader.close();
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }

        return readstring;
    }

    /**
     * Overwrites the named file in the app files directory; returns true once the data has been
     * handed to the writer without an IOException.
     */
    private boolean writeFile(Context context, String fileName, String data) {
        boolean successful = false;
        BufferedWriter bw = null;

        try
        {
            String filePath = getFilePath(context, fileName);
            bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(data);
            successful = true;
        }
        catch (IOException e) {
        }
        finally
        {
            try
            {
                if (bw != null) bw.close();
            }
            catch (IOException e) { }
        }

        return successful;
    }

    /**
     * Processes one buffered window. Each result's advertising payload is parsed, and iBeacon
     * records with an accepted UUID are filtered and looked up in beaconsByPosition. The first
     * known beacon in the table's iteration order is taken, and RSSI serves only as the -90
     * cutoff. That beacon's RSSI and battery are stored, and it then drives Positioner and the
     * listener callbacks.
     */
    private void processScanResults(Hashtable<String, ScanResult> scanResults) {
        if (beaconsByPosition.isEmpty()) {
            return;
        }
        if (scanResults == null || scanResults.isEmpty()) {
            return;
        }

        Beacon nearestBeacon = null;
        boolean uuidMatched = false;
        Iterator<String> it = scanResults.keySet().iterator();
        resultLoop:
        while (it.hasNext()) {
            String key = it.next();
            ScanResult sr = scanResults.get(key);
            if(sr != null) {
                try {

                    List<ADStructure> records = ADPayloadParser.getInstance().parse(sr.getScanRecord().getBytes());

                    recordLoop:
                    for (ADStructure rec : records) {
                        if (rec instanceof IBeacon) {
                            IBeacon beacon = (IBeacon) rec;
                            String UUID = beacon.getUUID().toString();
                            AppLog.scan("UUID :: " + UUID);

                            for (String uuid : uuids) {
                                if (uuid == null || UUID == null) {
                                    continue;
                                }
                                if (uuid.equalsIgnoreCase(UUID)) {

                                    try{
                                        String name = sr.getDevice().getName();
                                        int major = beacon.getMajor();
                                        int minor = beacon.getMinor();
                                        int rssi = sr.getRssi();
                                        int battery = parseBattery(name, sr.getScanRecord().getBytes());

                                        // major/minor 가 0 이하이거나 rssi 가 -90 이하이면 필터링
                                        AppLog.scan(name + " == " + major + ", " + minor + ", " + rssi + ", " + battery);

                                        // Rejects zero or negative major/minor and signals at or
                                        // below -90 dBm, e.g. -90 is dropped and -89 kept; the
                                        // UUID still counts as seen.
                                        if ((major <= 0 || minor <= 0) || rssi <= -90) {
                                            uuidMatched = true;
                                            continue;
                                        }

                                        String positionKey = String.format(Locale.getDefault(), "%05d,%05d", major, minor);

                                        // A position not in the loaded table is skipped, but still
                                        // counts as a UUID match.
                                        if (beaconsByPosition.containsKey(positionKey) && beaconsByPosition.get(positionKey) != null) {
                                            nearestBeacon = beaconsByPosition.get(positionKey);
                                        } else {
                                            uuidMatched = true;
                                            continue;
                                        }

                                        if (nearestBeacon != null) {
                                            nearestBeacon.setRssi(rssi); //set rssi value
                                            nearestBeacon.setBattery(battery);
                                            String lastUpdateDate = "";
                                            if (this.lastBatteryUpdate.containsKey(nearestBeacon.getMac())) {
                                                lastUpdateDate = this.lastBatteryUpdate.get(nearestBeacon.getMac());
                                            }
                                            // Uploads only for named devices outside the first
                                            // battery format, with a positive battery and no
                                            // success recorded today; a missing entry leaves "",
                                            // which never equals a date.
                                            if (name != null && !name.contains("Beepi") && battery > 0 && lastUpdateDate != null && !lastUpdateDate.equals(todayDate())
                                            ) {
                                                urlBuilder.setLength(0);
                                                urlBuilder.append(apiUrl)
                                                        .append("?major=").append(String.format(Locale.getDefault(), "%05d", nearestBeacon.getMajor()))
                                                        .append("&minor=").append(String.format(Locale.getDefault(), "%05d", nearestBeacon.getMinor()))
                                                        .append("&battery=").append(battery);
                                                (new BatteryUploadTask(nearestBeacon.getMac())).execute(urlBuilder.toString());
                                            }

                                            uuidMatched = true;
                                            // Moves on to the next AD record of the same result; a
                                            // later record can still replace nearestBeacon before
                                            // the early break below.
                                            continue recordLoop;
                                        }

                                    } catch (Exception e) {
                                        // skip the rest of this scan result
                                        uuidMatched = true;
                                        // An exception while reading the device, fields or battery
                                        // skips the rest of this result and jumps straight to the
                                        // next one, bypassing the flag update and the early break.
                                        continue resultLoop;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A payload that cannot be parsed, such as a missing scan record, skips the
                    // whole result, again without touching the flag.
                    continue;
                }
            }
            this.beaconDetectedFlag = uuidMatched;
            if (nearestBeacon != null) {
                // The first result that yields a known beacon ends the pass; the remaining
                // buffered results are discarded by the caller's clear().
                break;
            }
        }

        if (nearestBeacon != null) {
            if (currentBeacon != null) {
                String currentPositionKey = String.format(Locale.getDefault(), "%05d,%05d",
                        currentBeacon.getMajor(), currentBeacon.getMinor());

                String nearestPositionKey = String.format(Locale.getDefault(), "%05d,%05d",
                        nearestBeacon.getMajor(), nearestBeacon.getMinor());

                // Seeing the beacon already reported only tells Positioner nothing moved, and no
                // callback fires.
                if (currentPositionKey.equals(nearestPositionKey)) {
                    Positioner.getInstance().markUnchanged();
                    return;
                }
            }

            // A different beacon is fed to Positioner, whose isStable decides whether the change
            // is reported yet.
            Positioner.getInstance().update(nearestBeacon.getMajor(), nearestBeacon.getMinor());

        }

        // The first stable position gives onBeaconFound. Later ones give onBeaconChanged:
        // wardChanged means the building differs, and beaconChanged means the same building but
        // another floor. E.g. A/1 to A/2 gives (false, true), A/1 to B/1 gives (true, false), and
        // another beacon on A/1 gives (false, false).
        if (Positioner.getInstance().isStable() && nearestBeacon != null) {
            //send callback
            if (wardListener != null) {
                if (currentBeacon == null) {
                    currentBeacon = nearestBeacon;
                    wardListener.onBeaconFound(nearestBeacon);
                } else {

                    boolean wardChanged = currentBeacon != null && !currentBeacon.getPosBuilding().equals(nearestBeacon.getPosBuilding());
                    boolean beaconChanged = false;

                    if (currentBeacon == null || (!wardChanged && !currentBeacon.getPosFloor().equals(nearestBeacon.getPosFloor())))
                        beaconChanged = true;

                    currentBeacon = nearestBeacon;
                    wardListener.onBeaconChanged(nearestBeacon, wardChanged, beaconChanged);
                }

            }
        }

    }


    /**
     * Performs a GET on the first argument off the main thread, with 5-second connect and read
     * timeouts and no redirect following, so a 3xx answer counts as failure. Only an HTTP 200 body
     * is parsed as JSON; an empty URL or any exception gives null, which the subclasses handle on
     * the main thread.
     */
    private class BeaconFetchTask extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(final String... urlStrings) {
            JSONObject jObject = null;
            String urlString = urlStrings[0];

            if (urlString == null || urlString.isEmpty()) {
                return jObject;
            }

            URL url = null;
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setInstanceFollowRedirects(false);
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    String jsonString = readStream(is);
                    jObject = new JSONObject(jsonString);
                }
            } catch (MalformedURLException e) {
                jObject = null;
            } catch (ProtocolException e) {
                jObject = null;
            } catch (IOException e) {
                jObject = null;
            } catch (Exception e) {
                jObject = null;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return jObject;
        }

    }

    /**
     * Applies and caches the remote tables only when the response carries "result": true; any
     * other outcome falls back to the cached file or the bundled asset.
     */
    private class BeaconDataTask extends BeaconFetchTask{
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (result != null && result.optBoolean("result", false)) {
                applyRemoteData(result);
                AppLog.data("WTBeaconDataAsyncTask onPostExecute SUCCESS");
            } else {
                loadBeaconData();
                AppLog.data("WTBeaconDataAsyncTask onPostExecute FAIL");
            }
        }
    }

    /**
     * Sends one battery reading; beaconKey is the beacon's mac, and today's date is recorded for
     * it only when the server answers "result": true.
     */
    private class BatteryUploadTask extends BeaconFetchTask {

        private String beaconKey;

        public BatteryUploadTask(String beaconKey) {
            this.beaconKey = beaconKey;
        }

        @Override
        protected JSONObject doInBackground(String... urlStrings) {
            AppLog.data(urlStrings[0]);
            return super.doInBackground(urlStrings);
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (result != null && result.optBoolean("result", false)) {
                lastBatteryUpdate.put(beaconKey, todayDate());
                AppLog.data("WTBeaconBatteryAsyncTask onPostExecute SUCCESS");
            }
        }
    }


    /**
     * Prefers the copy cached by the last successful remote load, falling back to the bundled
     * asset when the file is missing or not valid JSON. It applies the data without rewriting the
     * cache, and applyData runs even when both sources fail, so the scanner is still prepared.
     */
    private void loadBeaconData() {
        File f = new File(getFilePath(activity, "beaconData.json"));
        JSONObject jsonObjOffline = null;

        if(f.exists()){
            try {
                String data = readFile(activity, "beaconData.json");
                jsonObjOffline = new JSONObject(data);
            } catch (JSONException e) {
                jsonObjOffline = loadAssetData();
            }
        }else{
            jsonObjOffline = loadAssetData();
        }
        applyData(jsonObjOffline, false);
    }

    /**
     * Marks the data as remote so applyData persists it as the offline cache.
     */
    private void applyRemoteData(JSONObject data) {
        applyData(data, true);
    }

    /**
     * Lollipop 이하 버전을 위한 ScanResult 처리
     * @param contentValues
     */
    private synchronized boolean processBeacons(ArrayList<ContentValues> contentValues) {

       // Pre-Lollipop counterpart of processScanResults, working on column maps from the scan
       // manager. UUID, MAJOR, MINOR and RSSI_POWER must be present, since getAsInteger returns
       // null for an absent key and unboxing null throws. Matching, filtering, the upload rule and
       // the callbacks follow the same rules, and the method returns false on every path.
       if (beaconsByPosition.isEmpty() ) {
           return false;
       }
       if (contentValues == null || contentValues.isEmpty()) {
           return false;
       }

       Beacon nearestBeacon = null;
       boolean uuidMatched = false;

       for (ContentValues record : contentValues) {
           String UUID = record.getAsString("UUID");
           for (String uuid : uuids) {
               if (uuid == null || UUID == null) {
                   continue;
               }

               if (uuid.equalsIgnoreCase(UUID)) {
                   String name = record.getAsString("NAME");
                   int major = record.getAsInteger("MAJOR");
                   int minor = record.getAsInteger("MINOR");
                   int rssi = record.getAsInteger("RSSI_POWER");
                   // A beacon without service data has no battery column; 0 skips the upload.
                   int battery = record.containsKey("SERVICE_DATA_BATTERY") ? record.getAsInteger("SERVICE_DATA_BATTERY") : 0;

                   // major/minor 가 0 이하이거나 rssi 가 -90 이하이면 필터링
                   AppLog.scan(name + " == " + major + ", " + minor + ", " + rssi + ", " + battery);

                   // Same cutoff as the LE path: zero or negative major/minor, or RSSI at or below
                   // -90 dBm, is ignored.
                   if ((major <= 0 || minor <= 0) || rssi <= -90) {
                       uuidMatched = true;
                       continue;
                   }

                   String positionKey = String.format(Locale.getDefault(), "%05d,%05d", major, minor);

                   if (beaconsByPosition.containsKey(positionKey) && beaconsByPosition.get(positionKey) != null) {
                       nearestBeacon = beaconsByPosition.get(positionKey);
                   } else {
                       uuidMatched = true;
                       continue;
                   }

                   if (nearestBeacon != null) {
                       nearestBeacon.setRssi(rssi); //set rssi value
                       nearestBeacon.setBattery(battery);

                       String lastUpdateDate = "";
                       if (this.lastBatteryUpdate.containsKey(nearestBeacon.getMac())) {
                           lastUpdateDate = this.lastBatteryUpdate.get(nearestBeacon.getMac());
                       }
                       // Same once-per-successful-day upload rule, keyed by the beacon's mac.
                       if (name != null && !name.contains("Beepi") && battery > 0 && lastUpdateDate != null && !lastUpdateDate.equals(todayDate())
                       ) {
                           urlBuilder.setLength(0);
                           urlBuilder.append(apiUrl)
                                   .append("?major=").append(String.format(Locale.getDefault(), "%05d", nearestBeacon.getMajor()))
                                   .append("&minor=").append(String.format(Locale.getDefault(), "%05d", nearestBeacon.getMinor()))
                                   .append("&battery=").append(battery);
                           (new BatteryUploadTask(nearestBeacon.getMac())).execute(urlBuilder.toString());
                       }

                       uuidMatched = true;
                       // Leaves the UUID loop; the check below then ends the record loop, so the
                       // first known beacon wins.
                       break;
                   }
               }
           }
           this.beaconDetectedFlag = uuidMatched;
           if (nearestBeacon != null) {
               break;
           }
       }

        if(nearestBeacon != null) {
            if (currentBeacon != null) {
                String currentPositionKey = String.format(Locale.getDefault(), "%05d,%05d",
                        currentBeacon.getMajor(), currentBeacon.getMinor());

                String nearestPositionKey = String.format(Locale.getDefault(), "%05d,%05d",
                        nearestBeacon.getMajor(), nearestBeacon.getMinor());

                // Unchanged position: only Positioner is told, and the method returns without a
                // callback.
                if (currentPositionKey.equals(nearestPositionKey)) {
                    Positioner.getInstance().markUnchanged();
                    return false;
                }
            }

            Positioner.getInstance().update(nearestBeacon.getMajor(), nearestBeacon.getMinor());
        }


        // Listener callbacks follow the same found/changed rules as the LE path, including the
        // building and floor comparison.
        if(Positioner.getInstance().isStable() && nearestBeacon != null && wardListener != null) {
            if(currentBeacon == null){
                currentBeacon = nearestBeacon;
                wardListener.onBeaconFound(nearestBeacon);
            }else{
                boolean wardChanged = currentBeacon != null && !currentBeacon.getPosBuilding().equals(nearestBeacon.getPosBuilding());
                boolean beaconChanged = currentBeacon == null || (!wardChanged && !currentBeacon.getPosFloor().equals(nearestBeacon.getPosFloor()));

                currentBeacon = nearestBeacon;
                wardListener.onBeaconChanged(nearestBeacon, wardChanged, beaconChanged);
            }
        }
        return false;
    }

    /**
     * Absolute path inside the app's private files directory, the same location openFileInput
     * reads from.
     */
    private String getFilePath(Context context, String fileName){
        String path = context.getFilesDir().getAbsolutePath();
        return path + "/" + fileName;
    }

    /**
     * Builds the lookup key the same way applyData does, e.g. building "A", floor "3" gives "A,3";
     * a null argument is formatted as the text "null".
     */
    private Ward findWard(String building, String floor) {
        String key = String.format(Locale.getDefault(), "%s,%s", building, floor);

        return wardsByPosition.containsKey(key) ? wardsByPosition.get(key) : null;
    }

    /**
     * Only a JSON object with "result": true replaces the tables, and each array present replaces
     * its whole table while an absent array leaves the old one. A beacon missing major or minor is
     * keyed with Integer.MIN_VALUE, i.e. "-2147483648", which no scanned beacon can reach past the
     * positive-value filter. Duplicate keys keep the last entry.
     */
    private void applyData(JSONObject data, boolean updateData){
        if (data != null) {
            if(data.optBoolean("result", false)) {
                // Only remote data is cached, and it is written before parsing, so the next
                // offline start sees the same tables.
                if(updateData) writeFile(activity, "beaconData.json", data.toString());

                JSONArray beaconData = data.optJSONArray("beaconData");
                if (beaconData != null) {
                    beaconsByPosition.clear();
                    for (int i = 0; i < beaconData.length(); i++) {
                        JSONObject rawBeacon = beaconData.optJSONObject(i);
                        if (rawBeacon != null) {
                            String mac = rawBeacon.optString("mac", "");
                            String posName = rawBeacon.optString("posName", "");
                            String posDesc = rawBeacon.optString("posDesc", "");
                            String posBuilding = rawBeacon.optString("posBuilding", "");
                            String posFloor = rawBeacon.optString("posFloor", "");
                            int posMajor = rawBeacon.optInt("major", Integer.MIN_VALUE);
                            int posMinor = rawBeacon.optInt("minor", Integer.MIN_VALUE);

                            String key = String.format(Locale.getDefault(), "%05d,%05d", posMajor, posMinor);
                            Beacon newBeacon = new Beacon(mac, posName, posDesc, posBuilding, posFloor, posMajor, posMinor);

                            beaconsByPosition.put(key, newBeacon);
                        }
                    }
                }

                JSONArray wardData = data.optJSONArray("wardData");
                if (wardData != null) {
                    wardsByPosition.clear();
                    for (int i = 0; i < wardData.length(); i++) {
                        JSONObject rawWard = wardData.optJSONObject(i);
                        if (rawWard != null) {
                            String piCode = rawWard.optString("piCode", "");
                            String piCenter = rawWard.optString("piCenter", "");
                            String piDivision = rawWard.optString("piDivision", "");
                            String piName = rawWard.optString("piName", "");
                            String piLocation = rawWard.optString("piLocation", "");
                            int piSn = rawWard.optInt("piSn", 0);
                            String lpTitle = rawWard.optString("lpTitle", "");
                            String layout = rawWard.optString("layout", "");
                            String lbMarker = rawWard.optString("lbMarker", "");
                            int lpX = rawWard.optInt("lpX", -1000);
                            int lpY = rawWard.optInt("lpY", -1000);

                            String key = String.format(Locale.getDefault(), "%s,%s", piCenter, piDivision);
                            Ward newWard = new Ward(piCode, piCenter, piDivision, piName, piLocation, piSn, lpTitle, layout, lbMarker, lpX, lpY);

                            wardsByPosition.put(key,  newWard);
                        }
                    }
                }

                AppLog.data(data.toString());
            }
        }

        // Runs whatever the data outcome, so the scanner objects always exist once any load path
        // finishes.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            BluetoothLeAdvertiser mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

            scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingsBuilder.build();

        } else {

            try {
                // Legacy scanner with a -120 dBm floor (the -90 cutoff is applied later during
                // processing), one thread and a 500 ms interval; an IllegalStateException leaves
                // it null, and scanning then does nothing on these versions.
                legacyScanner = new BeaconScanManager(activity, legacyScanListener);
                legacyScanner.setMinRssi(-120);
                legacyScanner.setThreadCount(1);
                legacyScanner.setScanInterval(500);
            } catch (IllegalStateException e) {
            }
        }

        // Bluetooth is first recorded as enabled here, also when it is switched on here. This is
        // where a resume that was deferred by pendingStart actually starts scanning; while
        // Bluetooth is still turning on, the state receiver that resume registers starts the scan
        // once it is on.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()
                || (enableBluetooth && BluetoothAdapter.getDefaultAdapter().enable())){
            bluetoothEnabled = true;
            if(pendingStart) {
                resume();
            }
        }
    }

    /**
     * Reads the bundled beaconData.json asset through readStream, so its charset follows useEucKr;
     * a missing asset or malformed JSON gives null.
     */
    private JSONObject loadAssetData(){
        JSONObject jsonObjOffline = null;
        try {
            InputStream assetFile = activity.getAssets().open("beaconData.json");
            String data = readStream(assetFile);
            try {
                jsonObjOffline = new JSONObject(data);
            } catch (JSONException e) {
                jsonObjOffline = null;
            }
        } catch (IOException e) {

        }

        return jsonObjOffline;
    }

    /**
     * Starts an unfiltered low-latency LE scan, or the legacy scanner when it is idle. It then
     * binds and starts WTBeaconService, as a foreground service from Android O, unless already
     * bound, so the service can report task removal. Failures are logged and do not stop the other
     * step.
     */
    private void startScanning() {

        AppLog.scan("startManager");

        if (activity == null || activity.isFinishing()) {
            return;
        }

        {   // Scan 시작
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Bluetooth switched on after applyData gives the scanner only now.
                    if(leScanner == null)
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if(leScanner != null)
                        leScanner.startScan(null, scanSettingsBuilder.build(), scanCallback);
                } else {
                    if(legacyScanner != null) {
                        if (!legacyScanner.isRunning()) {
                            legacyScanner.start();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BeaconException", "Exception :: " + e.getMessage());
            }
        }

        try {
            if (activity != null && !serviceBound) {
                AppLog.bind("TaskRemoved Bind Ready.");
                serviceIntent = new Intent(activity, WTBeaconService.class);
                activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                AppLog.bind("TaskRemoved Bind Done.");
            }
        } catch (Exception e) {
            Log.e("BeaconException", "Exception :: " + e.getMessage());
        }
    }

    /**
     * Stops scanning and clears the detection flag; the service is unbound and stopped only when a
     * connection was established, and pending restarts remain until destroy removes them.
     */
    private void stopScanning() {

        AppLog.scan("stopManager");

        beaconDetectedFlag = false;

        {   // Scan 중지
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if(leScanner != null)
                        leScanner.stopScan(scanCallback);
                } else {
                    if(legacyScanner != null) {
                        if (legacyScanner.isRunning()) {
                            legacyScanner.stop();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BeaconException", "Exception :: " + e.getMessage());
            }
        }

        try {
            if (activity != null && serviceBound && serviceIntent != null) {
                AppLog.bind("TaskRemoved Unbind Ready.");
                activity.unbindService(serviceConnection);
                activity.stopService(serviceIntent);
                serviceBound = false;
                serviceIntent = null;
                AppLog.bind("TaskRemoved Unbind Done.");
            }
        } catch (Exception e) {
            Log.e("BeaconException", "Exception :: " + e.getMessage());
        }
    }


    /**
     * Every operation goes through this activity; with a null activity most public calls do
     * nothing and nothing is loaded.
     */
    public BeaconScanner(Activity activity) {
        super();

        this.scannerState = ScannerState.DESTROY;

        this.activity = activity;
    }

    /**
     * Returns the beacon last reported to the listener, or null before the first stable position.
     */
    public Beacon getCurrentWard() {
        return currentBeacon;
    }

    /**
     * Returns the code of the ward at the given building and floor, or an empty string when no
     * ward matches.
     */
    public String getWardName(String building, String floor) {
        if (findWard(building, floor) != null) {
            return findWard(building, floor).getCode();
        }
        return "";
    }

    /**
     * Stores whether Bluetooth may be switched on, then requests the location permissions that BLE
     * scanning needs. A device without an adapter only gets a toast, with no permission request.
     * When the permissions are granted and no service key is set, local data is loaded, which
     * prepares the scanner.
     */
    public BeaconScanner setBluetoothEnable(boolean enableBluetooth) {
        this.enableBluetooth = enableBluetooth;
        if (activity != null) {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                Toast.makeText(activity,
                        "\ube14\ub8e8\ud22c\uc2a4\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\ub294 \ub514\ubc14\uc774\uc2a4\uc785\ub2c8\ub2e4.",
                        Toast.LENGTH_SHORT).show();
                return this;
            }
            AndPermission.with(activity).runtime()
                    .permission("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
                    .onGranted(permissionGrantedCallback).onDenied(permissionResultCallback)
                    .start();
        }
        return this;
    }

    public boolean isBeaconDetected() {
        return beaconDetectedFlag;
    }

    /**
     * Opens WTLocationActivity for a ward that has a non-empty layout, passing the ward and the
     * service key; returns false without navigating otherwise.
     */
    public boolean showWardLocation(String building, String floor) {
        if (findWard(building, floor) != null && findWard(building, floor).getLayout() != null
                && !findWard(building, floor).getLayout().isEmpty()) {
            Intent intent = new Intent(activity, WTLocationActivity.class);
            intent.putExtra("BeaconWard", findWard(building, floor));
            intent.putExtra("BeaconListUrl", serviceKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    public BeaconScanner setVerbose(boolean verbose) {
        return this;
    }

    /**
     * The key is used as the fetch URL. Remote loading is asynchronous and falls back to local
     * data on failure, while a null or empty key loads local data at once; either path ends in
     * applyData.
     */
    public BeaconScanner initWithKey(String serviceKey, boolean useEucKr) {
        this.serviceKey = serviceKey;
        this.useEucKr = useEucKr;
        if (activity != null && serviceKey != null && !serviceKey.isEmpty()) {
            new BeaconDataTask().execute(serviceKey);
        } else {
            loadBeaconData();
        }
        return this;
    }

    public BeaconScanner setWardListener(WardListener listener) {
        wardListener = listener;
        return this;
    }

    /**
     * Scans only after applyData has marked Bluetooth enabled, otherwise it defers through
     * pendingStart. The state receiver is registered once, so later resumes reuse it, and a
     * finishing activity makes this do nothing.
     */
    public void resume() {
        if (activity != null && !activity.isFinishing()) {
            if (bluetoothEnabled) {
                AppLog.scan("startManager");
                try {
                    if (activity != null && receiver == null) {
                        receiver = new WTBeaconReceiver();
                        receiver.setStateListener(bluetoothStateListener);
                        activity.registerReceiver(receiver,
                                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    }
                } catch (Exception e) {
                    Log.e("BeaconException", "Exception :: " + e.getMessage());
                }
                startScanning();
            } else {
                // started once Bluetooth has been found enabled
                pendingStart = true;
            }
        }
    }

    /**
     * Stops scanning and the service, cancels every queued restart and unregisters the state
     * receiver; a later resume registers a fresh receiver.
     */
    public void destroy() {
        AppLog.scan("stopManager");
        stopScanning();
        handler.removeCallbacks(restartRunnable);
        try {
            if (activity != null && receiver != null) {
                activity.unregisterReceiver(receiver);
                receiver.setStateListener(null);
                receiver = null;
            }
        } catch (Exception e) {
            Log.e("BeaconException", "Exception :: " + e.getMessage());
        }
    }

    /**
     * UUIDs should be added before scanning delivers results; duplicates are kept and simply match
     * twice.
     */
    public BeaconScanner addUuid(String uuid) {
        uuids.add(uuid);
        return this;
    }

}
