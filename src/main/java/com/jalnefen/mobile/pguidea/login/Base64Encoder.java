/*
 * Encodes bytes as standard Base64 text with '+', '/' and '=' padding, using a 64-character
 * alphabet built once in the static initialiser.
 */
package com.jalnefen.mobile.pguidea.login;

/**
 * Base64 인코딩 기능 제공
 */
public class Base64Encoder {

    private static byte[] decodeTable;
    private static char[] alphabet = new char[64];
 
    static {
        char c = 'A';
        int i = 0; 
         
        System.getProperty("line.separator");
        
        for (int k = 0; k < 26; k++, c++)
            alphabet[i++] = c;
        for (c = 'a'; c < 'a' + 26; c++)
            alphabet[i++] = c;
        for (c = '0'; c < '0' + 10; c++)
            alphabet[i++] = c;
        alphabet[i++] = '+';
        alphabet[i++] = '/';
         
        // The decode table maps each alphabet character's code to its 6-bit value and every other
        // ASCII code to -1.
        decodeTable = new byte[128];
        for (int k = 0; k < decodeTable.length; k++)
            decodeTable[k] = (byte) -1;
        for (int k = 0; k < alphabet.length; k++)
            decodeTable[alphabet[k]] = (byte) k;
    }

    /**
     * 바이트 배열을 Base64인코딩
     * @param b
     * @return
     */
    public static char[] encode(byte[] b) {
        return encodeRange(b, 0,b.length);
    }

    /**
     * 지정된 바이트 배열의 범위를  Base64인코딩
     * @param b
     * @param offset
     * @param len
     * @return
     */
    public static char[] encodeRange(byte[] b, int offset,int len) {
        // len2 counts output characters that carry data and len3 the padded length. For example,
        // len 1 gives 2 and 4, so "xx==", and len 2 gives 3 and 4, so "xxx=".
        int len2 = ((len * 4) + 2) / 3;
        int len3 = ((len + 2) / 3) * 4;
        char[] out = new char[len3];

        int i = offset;
        int end = offset+len;
        int index = 0;
        
        while (i < end) {
            int i0 = b[i++] & 0xff;
            // Missing bytes in the last group are read as zero, and the characters they would
            // produce are replaced by '=' below.
            int i1 = i < end ? b[i++] & 0xff : 0;
            int i2 = i < end ? b[i++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[index++] = alphabet[o0];
            out[index++] = alphabet[o1];
            out[index] = index < len2 ? alphabet[o2] : '=';
            index++;
            out[index] = index < len2 ? alphabet[o3] : '=';
            index++;
        }
        return out;
    }
    
    
    
}
