/*
 * Opens, or creates, a SQLite file in the app's database directory and makes sure five tables
 * exist. These are beacon info keyed by MAC, time-stamped scan rows, a DATA table keyed by MAC, a
 * PAST history table and a UUID list. The constructor opens the file and then calls createTables.
 * createTables runs every CREATE TABLE IF NOT EXISTS in one transaction, so reopening an existing
 * file keeps its data. Callers use getDatabase for queries and closeDatabase when done.
 */
package com.melvilia.scanner.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvilia.scanner.core.util.BeaconLog;

import java.io.File;

class DatabaseHelper {
    private SQLiteDatabase database = null;

    /*---------------------------------------------------------------------------------------------
     * Database
     *-------------------------------------------------------------------------------------------*/
    DatabaseHelper( Context context, String databaseName ){
        // Each instance opens the file it is named under the app's database directory.
        File fileDB = context.getDatabasePath( databaseName );
        File fileFolder = new File( fileDB.getParent() );
        // Creates the database directory if it is missing, since openOrCreateDatabase does not
        // create parent folders.
        fileFolder.mkdirs();

        try{
            // In a fresh instance the field is still null, so this only calls releaseMemory.
            closeDatabase();
            database = SQLiteDatabase.openOrCreateDatabase( fileDB, null );
        }
        catch( Exception e ){
            BeaconLog.logException( e );
            // If opening fails, the file is deleted and recreated empty, which loses all stored
            // rows. A second failure throws out of the constructor.
            fileDB.delete();
            database = SQLiteDatabase.openOrCreateDatabase( fileDB, null );
        }

        // Runs on either the opened file or the recreated one.
        createTables();
    }

    /**
     * Beacon Info Table
     * @return	SQL String
     */
    private static String beaconInfoTableSql() {
        StringBuffer sb = new StringBuffer();
        // The tabs are only whitespace to SQLite. One row per MAC address, with columns matching
        // the keys of BeaconDevice.toBeaconInfoValues.
        sb.append( "\tCREATE TABLE IF NOT EXISTS BEACON_INFO (\t\t\t\t\t\t" )
                .append( "\t\tMAC_ADDRESS TEXT PRIMARY KEY,\t" )
                .append( "\t\tCOMPANY_ID INTEGER,\t" )
                .append( "\t\tUUID TEXT,\t\t\t\t" )
                .append( "\t\tMAJOR INTEGER,\t\t\t\t" )
                .append( "\t\tMINOR INTEGER,\t\t\t\t" )
                .append( "\t\tRSSIAt1M INTEGER,\t\t\t\t" )
                .append( "\t\tTX_POWER_LEVEL INTEGER,\t\t\t\t" )
                .append( "\t\tNAME TEXT,\t" )
                .append( "\t\tSERVICE_DATA_MODEL TEXT,\t\t\t\t" )
                .append( "\t\tSERVICE_DATA_PRODUCT TEXT,\t\t\t\t" )
                .append( "\t\tADVERTISING_PERIOD INTEGER,\t\t\t\t" )
                .append( "\t\tSERVICE_DATA_BATTERY INTEGER,\t\t\t\t" )
                .append( "\t\tDEVICE_STATUS INTEGER,\t\t\t\t" )
                .append( "\t\tSCAN_RECORD BLOB NOT NULL\t\t\t\t" )
                .append( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
        return sb.toString();
    }

    /**
     * Beacon Scan Table
     * @return	SQL String
     */
    private static String beaconScanTableSql() {
        StringBuffer sb = new StringBuffer();
        // AUTOINCREMENT IDX means each scan appends a new row. REFRESH_TIME holds the formatted
        // capture time from BeaconDevice.
        sb.append( "\tCREATE TABLE IF NOT EXISTS BEACON_SCAN (\t\t\t\t\t\t" )
                .append( "\t\tIDX INTEGER PRIMARY KEY AUTOINCREMENT,\t" )
                .append( "\t\tMAC_ADDRESS TEXT NOT NULL,\t" )
                .append( "\t\tRSSI_POWER INTEGER NOT NULL,\t\t\t\t" )
                .append( "\t\tDISTANCE INTEGER,\t\t\t\t" )
                .append( "\t\tREFRESH_TIME TEXT NOT NULL\t\t\t" )
                .append( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
        return sb.toString();
    }

    /**
     * Data Table
     * @return	SQL String
     */
    private static String dataTableSql() {
        StringBuffer sb = new StringBuffer();
        // One row per MAC address.
        sb.append( "\tCREATE TABLE IF NOT EXISTS DATA (\t\t\t\t\t\t" )
                .append( "\t\tMAC_ADDRESS TEXT PRIMARY KEY,\t" )
                .append( "\t\tUUID TEXT,\t" )
                .append( "\t\tSERIAL_NUMBER TEXT,\t\t\t\t" )
                .append( "\t\tPASSWORD TEXT,\t\t\t\t" )
                .append( "\t\tACTIVATION_CODE TEXT,\t\t\t\t" )
                .append( "\t\tCERT_YN TEXT,\t\t\t\t" )
                .append( "\t\tREGISTER_DATE TEXT\t\t\t\t" )
                .append( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
        return sb.toString();
    }

    /**
     * Past Table
     * @return	SQL String
     */
    private static String pastTableSql() {
        StringBuffer sb = new StringBuffer();
        // Rows are appended under an auto-incremented IDX.
        sb.append( "\tCREATE TABLE IF NOT EXISTS PAST (\t\t\t\t\t\t" )
                .append( "\t\tIDX INTEGER PRIMARY KEY AUTOINCREMENT,\t" )
                .append( "\t\tMAC_ADDRESS TEXT,\t" )
                .append( "\t\tRSSI_POWER INTEGER,\t\t\t\t" )
                .append( "\t\tAVG_DISTANCE INTEGER,\t\t\t\t" )
                .append( "\t\tPAST_TURN_NUMBER INTEGER\t\t\t\t" )
                .append( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
        return sb.toString();
    }

    /**
     * UUID List Table
     * @return	SQL String
     */
    private static String uuidListTableSql() {
        StringBuffer sb = new StringBuffer();
        // The primary key rejects a second insert of the same UUID.
        sb.append( "\tCREATE TABLE IF NOT EXISTS UUID_LIST (\t\t\t\t\t\t" )
                .append( "\t\tUUID_LIST_UUID TEXT PRIMARY KEY" )
                .append( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
        return sb.toString();
    }

    void createTables() {
        try {
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // below rolls back, so none of this call's tables are kept.
            database.beginTransaction();
            String strSQL = beaconInfoTableSql();
            database.execSQL( strSQL );

            strSQL = beaconScanTableSql();
            database.execSQL( strSQL );

            strSQL = dataTableSql();
            database.execSQL( strSQL );

            strSQL = pastTableSql();
            database.execSQL( strSQL );

            strSQL = uuidListTableSql();
            database.execSQL( strSQL );

            database.rawQuery( "PRAGMA cache_size=5000", null ).close();
            database.setTransactionSuccessful();
        }
        catch( Exception e ){
            BeaconLog.logException( e );
        }

        // Placed outside the try so the transaction ends after both success and failure.
        database.endTransaction();
    }

    SQLiteDatabase getDatabase(){
        // Returns null after closeDatabase().
        return database;
    }

    /**
     * Nulls the field so getDatabase returns null afterward. releaseMemory runs even when nothing
     * was open.
     */
    void closeDatabase(){
        if( database != null ){
            if( database.isOpen() ){
                database.close();
            }
            database = null;
        }
        SQLiteDatabase.releaseMemory();
    }
}
