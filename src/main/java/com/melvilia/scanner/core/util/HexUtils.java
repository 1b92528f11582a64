/*
 * Static helpers that turn advertising bytes into hex text and a received signal strength into an
 * estimated distance.
 */
package com.melvilia.scanner.core.util;

/**
 * Hex text of advertising bytes: plain upper-case digits without separators or "0x" (callers
 * parse it back with radix 16), and the dashed 8-4-4-4-12 form of a 16-byte UUID.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String byteToHex(byte b) {
        // Masking with 0x0F after the shift drops the sign bits of a negative byte: (byte) 0xAB >>
        // 4 is -6, and -6 & 0x0F is 10, giving 'A'.
        return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /** 16 bytes to "1FDBCC00-13EE-11E4-9B6C-0002A5D5C51B". */
    public static String formatUuid(byte[] uuid) {
        String hex = bytesToHex(uuid);
        // Expects at least 16 bytes; a shorter array makes substring throw, and bytes past the
        // sixteenth are left out.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    /**
     * Distance in metres from the received power and the power the beacon reports at 1 m
     * (free-space path loss: 6 dB less per doubling of the distance).
     */
    public static double estimateDistance(int rssi, int txPower) {
        // For txPower -59 and rssi -65: (-59 + 65) / 20 = 0.3, and 10^0.3 is about 2.0 m; equal
        // values give exactly 1 m.
        return Math.pow(10d, (txPower - rssi) / 20.0d);
    }
}
