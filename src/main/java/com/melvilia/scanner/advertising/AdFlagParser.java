/*
 * Decodes the first byte of an advertising flags payload into five booleans, one for each of the
 * five lowest bits. A caller builds it with an address, calls parseFlags once and then reads the
 * package-private fields. The address appears only in the error log.
 */
package com.melvilia.scanner.advertising;

import com.melvilia.scanner.core.util.BeaconLog;

class AdFlagParser {
    boolean leBrHostFlag = false;
    boolean leBrControllerFlag = false;
    boolean brEdrUnsupported = false;
    boolean leGeneralFlag = false;
    boolean leLimitedFlag = false;
    private String macAddress = null;

    AdFlagParser( String addr ){
        macAddress = addr;
    }

    /**
     * Flags are only ever set to true, never cleared, so a reused instance keeps bits from earlier
     * calls. An empty array throws, which is logged, and the method returns false.
     */
    boolean parseFlags( byte[] parsedData ){

        try{
            int iPositiveValue = parsedData[0];
            // Maps the signed byte into 0..255 (for example -122 becomes 134), so toBinaryString
            // yields at most eight digits instead of a sign-extended 32-bit string.
            iPositiveValue = (iPositiveValue + 256) % 256;
            // Zero-pads the value to eight characters, so charAt(0) is bit 7 and charAt(3) through
            // charAt(7) are bits 4 down to 0. For example, 6 becomes "00000110", which sets
            // brEdrUnsupported and leGeneralFlag.
            String strBinary = String.format( "%8s", Integer.toBinaryString( iPositiveValue ) ).replace( ' ', '0' );

            if( strBinary.charAt( 3 ) == '1' ){
                leBrHostFlag = true;
            }
            if( strBinary.charAt( 4 ) == '1' ){
                leBrControllerFlag = true;
            }
            if( strBinary.charAt( 5 ) == '1' ){
                brEdrUnsupported = true;
            }
            if( strBinary.charAt( 6 ) == '1' ){
                leGeneralFlag = true;
            }
            if( strBinary.charAt( 7 ) == '1' ){
                leLimitedFlag = true;
            }

            return true;
        }
        catch( Exception e ){
            BeaconLog.log( "ERR", "[ADFlagParser][structParser] strMacAddress[" + macAddress + "] e.getLocalizedMessage[" + e.getLocalizedMessage() + "]" );
            BeaconLog.logException( e );
            return false;
        }
    }
}
