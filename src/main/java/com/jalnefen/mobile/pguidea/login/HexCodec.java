/*
 * Converts between byte arrays and digit strings: parseRadix reads fixed-width groups of hex,
 * decimal or octal digits, and toHex writes two lowercase hex digits per byte. AesEncryptor uses
 * both to turn its key string into key bytes.
 */
package com.jalnefen.mobile.pguidea.login;

/**
 * Hex Codec
 */
public class HexCodec {

    /**
     * radix에 따른 문자열을 바이트 배열로...
     * @param str
     * @param radix
     * @return
     */
    public static byte[] parseRadix(String str, int radix) {
        int strideLen;

        if (str == null) {
            return null;
        }

        if (radix == 16 || radix == 10 || radix == 8) {
            strideLen = (radix == 16) ? 2 : 3;
        } else {
            throw new IllegalArgumentException("For input radix: \"" + radix + "\"");
        }

        int strLen = str.length();

        // A length leaving one character over cannot form a full group and is rejected, e.g. "abc"
        // in radix 16.
        if (strLen % strideLen == 1) {
            throw new IllegalArgumentException("For input string: \"" + str + "\"");
        }

        byte[] data = new byte[strLen / strideLen];

        for (int i = 0; i < data.length; i++) {
            int pos = i * strideLen;
            String hex = str.substring(pos, pos + strideLen);
            // Parsing as a short before narrowing lets "ff" (255) become byte -1, where
            // Byte.parseByte would throw.
            data[i] = (byte) Short.parseShort(hex, radix);
        }
        return data;
    }

    /**
     * 바이트 배열을 16진수 문자열로...
     * @param bytes
     * @return
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuffer buf = new StringBuffer();
        for (byte b : bytes) {
            // Masking each nibble keeps two digits per byte, so byte 0x05 gives "05".
            buf.append(Integer.toString((b & 0xf0) >> 4, 16));
            buf.append(Integer.toString((b & 0x0f), 16));
        }
        return buf.toString();
    }

}
