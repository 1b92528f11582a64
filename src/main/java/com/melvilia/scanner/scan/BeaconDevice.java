/*
 * Holds one LE scan hit: the device, its RSSI, the raw scan record and a capture timestamp. It is
 * Parcelable so it can travel in a Bundle. toBeaconInfoValues decodes the record with
 * ADRecordParser into values whose keys match the BEACON_INFO columns created by DatabaseHelper.
 * toScanValues builds the RSSI, distance and time fields of a BEACON_SCAN row. Both methods return
 * null instead of throwing when anything fails.
 */
package com.melvilia.scanner.scan;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvilia.scanner.advertising.ADRecordParser;
import com.melvilia.scanner.core.util.BeaconLog;
import com.melvilia.scanner.core.util.HexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeaconDevice implements Parcelable {
    /**
     * Required by Parcelable; createFromParcel delegates to the private constructor, which reads
     * fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<BeaconDevice> CREATOR = new Parcelable.Creator<BeaconDevice>() {
        @Override
        public BeaconDevice createFromParcel(Parcel in) {
            return new BeaconDevice( in );
        }

        @Override
        public BeaconDevice[] newArray(int size) {
            return new BeaconDevice[size];
        }
    };
    /**
     * After the public no-argument constructor these stay null or 0, so both conversion methods
     * hit a NullPointerException on device and return null.
     */
    private BluetoothDevice device = null;
    private int rssi = 0;
    private byte[] scanRecord = null;
    private String timestamp = null;

    //---------------------------------------------------------------------------------------------
    //	Constructor
    //---------------------------------------------------------------------------------------------
    public BeaconDevice(){
    }

    BeaconDevice( BluetoothDevice device, int rssi, byte[] scanRecord ){
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;

        // Stamped once when the hit is captured, so REFRESH_TIME records the scan callback's time,
        // not when the values were built.
        this.timestamp = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.KOREA ).format( new Date() );
    }

    /**
     * The reads must stay in exactly the order writeToParcel writes: parcelable, int, byte array,
     * string.
     */
    private BeaconDevice( Parcel in ){
        this.device = in.readParcelable( BluetoothDevice.class.getClassLoader() );
        this.rssi = in.readInt();
        this.scanRecord = in.createByteArray();
        this.timestamp = in.readString();
    }

    //---------------------------------------------------------------------------------------------
    //	일반 정보
    //---------------------------------------------------------------------------------------------
    public ContentValues toBeaconInfoValues() {
        ContentValues values = null;
        try {
            ADRecordParser parser = new ADRecordParser( this.device.getAddress() );
            // A fresh parser is used on each call. A false result gives null instead of a partly
            // filled row.
            if( parser.parseRecords( this.scanRecord ) == false ){
                return null;
            }

            values = new ContentValues();
            values.put( "MAC_ADDRESS", this.device.getAddress() );
            // Missing COMPANY_ID, MAJOR and MINOR become -1. UUID and the other optional keys are
            // simply left out of the values.
            values.put( "COMPANY_ID", (parser.parsed.has( "COMPANY_ID" ) ? parser.parsed.getInt( "COMPANY_ID" ) : -1) );
            if( parser.parsed.has( "UUID" ) ){
                values.put( "UUID", parser.parsed.getString( "UUID" ) );
            }
            values.put( "MAJOR", (parser.parsed.has( "MAJOR" ) ? parser.parsed.getInt( "MAJOR" ) : -1) );
            values.put( "MINOR", (parser.parsed.has( "MINOR" ) ? parser.parsed.getInt( "MINOR" ) : -1) );
            if( parser.parsed.has( "RSSIAt1M" ) ){
                values.put( "RSSIAt1M", parser.parsed.getInt( "RSSIAt1M" ) );
            }
            if( parser.parsed.has( "TX_POWER_LEVEL" ) ){
                values.put( "TX_POWER_LEVEL", parser.parsed.getInt( "TX_POWER_LEVEL" ) );
            }
            String name = this.device.getName();
            // The system's device name wins. The advertised complete local name is used only when
            // the system has none, and NAME can still end up null.
            if( (name == null) && parser.parsed.has( "GAP_KEY_COMPLETE_LOCAL_NAME" ) ){
                name = parser.parsed.getString( "GAP_KEY_COMPLETE_LOCAL_NAME" );
            }
            values.put( "NAME", name );
            if( parser.parsed.has( "SERVICE_DATA_MODEL" ) ){
                values.put( "SERVICE_DATA_MODEL", parser.parsed.getString( "SERVICE_DATA_MODEL" ) );
            }
            if( parser.parsed.has( "SERVICE_DATA_PRODUCT" ) ){
                values.put( "SERVICE_DATA_PRODUCT", parser.parsed.getString( "SERVICE_DATA_PRODUCT" ) );
            }
            if( parser.parsed.has( "ADVERTISING_PERIOD" ) ){
                values.put( "ADVERTISING_PERIOD", parser.parsed.getInt( "ADVERTISING_PERIOD" ) );
            }
            if( parser.parsed.has( "SERVICE_DATA_BATTERY" ) ){
                values.put( "SERVICE_DATA_BATTERY", parser.parsed.getInt( "SERVICE_DATA_BATTERY" ) );
            }
            if( parser.parsed.has( "DEVICE_STATUS" ) ){
                values.put( "DEVICE_STATUS", parser.parsed.getInt( "DEVICE_STATUS" ) );
            }
            // The raw record is always included, matching the NOT NULL SCAN_RECORD column.
            values.put( "SCAN_RECORD", this.scanRecord );
        }
        catch( Exception e ){
            // Any exception from the parser's getters, such as a value of the wrong type, discards
            // the whole row.
            BeaconLog.logException( e );
            values = null;
        }
        return values;
    }

    //---------------------------------------------------------------------------------------------
    //	스캔 정보
    //---------------------------------------------------------------------------------------------
    public ContentValues toScanValues( int txPower ){
        ContentValues values = null;

        try {
            values = new ContentValues();
            values.put( "MAC_ADDRESS", this.device.getAddress() );
            values.put( "RSSI_POWER", this.rssi );
            // A txPower of 0 is treated as unknown, so DISTANCE is -1 instead of an estimate made
            // without a reference power.
            if( txPower == 0 ){
                values.put( "DISTANCE", -1 );
            }
            else{
                values.put( "DISTANCE", HexUtils.estimateDistance(this.rssi, txPower) );
            }
            values.put( "REFRESH_TIME", this.timestamp );
        }
        catch( Exception e ){
            BeaconLog.logException( e );
            values = null;
        }

        return values;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the private Parcel constructor.
        dest.writeParcelable( this.device, flags );
        dest.writeInt( this.rssi );
        dest.writeByteArray( this.scanRecord );
        dest.writeString( this.timestamp );
    }
}
