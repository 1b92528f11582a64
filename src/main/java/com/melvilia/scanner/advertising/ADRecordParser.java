/*
 * Turns a raw Bluetooth LE advertising payload, a run of length-type-value records, into a flat
 * JSON object of named fields, then renders that object as labelled text. parseRecords walks the
 * bytes and, by each record's type byte, stores hex text, strings or numbers directly. It hands
 * flags, manufacturer data and 16-bit service data to AdFlagParser, IBeaconDataParser and the
 * private helpers. Every result lands in the shared public parsed object, which toString reads
 * afterwards, so parseRecords must run first for toString to show anything. Failures are logged
 * with the MAC address and reported through boolean returns or a null string rather than thrown.
 */
package com.melvilia.scanner.advertising;

import com.melvilia.scanner.core.util.BeaconLog;
import com.melvilia.scanner.core.util.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class ADRecordParser {

    /**
     * Collects the keys from every parseRecords call on this instance and is never cleared, so a
     * second call merges into earlier results, replacing keys of the same name and extending
     * UNKNOWN_VALUE.
     */
    public JSONObject parsed;
    /**
     * Replaced by a new parser for each flags record, so only the last one seen is kept.
     */
    private AdFlagParser flags;
    /**
     * Replaced by a new parser for each manufacturer-specific record, so only the last one seen is
     * kept.
     */
    private IBeaconDataParser beaconData;
    /**
     * Used only to tag error log lines with the device whose payload failed.
     */
    private String macAddress;

    /**
     * Starts with an empty result object; nothing is parsed until parseRecords is called.
     */
    public ADRecordParser(String macAddr) {
        parsed = new JSONObject();
        macAddress = macAddr;
    }

    /**
     * Reverses the first two payload bytes and stores them as hex text under the given key. Bytes
     * past the second are ignored, so only the first 16-bit entry of a longer list is kept. For
     * example, data {0x0F, 0x18} is stored as the hex of 18 followed by 0F. With fewer than two
     * bytes the index exception is caught and logged, false is returned, and nothing is stored.
     */
    private boolean putLittleEndian(String type, byte[] data) {
        try {
            byte[] swapped = new byte[2];
            swapped[0] = data[1];
            swapped[1] = data[0];
            parsed.put(type, HexUtils.bytesToHex(swapped));
        } catch (Exception e) {
            String strMsg = " strMacAddress[" + macAddress + "] e.getLocalizedMessage[" + e.getLocalizedMessage() + "]";
            BeaconLog.log("ERR", "[ADRecordParser][getLittleEndian]" + strMsg);
            BeaconLog.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Reads the two UUID bytes in received order without swapping them; the buffer's little-endian
     * setting only affects getShort below. Later fields are optional and read in a fixed order.
     * Each is read only when the payload is long enough for it and for every field before it. On
     * an exception, such as a payload shorter than two bytes, keys already put stay and false is
     * returned.
     */
    private boolean parseServiceData(byte[] serviceData) {
        try {
            ByteBuffer dataBuf = ByteBuffer.wrap(serviceData);
            dataBuf.order(ByteOrder.LITTLE_ENDIAN);

            byte[] uuidBytes = new byte[2];
            uuidBytes[0] = dataBuf.get();
            uuidBytes[1] = dataBuf.get();
            parsed.put("SERVICE_DATA_UUID", HexUtils.bytesToHex(uuidBytes));

            // Measured once, after the UUID, so each threshold below is a running total: model 1,
            // product 5 more (6), tx power 1 (7), period 2 (9), battery (10), status (11). For
            // example, 8 bytes after the UUID yield model, product and tx power; the period and
            // everything after it are skipped because 8 < 9.
            int remain = dataBuf.remaining();

            if (remain >= 1) {
                String modelName = null;
                // Java bytes are signed, so a raw 0xFF arrives here as -1 and matches the first
                // case.
                byte model = dataBuf.get();

                switch (model) {

                    case -1:
                        modelName = "UNKNOWN";
                        break;

                    case 1:
                        modelName = "BU200";
                        break;

                    case 2:
                        modelName = "BU300";
                        break;
                }

                if (modelName != null) {
                    parsed.put("SERVICE_DATA_MODEL", modelName);
                } else {
                    // Model codes not listed above are kept as the hex text of the raw byte.
                    parsed.put("SERVICE_DATA_MODEL", HexUtils.byteToHex(model));
                }
            }

            if (remain >= 6) {
                byte[] production = new byte[5];
                dataBuf.get(production);
                // Decoded with the platform default charset.
                parsed.put("SERVICE_DATA_PRODUCT", new String(production));
            }

            if (remain >= 7) {
                // The byte widens to a signed int, so a raw 0xF4 is stored as -12.
                parsed.put("TX_POWER_LEVEL", dataBuf.get());
            }

            if (remain >= 9) {
                // Little-endian short, so bytes 0x20 0x03 give 0x0320 = 800. Values with the top
                // bit set come out negative because getShort is signed.
                parsed.put("ADVERTISING_PERIOD", dataBuf.getShort());
            }

            // Battery and status are stored as signed ints like tx power, so raw values above 0x7F
            // appear negative.
            if (remain >= 10)
                parsed.put("SERVICE_DATA_BATTERY", dataBuf.get());

            if (remain >= 11)
                parsed.put("DEVICE_STATUS", dataBuf.get());

        } catch (Exception e) {

            // Reached for any read past the end of the payload; keys stored before the failure
            // remain in parsed.
            String strMsg = " strMacAddress[" + macAddress + "] e.getLocalizedMessage[" + e.getLocalizedMessage() + "]";
            BeaconLog.log("ERR", "[ADRecordParser][getServiceData]" + strMsg);
            BeaconLog.logException(e);
            return false;
        }

        return true;
    }

    /**
     * Each record is a length byte that counts the type byte plus the payload, then the type byte,
     * then length - 1 payload bytes. For example, 02 01 06 is a flags record with payload {0x06},
     * and the next length byte follows directly. Returns true only when every record parsed;
     * returns false if a sub-parser reported failure or an exception ended the walk.
     */
    public boolean parseRecords(byte[] record) {
        // a failed record marks the result but parsing goes on with the next one
        boolean result = true;
        // An exception here ends the walk. Keys already put stay in parsed, and false is
        // returned.
        try {
            int dataLen = 0;
            ByteBuffer dataBuf = ByteBuffer.wrap(record);
            while (dataBuf.remaining() > 0) {
                // Read as a signed byte; it includes the type byte, which is why the payload array
                // below is one shorter.
                dataLen = dataBuf.get();

                // A zero length stops the walk without error, so trailing zero padding after the
                // last record is skipped.
                if (dataLen == 0)
                    break;

                byte type = dataBuf.get();
                // If fewer bytes remain than the declared payload, get(data) throws
                // BufferUnderflowException, which is caught below and ends the walk with false.
                byte[] data = new byte[dataLen - 1];
                dataBuf.get(data);

                // The type is compared as a signed byte, hence the (byte) cast needed to match
                // 0xFF.
                switch (type) {
                    case (byte) 0xFF://MANUFACTURER_SPECIFIC_DATA
                        beaconData = new IBeaconDataParser(macAddress);
                        if (beaconData.parseStructure(data) == false) {
                            result = false;
                            // This break leaves only the switch, so the loop goes on to the next
                            // record with result already set to false.
                            break;
                        }

                        // A negative company id is left out of the output.
                        if (beaconData.companyId > -1)
                            parsed.put("COMPANY_ID", beaconData.companyId);

                        if (beaconData.beaconType != null)
                            parsed.put("BLE_TYPE", beaconData.beaconType);

                        if (beaconData.uuid != null)
                            parsed.put("UUID", beaconData.uuid);

                        // These three keys are written after every successful manufacturer parse;
                        // toString later hides MAJOR and MINOR when negative and RSSIAt1M when
                        // zero.
                        parsed.put("MAJOR", beaconData.major);
                        parsed.put("MINOR", beaconData.minor);
                        parsed.put("RSSIAt1M", beaconData.txPower);

                        if (beaconData.extraData != null)
                            parsed.put("GAP_MANUFACTURER_SPECIFIC_DATA", beaconData.extraData);

                        break;

                    case 61:// 0x3D = 61
                        parsed.put("GAP_KEY_3D_INFORMATION_DATA", HexUtils.bytesToHex(data));
                        break;

                    case 1:
                        flags = new AdFlagParser(macAddress);
                        if (flags.parseFlags(data) == false) {
                            result = false;
                            break;
                        }

                        // The five flag booleans are keyed by bit position, from bit 4 down to bit
                        // 0.
                        parsed.put("GAP_KEY_FLAG_BIT_4", flags.leBrHostFlag);
                        parsed.put("GAP_KEY_FLAG_BIT_3", flags.leBrControllerFlag);
                        parsed.put("GAP_KEY_FLAG_BIT_2", flags.brEdrUnsupported);
                        parsed.put("GAP_KEY_FLAG_BIT_1", flags.leGeneralFlag);
                        parsed.put("GAP_KEY_FLAG_BIT_0", flags.leLimitedFlag);
                        break;

                    case 2:
                        parsed.put("GAP_KEY_INCOMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 4:
                        parsed.put("GAP_KEY_INCOMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 6:
                        parsed.put("GAP_KEY_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 3:
                        // Only the first two bytes are kept, byte-swapped; see putLittleEndian.
                        if (!putLittleEndian("GAP_KEY_COMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS", data))
                            result = false;
                        break;

                    case 5:
                        parsed.put("GAP_KEY_COMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 7:
                        parsed.put("GAP_KEY_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 8:
                        // Both local-name records are decoded with the platform default charset.
                        parsed.put("GAP_KEY_SHORTENED_LOCAL_NAME", new String(data));
                        break;

                    case 9:
                        parsed.put("GAP_KEY_COMPLETE_LOCAL_NAME", new String(data));
                        break;

                    case 10:
                        // Stored as a signed value. An empty payload throws here, and with no
                        // local catch that ends the whole walk through the outer handler, unlike
                        // the helpers that catch their own errors.
                        parsed.put("GAP_KEY_TX_POWER_LEVEL", data[0]);
                        break;

                    case 13:
                        parsed.put("GAP_KEY_CLASS_OF_DEVICE", HexUtils.bytesToHex(data));
                        break;

                    case 14:
                        parsed.put("GAP_KEY_SIMPLE_PAIRING_HASH_C_192", HexUtils.bytesToHex(data));
                        break;

                    case 15:
                        parsed.put("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_192", HexUtils.bytesToHex(data));
                        break;

                    case 16:
                        parsed.put("GAP_KEY_SECURITY_MANAGER_TK_VALUE", HexUtils.bytesToHex(data));
                        break;

                    case 17:
                        parsed.put("GAP_KEY_SECURITY_MANAGER_OUT_OF_BAND_FLAGS", HexUtils.bytesToHex(data));
                        break;

                    case 18:
                        parsed.put("GAP_KEY_SLAVE_CONNECTION_INTERVAL_RANGE", HexUtils.bytesToHex(data));
                        break;

                    case 20:
                        parsed.put("GAP_KEY_LIST_OF_16_BIT_SERVICE_SOLICITATION_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 31:
                        parsed.put("GAP_KEY_LIST_OF_32_BIT_SERVICE_SOLICITATION_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 21:
                        parsed.put("GAP_KEY_LIST_OF_128_BIT_SERVICE_SOLICITATION_UUIDS", HexUtils.bytesToHex(data));
                        break;

                    case 22:
                        // parseServiceData catches its own errors, so a bad service-data record
                        // only marks the result false and the walk continues.
                        if (!parseServiceData(data))
                            result = false;
                        break;

                    case 23:
                        parsed.put("GAP_KEY_PUBLIC_TARGET_ADDRESS", HexUtils.bytesToHex(data));
                        break;

                    case 24:
                        parsed.put("GAP_KEY_RANDOM_TARGET_ADDRESS", HexUtils.bytesToHex(data));
                        break;

                    case 25:
                        parsed.put("GAP_KEY_APPEARANCE", HexUtils.bytesToHex(data));
                        break;

                    case 26:
                        parsed.put("GAP_KEY_ADVERTISING_INTERVAL", HexUtils.bytesToHex(data));
                        break;

                    case 27:
                        parsed.put("GAP_KEY_LE_BLUETOOTH_DEVICE_ADDRESS", HexUtils.bytesToHex(data));
                        break;

                    case 28:
                        parsed.put("GAP_KEY_LE_ROLE", HexUtils.bytesToHex(data));
                        break;

                    case 29:
                        parsed.put("GAP_KEY_SIMPLE_PAIRING_HASH_C_256", HexUtils.bytesToHex(data));
                        break;

                    case 30:
                        parsed.put("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_256", HexUtils.bytesToHex(data));
                        break;

                    case 32:
                        parsed.put("GAP_KEY_SERVICE_DATA_32_BIT_UUID", HexUtils.bytesToHex(data));
                        break;

                    case 33:
                        parsed.put("GAP_KEY_SERVICE_DATA_128_BIT_UUID", HexUtils.bytesToHex(data));
                        break;

                    default:
                        // Unknown records accumulate under one key: each appends its type byte in
                        // hex and then its payload hex, with no separator. For example, type 0x2B
                        // with payload {0x01}, then type 0x2C with payload {0x02, 0x03}, give the
                        // hex of 2B 01 2C 02 03 as one string.
                        StringBuffer sb = new StringBuffer();
                        if (parsed.has("UNKNOWN_VALUE"))
                            sb.append(parsed.getString("UNKNOWN_VALUE"));

                        sb.append(HexUtils.byteToHex(type) + HexUtils.bytesToHex(data));
                        parsed.put("UNKNOWN_VALUE", sb.toString());
                        break;
                }//switch
            }//while

        } catch (Exception e) {
            // Records parsed before the failing one keep their keys in parsed, so callers may see
            // a partial result alongside false.
            String strMsg = " strMacAddress[" + macAddress + "] e.getLocalizedMessage[" + e.getLocalizedMessage() + "]";
            BeaconLog.log("ERR", "[ADRecordParser][structParser]" + strMsg);
            BeaconLog.logException(e);
            return false;

        }
        // True only if no record above set it false.
        return result;
    }

    /**
     * Emits one "Label : [value]" line ending in CRLF for each key present, in a fixed order
     * unrelated to the order of records in the payload. Hex-valued fields get a 0x prefix in the
     * label text. Returns an empty string when nothing was parsed, and null if any read throws,
     * for example when a key holds a type its getter cannot convert.
     */
    @Override
    public String toString() {
        try {
            StringBuffer sbResult = new StringBuffer();

            if (parsed.has("GAP_KEY_FLAG_BIT_4")) {
                sbResult.append("Simultaneous LE and BR/EDR to Same Device Capable (Host) : [");
                sbResult.append(parsed.getBoolean("GAP_KEY_FLAG_BIT_4"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_FLAG_BIT_3")) {
                sbResult.append("Simultaneous LE and BR/EDR to Same Device Capable (controller) : [");
                sbResult.append(parsed.getBoolean("GAP_KEY_FLAG_BIT_3"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_FLAG_BIT_2")) {
                sbResult.append("BR/EDR Not Supported : [");
                sbResult.append(parsed.getBoolean("GAP_KEY_FLAG_BIT_2"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_FLAG_BIT_1")) {
                sbResult.append("LE General Discoverable Mode : [");
                sbResult.append(parsed.getBoolean("GAP_KEY_FLAG_BIT_1"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_FLAG_BIT_0")) {
                sbResult.append("LE Limited Discoverable Mode : [");
                sbResult.append(parsed.getBoolean("GAP_KEY_FLAG_BIT_0"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_INCOMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Incomplete List of 16-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_INCOMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_COMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Complete List of 16-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_COMPLETE_LIST_OF_16_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_INCOMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Incomplete List of 32-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_INCOMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_COMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Complete List of 32-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_COMPLETE_LIST_OF_32_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Incomplete List of 128-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_INCOMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS")) {
                sbResult.append("Complete List of 128-bit Service Class UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_COMPLETE_LIST_OF_128_BIT_SERVICE_CLASS_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SHORTENED_LOCAL_NAME")) {
                sbResult.append("Shortened Local Name : [");
                sbResult.append(parsed.getString("GAP_KEY_SHORTENED_LOCAL_NAME"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_COMPLETE_LOCAL_NAME")) {
                sbResult.append("Complete Local Name : [");
                sbResult.append(parsed.getString("GAP_KEY_COMPLETE_LOCAL_NAME"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_TX_POWER_LEVEL")) {
                sbResult.append("TX Power Level : [");
                // getInt works here because the signed byte was stored as a number.
                sbResult.append(parsed.getInt("GAP_KEY_TX_POWER_LEVEL"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_CLASS_OF_DEVICE")) {
                sbResult.append("Class of Device : [0x");
                sbResult.append(parsed.getString("GAP_KEY_CLASS_OF_DEVICE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SIMPLE_PAIRING_HASH_C_192")) {
                sbResult.append("Simple Pairing Hash C-192 : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SIMPLE_PAIRING_HASH_C_192"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_192")) {
                sbResult.append("Simple Pairing Randomizer R-192 : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_192"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SECURITY_MANAGER_TK_VALUE")) {
                sbResult.append("Security Manager TK Value : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SECURITY_MANAGER_TK_VALUE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SECURITY_MANAGER_OUT_OF_BAND_FLAGS")) {
                sbResult.append("Security Manager Out of Band Flags : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SECURITY_MANAGER_OUT_OF_BAND_FLAGS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SLAVE_CONNECTION_INTERVAL_RANGE")) {
                sbResult.append("Slave Connection Interval Range : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SLAVE_CONNECTION_INTERVAL_RANGE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_LIST_OF_16_BIT_SERVICE_SOLICITATION_UUIDS")) {
                sbResult.append("List of 16-bit Service Solicitation UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_LIST_OF_16_BIT_SERVICE_SOLICITATION_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_LIST_OF_32_BIT_SERVICE_SOLICITATION_UUIDS")) {
                sbResult.append("List of 32-bit Service Solicitation UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_LIST_OF_32_BIT_SERVICE_SOLICITATION_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_LIST_OF_128_BIT_SERVICE_SOLICITATION_UUIDS")) {
                sbResult.append("List of 128-bit Service Solicitation UUIDs : [0x");
                sbResult.append(parsed.getString("GAP_KEY_LIST_OF_128_BIT_SERVICE_SOLICITATION_UUIDS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("SERVICE_DATA_UUID")) {
                sbResult.append("Service Data UUID : [0x");
                sbResult.append(parsed.getString("SERVICE_DATA_UUID"));
                sbResult.append("]\r\n");
            }

            // Read with get, so the model prints as either a name or raw hex text as stored.
            if (parsed.has("SERVICE_DATA_MODEL")) {
                sbResult.append("Model : [");
                sbResult.append(parsed.get("SERVICE_DATA_MODEL"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("SERVICE_DATA_PRODUCT")) {
                sbResult.append("Product : [");
                sbResult.append(parsed.get("SERVICE_DATA_PRODUCT"));
                sbResult.append("]\r\n");
            }

            // These service-data numbers print as signed decimals, so raw bytes above 0x7F appear
            // negative.
            if (parsed.has("TX_POWER_LEVEL")) {
                sbResult.append("RF Tx Power : [");
                sbResult.append(parsed.get("TX_POWER_LEVEL"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("ADVERTISING_PERIOD")) {
                sbResult.append("Advertisement period : [");
                sbResult.append(parsed.get("ADVERTISING_PERIOD"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("SERVICE_DATA_BATTERY")) {
                sbResult.append("Battery : [");
                sbResult.append(parsed.get("SERVICE_DATA_BATTERY"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("DEVICE_STATUS")) {
                sbResult.append("Beacon status : [");
                sbResult.append(parsed.get("DEVICE_STATUS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SERVICE_DATA_32_BIT_UUID")) {
                sbResult.append("Service Data - 32-bit UUID : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SERVICE_DATA_32_BIT_UUID"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SERVICE_DATA_128_BIT_UUID")) {
                sbResult.append("Service Data - 128-bit UUID : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SERVICE_DATA_128_BIT_UUID"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_PUBLIC_TARGET_ADDRESS")) {
                sbResult.append("Public Target Address : [0x");
                sbResult.append(parsed.getString("GAP_KEY_PUBLIC_TARGET_ADDRESS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_RANDOM_TARGET_ADDRESS")) {
                sbResult.append("Random Target Address : [0x");
                sbResult.append(parsed.getString("GAP_KEY_RANDOM_TARGET_ADDRESS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_APPEARANCE")) {
                sbResult.append("Appearance : [0x");
                sbResult.append(parsed.getString("GAP_KEY_APPEARANCE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_ADVERTISING_INTERVAL")) {
                sbResult.append("Advertising Interval : [0x");
                sbResult.append(parsed.getString("GAP_KEY_ADVERTISING_INTERVAL"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_LE_BLUETOOTH_DEVICE_ADDRESS")) {
                sbResult.append("LE Bluetooth Device Address : [0x");
                sbResult.append(parsed.getString("GAP_KEY_LE_BLUETOOTH_DEVICE_ADDRESS"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_LE_ROLE")) {
                sbResult.append("LE Role : [0x");
                sbResult.append(parsed.getString("GAP_KEY_LE_ROLE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SIMPLE_PAIRING_HASH_C_256")) {
                sbResult.append("Simple Pairing Hash C-256 : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SIMPLE_PAIRING_HASH_C_256"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_256")) {
                sbResult.append("Simple Pairing Randomizer R-256 : [0x");
                sbResult.append(parsed.getString("GAP_KEY_SIMPLE_PAIRING_RANDOMIZER_R_256"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("GAP_KEY_3D_INFORMATION_DATA")) {
                sbResult.append("3D Information Data : [0x");
                sbResult.append(parsed.getString("GAP_KEY_3D_INFORMATION_DATA"));
                sbResult.append("]\r\n");
            }

            // The lines from here through manufacturer data come from the last
            // manufacturer-specific record parsed.
            if (parsed.has("COMPANY_ID")) {
                sbResult.append("Company identifier code : [");
                sbResult.append(parsed.get("COMPANY_ID"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("BLE_TYPE")) {
                sbResult.append("BLE Type : [");
                sbResult.append(parsed.get("BLE_TYPE"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("UUID")) {
                sbResult.append("Proximitty UUID : [");
                sbResult.append(parsed.get("UUID"));
                sbResult.append("]\r\n");
            }

            if (parsed.has("MAJOR")) {
                int major = parsed.getInt("MAJOR");
                // A negative major is treated as absent and not printed; minor below follows the
                // same rule.
                if (major >= 0) {
                    sbResult.append("Major : [");
                    sbResult.append(major);
                    sbResult.append("]\r\n");
                }
            }

            if (parsed.has("MINOR")) {
                int minor = parsed.getInt("MINOR");
                if (minor >= 0) {
                    sbResult.append("Minor : [");
                    sbResult.append(minor);
                    sbResult.append("]\r\n");
                }
            }

            if (parsed.has("RSSIAt1M")) {
                int RSSIAt1M = parsed.getInt("RSSIAt1M");
                // A zero RSSIAt1M is treated as absent and not printed.
                if (RSSIAt1M != 0) {
                    sbResult.append("RSSI At 1M : [");
                    sbResult.append(RSSIAt1M);
                    sbResult.append("]\r\n");
                }
            }

            if (parsed.has("GAP_MANUFACTURER_SPECIFIC_DATA")) {
                sbResult.append("Manufacturer Specific Data : [0x");
                sbResult.append(parsed.getString("GAP_MANUFACTURER_SPECIFIC_DATA"));
                sbResult.append("]\r\n");
            }

            // Printed as one run of hex covering all unknown records, each as type byte followed
            // by payload.
            if (parsed.has("UNKNOWN_VALUE")) {
                sbResult.append("Unknown value : [0x");
                sbResult.append(parsed.getString("UNKNOWN_VALUE"));
                sbResult.append("]\r\n");
            }

            return sbResult.toString();

        } catch (Exception e) {
            // Logs the failure and returns null instead of a partial string, so callers must
            // handle null.
            BeaconLog.logException(e);
            return null;
        }
    }
}
