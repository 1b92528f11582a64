/*
 * Parses a manufacturer-specific payload by reading a little-endian 16-bit company ID. For ID 76
 * it unpacks a type byte, a length-prefixed block holding the UUID, major, minor and TX power. For
 * the two byte-swapped IDs and every other ID it keeps the remaining bytes as a hex string.
 * Results stay in the package-private fields after one parseStructure call. Any underflow or
 * format error is logged with the address and yields false.
 */
package com.melvilia.scanner.advertising;

import com.melvilia.scanner.core.util.BeaconLog;
import com.melvilia.scanner.core.util.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class IBeaconDataParser {
    int companyId = 65535;
    String beaconType = null;
    String uuid = null;
    int major = -1;
    int minor = -1;
    int txPower = 0;
    String extraData = null;
    private String macAddress = null;

    IBeaconDataParser( String addr ){
        macAddress = addr;
    }

    boolean parseStructure( byte[] parsedData ){

        try{

            byte[] beaconBytes;

            ByteBuffer byteBuffer = ByteBuffer.wrap( parsedData );
            byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

            // ① Company ID
            companyId = byteBuffer.getShort();

            // getShort is signed and little-endian: bytes 4C 00 give 76, and any ID of 0x8000 or
            // above becomes negative and falls to default.
            switch( companyId ){

                // 0x004C
                case 76:
                    // ② Beacon Type
                    beaconType = HexUtils.byteToHex( byteBuffer.get() );

                    // ③ Data Length
                    int dataLength = byteBuffer.get();

                    // ④ UUID
                    beaconBytes = new byte[dataLength];

                    // If the length byte exceeds the bytes left, this throws
                    // BufferUnderflowException. A negative length has already thrown on the
                    // allocation above. Both end in the catch, which returns false.
                    byteBuffer.get( beaconBytes );

                    // The block must hold at least 21 bytes (16 + 2 + 2 + 1), or a later get
                    // underflows. Only raw byte reads follow, so this buffer's default byte order
                    // has no effect.
                    ByteBuffer beaconBuffer = ByteBuffer.wrap( beaconBytes );

                    byte[] uuidBytes = new byte[16];
                    beaconBuffer.get( uuidBytes );
                    uuid = HexUtils.formatUuid( uuidBytes );

                    // ⑤ Major
                    byte[] twoBytes = new byte[2];
                    beaconBuffer.get( twoBytes );
                    major = Integer.valueOf( HexUtils.bytesToHex( twoBytes ), 16 );

                    // ⑥ Minor
                    beaconBuffer.get( twoBytes );
                    // twoBytes is reused for minor only after major has already been turned into
                    // an int, so overwriting it here loses nothing.
                    minor = Integer.valueOf( HexUtils.bytesToHex( twoBytes ), 16 );

                    // ⑦ TX Power
                    txPower = beaconBuffer.get();

                    // txPower keeps the signed byte, so 0xC5 is stored as -59.
                    break;

                // 0x4C00: byte-swapped 0x004C
                case 19456:
                    // Bytes 00 4C read little-endian give 19456. The rest of the payload is kept
                    // as hex and the ID is rewritten to 76, but uuid, major and minor keep their
                    // defaults.
                    byte[] temp = new byte[byteBuffer.remaining()];
                    byteBuffer.get( temp );
                    extraData = HexUtils.bytesToHex( temp );
                    companyId = 76;
                    break;

                // 0x7500: byte-swapped 0x0075
                case 29952:
                    // Bytes 00 75 read little-endian give 29952. The raw value is logged before
                    // companyId is rewritten to 117. One type byte is read, and everything after
                    // it goes to extraData.
                    BeaconLog.log( null, "[IBeaconParserData][structParser] Company_ID[" + companyId + "]" );
                    companyId = 0x75;
                    beaconType = HexUtils.byteToHex( byteBuffer.get() );

                    temp = new byte[byteBuffer.remaining()];
                    byteBuffer.get( temp );
                    extraData = HexUtils.bytesToHex( temp );
                    break;

                default:
                    // beaconType stays null here and only extraData is filled, possibly as the hex
                    // of an empty array.
                    temp = new byte[byteBuffer.remaining()];

                    byteBuffer.get( temp );

                    extraData = HexUtils.bytesToHex( temp );
                    break;
            }

            // True also for the passthrough cases, where only extraData and possibly beaconType
            // were set.
            return true;

        }
        catch( Exception e ){
            BeaconLog.log( "ERR", "[IBeaconDataParser][structParser] strMacAddress[" + macAddress + "] e.getLocalizedMessage[" + e.getLocalizedMessage() + "]" );
            BeaconLog.logException( e );
            return false;
        }
    }
}
